package ru.branora.transport.backbone.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.Lock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.util.ReflectionTestUtils;

import ru.branora.transport.ContextTest;
import ru.branora.transport.backbone.info.BuildInfo;
import ru.branora.transport.backbone.notify.TelegramNotify;
import ru.branora.transport.backbone.schedule.SpUpdateJob;
import ru.branora.transport.backbone.schedule.SpaUpdateJob;
import ru.branora.transport.backbone.schedule.XsdUpdateJob;
import ru.branora.transport.backbone.service.SpService;
import ru.branora.transport.persist.repository.ConfigRepository;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.validate.Documents;
import ru.branora.transport.validate.SchemasService;
import ru.branora.transport.validate.ShippedJar;

/**
 * Четыре задачи обновления против заменителя сервера обновлений (предлагаемое лежит в regulator.data()/update/).
 * Обновление модуля разрешается (update/allow.txt) только архиву с несовпадающей контрольной суммой, поэтому скрипт
 * обновления не запускается.
 */
@ExtendWith(OutputCaptureExtension.class)
class UpdatesContextTest extends ContextTest {

    private static final String UI_MARK = "<html>UpdatesContextTest UI</html>";

    @Autowired Updater updater;
    @Autowired SpUpdateJob spUpdateJob;
    @Autowired XsdUpdateJob xsdUpdateJob;
    @Autowired SpaUpdateJob spaUpdateJob;
    @Autowired TelegramNotify telegramNotify;
    @Autowired SpService spService;
    @Autowired Documents documents;
    @Autowired SchemasService schemasService;
    @Autowired ConfigRepository configRepository;
    @Autowired KeyMaster keyMaster;

    private final Path offered = regulator.data().resolve("update");
    private final Path lib = home.resolve("lib");
    private final Map<String, byte[]> libBefore = new HashMap<>();
    private Object botToken;

    @BeforeEach
    void remember() throws Exception {
        Files.createDirectories(offered);
        for (File file : lib.toFile().listFiles()) {
            libBefore.put(file.getName(), Files.readAllBytes(file.toPath()));
        }
        botToken = ReflectionTestUtils.getField(telegramNotify, "botToken");
        ReflectionTestUtils.setField(telegramNotify, "botToken", "UPDATES-TEST");
    }

    @AfterEach
    void restore() throws Exception {
        ReflectionTestUtils.setField(telegramNotify, "botToken", botToken);
        FileUtils.deleteDirectory(offered.toFile());
        Files.deleteIfExists(regulator.data().resolve("telegram.txt"));
        for (File file : lib.toFile().listFiles()) {
            if (!libBefore.containsKey(file.getName())) {
                Files.delete(file.toPath());
            }
        }
        for (Map.Entry<String, byte[]> jar : libBefore.entrySet()) {
            Files.write(lib.resolve(jar.getKey()), jar.getValue());
        }
        spService.applyConfiguration();
        schemasService.reloadSchemas();
        for (File file : home.toFile().listFiles((dir, name) -> name.equals("upd") || name.startsWith("spa"))) {
            FileUtils.deleteDirectory(file);
        }
        ReflectionTestUtils.setField(updater, "downloaded", false);
        for (String key : new String[]{"update.zip.downloaded", "update.zip.md5"}) {
            configRepository.findById(key).ifPresent(configRepository::delete);
        }
    }

    private static void zip(Path target, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
    }

    /** Установленный jar sp с ещё одной настройкой: документы типа UpdTest уходят на /upd-test заменителя. */
    private void offerSp(String version) throws IOException {
        Map<String, byte[]> entries = ShippedJar.read(ShippedJar.locate(home.toString(), "sp"));
        entries.put("sp.properties", (new String(entries.get("sp.properties"), StandardCharsets.UTF_8)
                + "\ndocuments.address.type.UpdTest=${regulator.url}/upd-test\n").getBytes(StandardCharsets.UTF_8));
        zip(offered.resolve("sp-" + version + ".jar"), entries);
    }

    private static String waitForLine(Path file, String part) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (Files.exists(file)) {
                String text = Files.readString(file);
                if (text.contains(part)) {
                    return text;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no line with " + part + " in " + file);
    }

    private String[] libNames() {
        String[] names = lib.toFile().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    void spJobInstallsNewerSettingsThenReportsNoUpdate() throws Exception {
        String old = ShippedJar.locate(home.toString(), "sp").getName();
        ReflectionTestUtils.setField(telegramNotify, "botToken", ""); // без токена бота уведомление только в журнал
        offerSp("1.0.9");
        ReflectionTestUtils.invokeMethod(spUpdateJob, "updateSp");
        ReflectionTestUtils.setField(telegramNotify, "botToken", "UPDATES-TEST");
        offerSp("1.1");
        ReflectionTestUtils.invokeMethod(spUpdateJob, "updateSp");
        assertTrue(Files.isRegularFile(lib.resolve("sp-1.1.jar")));
        assertFalse(Files.exists(lib.resolve(old)));
        assertEquals(regulator.url() + "/upd-test", documents.getAddress("UpdTest"));
        String sent = waitForLine(regulator.data().resolve("telegram.txt"), "1.1");
        assertTrue(sent.contains(keyMaster.getFsrarId()) && sent.contains("(sp)") && !sent.contains("1.0.9"), sent);

        String[] installed = libNames();
        ReflectionTestUtils.invokeMethod(spUpdateJob, "updateSp"); // предложена та же версия: делать нечего
        assertArrayEquals(installed, libNames());
    }

    @Test
    void xsdJobInstallsNewerSchemasThenReportsNoUpdate() throws Exception {
        File old = ShippedJar.locate(home.toString(), "xsd");
        Map<String, byte[]> entries = new LinkedHashMap<>(ShippedJar.read(old));
        entries.put("UpdTest.xsd", ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"UpdTest\" type=\"xs:string\"/></xs:schema>").getBytes(StandardCharsets.UTF_8));
        zip(offered.resolve("xsd-1.1.jar"), entries);
        ReflectionTestUtils.invokeMethod(xsdUpdateJob, "updateXsd");
        assertTrue(Files.isRegularFile(lib.resolve("xsd-1.1.jar")));
        assertFalse(old.exists());
        assertNotNull(schemasService.getValidationSchema("UpdTest"));
        waitForLine(regulator.data().resolve("telegram.txt"), "(xsd)");

        String[] installed = libNames();
        ReflectionTestUtils.invokeMethod(xsdUpdateJob, "updateXsd");
        assertArrayEquals(installed, libNames());
    }

    @Test
    void spaJobInstallsTheWebUiWhichIsServed() throws Exception {
        zip(offered.resolve("office-1.1.jar"), Map.of("spa/index.html", UI_MARK.getBytes(StandardCharsets.UTF_8),
                "spa/js/app.js", "var updated = true;".getBytes(StandardCharsets.UTF_8)));
        mockMvc.perform(get("/api/update/spa")).andExpect(status().isOk())
                .andExpect(jsonPath("$.message").value("Update SPA started"));
        waitForLine(regulator.data().resolve("telegram.txt"), "(spa)");
        Lock lock = (Lock) ReflectionTestUtils.getField(spaUpdateJob, "lock");
        while (!lock.tryLock()) {
            Thread.sleep(50);
        }
        lock.unlock();
        assertTrue(Files.isRegularFile(lib.resolve("office-1.1.jar")));
        mockMvc.perform(get("/js/app.js")).andExpect(status().isOk())
                .andExpect(content().string("var updated = true;"));
        mockMvc.perform(get("/index.html")).andExpect(status().isOk()).andExpect(content().string(UI_MARK));
        mockMvc.perform(get("/")).andExpect(forwardedUrl("/index.html"));

        String[] installed = libNames();
        spaUpdateJob.updateSpa();
        assertArrayEquals(installed, libNames());
        assertEquals(UI_MARK, Files.readString(home.resolve("spa/index.html")));
    }

    /** Предлагаемый архив вовсе не zip: даже при ошибке скрипт обновления не запустится. */
    @Test
    void moduleUpdateIsDownloadedReportedAndNotInstalledWithoutPermission(CapturedOutput output) throws Exception {
        mockMvc.perform(get("/api/update/downloaded")).andExpect(jsonPath("$.downloaded").value(false));
        mockMvc.perform(get("/api/update/exec")).andExpect(jsonPath("$.result").value(false)); // ничего не скачано
        // 4.2.0 -> 4.12: новее только при сравнении как чисел
        String minor = StringUtils.substringBefore(BuildInfo.getMinorVersion(), ".");
        String version = BuildInfo.getMajorVersion() + "." + (Integer.parseInt(minor) + 10);
        byte[] archive = "not a zip: never unpacked, never run".getBytes(StandardCharsets.UTF_8);
        Files.write(offered.resolve(version + ".zip"), archive);

        ReflectionTestUtils.invokeMethod(updater, "scheduledUpdate");
        Path zip = home.resolve("upd/" + version + ".zip");
        assertArrayEquals(archive, Files.readAllBytes(zip));
        assertEquals(keyMaster.getFsrarId() + " " + version + "\n", Files.readString(offered.resolve("downloaded.txt")));
        assertFalse(Files.exists(home.resolve("upd/unzip"))); // заменитель не разрешил
        mockMvc.perform(get("/api/update/downloaded")).andExpect(jsonPath("$.downloaded").value(true));

        Files.write(zip, new byte[]{1}, StandardOpenOption.APPEND); // md5 больше не совпадает
        mockMvc.perform(get("/api/update/exec")).andExpect(jsonPath("$.result").value(false));
        assertTrue(output.getAll().contains("Контрольная сумма не совпадает"));
        assertFalse(Files.exists(home.resolve("upd/unzip")));
        // по расписанию с разрешением архив с несовпадающей суммой тоже не распаковывается
        Files.writeString(offered.resolve("allow.txt"), "true");
        ReflectionTestUtils.invokeMethod(updater, "scheduledUpdate");
        assertFalse(Files.exists(home.resolve("upd/unzip")));
        Files.delete(offered.resolve("allow.txt"));

        Lock lock = (Lock) ReflectionTestUtils.getField(updater, "lock");
        lock.lock(); // обновление уже идёт
        try {
            assertFalse(CompletableFuture.supplyAsync(updater::runUpdate).get());
        } finally {
            lock.unlock();
        }

        Files.delete(offered.resolve(version + ".zip"));
        ReflectionTestUtils.invokeMethod(updater, "scheduledUpdate");
        assertTrue(output.getAll().contains("Обновление не требуется"));
        assertEquals(1, Files.readAllLines(offered.resolve("downloaded.txt")).size());
    }

    @Test
    void brokenDownloadsKeepTheOldVersions() throws Exception {
        byte[] garbage = "truncated".getBytes(StandardCharsets.UTF_8);
        String wayBillAddress = documents.getAddress("WayBill_v4");
        Object schemas = schemasService.getAllSchemaNames();
        String[] before = libNames();
        Files.write(offered.resolve("sp-9.0.jar"), garbage);
        Files.write(offered.resolve("xsd-9.0.jar"), garbage);
        ReflectionTestUtils.invokeMethod(spUpdateJob, "updateSp");
        ReflectionTestUtils.invokeMethod(xsdUpdateJob, "updateXsd");
        assertArrayEquals(before, libNames());
        assertEquals(wayBillAddress, documents.getAddress("WayBill_v4"));
        assertEquals(schemas.toString(), schemasService.getAllSchemaNames().toString());
        assertNotNull(schemasService.getValidationSchema("Cheque"));

        zip(lib.resolve("office-1.0.jar"), Map.of("spa/index.html", UI_MARK.getBytes(StandardCharsets.UTF_8)));
        Files.createDirectories(home.resolve("spa"));
        Files.writeString(home.resolve("spa/index.html"), UI_MARK);
        Files.write(offered.resolve("office-9.0.jar"), garbage);
        spaUpdateJob.updateSpa();
        assertEquals(UI_MARK, Files.readString(home.resolve("spa/index.html")));
        assertTrue(Files.exists(lib.resolve("office-1.0.jar")));
        assertFalse(Files.exists(lib.resolve("office-9.0.jar")));
        assertFalse(Files.exists(home.resolve("spa-1.0")));

        // архив модуля, который не распаковывается, удаляется и больше не считается скачанным
        Files.write(offered.resolve(BuildInfo.getMajorVersion() + ".999.zip"), garbage);
        ReflectionTestUtils.invokeMethod(updater, "scheduledUpdate");
        assertTrue(updater.isDownloaded());
        mockMvc.perform(get("/api/update/exec")).andExpect(jsonPath("$.result").value(false));
        mockMvc.perform(get("/api/update/downloaded")).andExpect(jsonPath("$.downloaded").value(false));
        assertFalse(Files.exists(home.resolve("upd/" + BuildInfo.getMajorVersion() + ".999.zip")));
        assertEquals(0, home.resolve("upd/unzip").toFile().list().length);
    }
}
