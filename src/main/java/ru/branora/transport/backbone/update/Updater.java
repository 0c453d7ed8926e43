/*
 * Runs a daily-by-default update cycle and a manual install trigger. The scheduled run asks an
 * update server for the newest version, downloads the archive into the upd directory under the
 * application home and stores its MD5 in the config repository. It tells the server the download
 * happened, asks for permission to install, then verifies the checksum, unpacks the archive and
 * launches the platform update script. The zip file, the downloaded flag and the lock are shared
 * with runUpdate, which can only install after a scheduled run has set zip and downloaded. Every
 * entry point uses tryLock, so an overlapping call returns at once instead of waiting.
 */
package ru.branora.transport.backbone.update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.configurationprocessor.json.JSONException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;

import ru.branora.transport.backbone.info.BuildInfo;
import ru.branora.transport.persist.domain.config.Config;
import ru.branora.transport.persist.repository.ConfigRepository;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.util.HttpClient2;
import ru.branora.transport.util.HttpResponse2;
import ru.branora.transport.util.JarUtils;
import ru.branora.transport.util.PackageInstaller;
import ru.branora.transport.validate.bloom.ProxySettings;

@Component
@Getter(AccessLevel.PRIVATE)
@Setter(AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
public class Updater {
    private static final Logger log = LoggerFactory.getLogger(Updater.class);

    /**
     * Supplies the id (getFsrarId) that is placed into every server request path.
     */
    private final KeyMaster keyMaster;
    /**
     * Persists "update.zip.downloaded" and "update.zip.md5" as Config rows, so the notification
     * state and the archive checksum survive restarts.
     */
    private final ConfigRepository configRepository;
    /**
     * Домашняя дирректория утм.
     */
    @Value("${app.home}")
    private String appHomePath;
    /**
     * Proxy host.
     */
    @Value("${proxy.host:}")
    private String host;
    /**
     * Proxy port.
     */
    @Value("${proxy.port:}")
    private String port;
    /**
     * Proxy user.
     */
    @Value("${proxy.user:}")
    private String user;
    /**
     * Proxy password.
     */
    @Value("${proxy.password:}")
    private String password;
    /**
     * Адрес сервера обновления.
     */
    @Value("${update.service.address}")
    private String updaterAddress;
    /**
     * Настройки взаимодействия через прокси.
     */
    private ProxySettings proxy;
    /**
     * Признак успешного скачивания архива с обновлением.
     */
    private boolean downloaded;
    /**
     * Шаблон API для получения версии обновления.
     */
    private String versionTemplate;
    /**
     * Шаблон API для скачивания обновления.
     */
    private String downloadTemplate;
    /**
     * Шаблон API для сообщения о загрузке обновления.
     */
    private String downloadedTemplate;
    /**
     * Шаблон API для разрешения на установку обновления.
     */
    private String permitTemplate;
    /**
     * Шаблон API для сообщения об окончании установки обновления.
     */
    private String installedTemplate;
    /**
     * Директория утм.
     */
    private File appHome;
    /**
     * Директория для обновлений.
     */
    private File updateDir;
    /**
     * Директория резервной копии приложения.
     */
    private File backupDir;
    /**
     * Директория, в которой хранятся jar-файлы.
     */
    private File libDir;
    /**
     * Архив с обновлением.
     */
    private File zip;
    /**
     * Временный файл, для zip.
     */
    private File zipTmp;
    /**
     * Директория распакованного обновления.
     */
    private File unzipDir;
    /**
     * Блокировка на время обновления.
     */
    private Lock lock;

    {
        // Starts false, so runUpdate refuses to install until a scheduled run has a ready archive
        // in this process.
        downloaded = false;
        // Argument order for the first three templates is update address, key id, then the major
        // version (version, update) or the update version (downloaded); for address A, id X and
        // major version 4 the version query is A/version/X/4.
        versionTemplate = "%s/version/%s/%s";
        downloadTemplate = "%s/update/%s/%s";
        downloadedTemplate = "%s/downloaded/%s/%s";
        // The permit path takes only the address and the key id.
        permitTemplate = "%s/allow/%s";
        installedTemplate = "%s/installed/%s/%s";
        // Only tryLock is ever called on it, so a second caller logs a warning and returns rather
        // than blocking.
        lock = new ReentrantLock();
    }

    public Updater(KeyMaster keyMaster, ConfigRepository configRepository) {
        this.keyMaster = keyMaster;
        this.configRepository = configRepository;
    }

    @PostConstruct
    private void init() {
        proxy = new ProxySettings(host, port, user, password);
        appHome = new File(appHomePath);
        // The layout is home/upd with backup and unzip nested inside it, plus home/lib; cleaning
        // updateDir later therefore also wipes any earlier unpacked tree.
        updateDir = new File(appHome, "upd");
        backupDir = new File(updateDir, "backup");
        libDir = new File(appHome, "lib");
        unzipDir = new File(updateDir, "unzip");
    }

    /**
     * Получение актуальной версии и скачивание обновления в случае его наличия.
     */
    @Scheduled(fixedDelayString = "${update.scheduled.delay.in.milliseconds:86400000}") //24 hours by default
    private void scheduledUpdate() {
        log.info("[UPDATE] - Запуск процедуры обновления по расписанию");
        if (lock.tryLock()) {
            try {
                // Built as "major.minor", the same shape the server returns and that archives are
                // named by.
                String currentVersion = BuildInfo.getMajorVersion() + "." + BuildInfo.getMinorVersion();
                String version = null;
                try {
                    log.debug("[UPDATE] - Получение версии обновления с адреса {}", updaterAddress);
                    HttpResponse2 response;
                    // A 204 reply sets version equal to the current version, which the comparison
                    // below treats as nothing to install.
                    if ((response = HttpClient2.get(String.format(versionTemplate, updaterAddress, keyMaster.getFsrarId(), BuildInfo.getMajorVersion()), Collections.emptyMap(), proxy)).getStatusCode() == 204) {
                        version = BuildInfo.getMajorVersion() + "." + BuildInfo.getMinorVersion();
                    } else if (response.getStatusCode() != 200) {
                        throw new IllegalStateException(String.format("[UPDATE] - Ошибка получения версии обновления - [%s:%s]", response.getStatusCode(), response.getBody()));
                    } else {
                        version = response.getBody();
                    }
                    //Проверка наличия скачанного ранее обновления
                } catch (Throwable exception) {
                    log.error("[UPDATE] - Ошибка получения версии обновления", exception);
                    if (updateDir.exists()) {
                        log.debug("[UPDATE] - Проверка наличия скачанного ранее обновления");
                        // The stream is closed by try-with-resources because Files.list holds an
                        // open directory handle.
                        try (Stream<Path> files = Files.list(updateDir.toPath())) {
                            // Base names are sorted as plain strings in descending order and the
                            // first is taken, e.g. among "4.3.zip" and "4.5.zip" it yields "4.5";
                            // an empty or missing directory leaves version null.
                            version = files
                                    .filter(file -> file.getFileName().toString().endsWith(".zip"))
                                    .map(file -> file.toFile().getName())
                                    .map(name -> StringUtils.substringBefore(name, ".zip"))
                                    .sorted(Comparator.reverseOrder())
                                    .findFirst()
                                    .orElse(null);
                        }
                    }
                }
                //Отладочная информация о версиях
                log.info("[UPDATE] - Версия УТМ: [{}], версия обновления: [{}]", currentVersion, version);
                // Stops when no version is known or when JarUtils.compareVersions(current, update)
                // is not negative.
                if (version == null || JarUtils.compareVersions(currentVersion, version) >= 0) {
                    log.info("[UPDATE] - Обновление не требуется");
                    return;
                }
                // The archive is named after the version, e.g. "4.5.zip", and its existence alone
                // marks that version as already downloaded.
                zip = new File(updateDir, version + ".zip");
                if (!zip.exists()) {
                    if (updateDir.exists()) {
                        // Clearing the directory removes older archives and the unzip and backup
                        // subdirectories, so only the new archive ends up there.
                        FileUtils.cleanDirectory(updateDir);
                    } else {
                        updateDir.mkdirs();
                    }
                    // Resetting the flag before downloading makes the server notification below
                    // fire again for the new archive.
                    configRepository.save(new Config("update.zip.downloaded", "false"));
                    // On failure downloadUpdate has already deleted the partial file, so the next
                    // run retries from scratch.
                    if (!downloadUpdate()) {
                        return;
                    }
                } else {
                    log.debug("[UPDATE] - Обновление уже загружено: [{}]", zip.getAbsolutePath());
                }
                // Set for both a fresh and a reused archive; from here on runUpdate may proceed
                // even if the steps below fail.
                downloaded = true;

                boolean isDownloaded = false;
                // A missing row counts as not yet notified.
                Optional<Config> zipDownloadedConfig = configRepository.findById("update.zip.downloaded");
                if (zipDownloadedConfig.isPresent()) {
                    isDownloaded = Boolean.parseBoolean(zipDownloadedConfig.get().getConfigValue());
                }
                // The flag becomes "true" only when the POST did not throw, so a failed
                // notification is retried on the next scheduled run.
                if(!isDownloaded) {
                    if(notifyDownloadStarted(version)) {
                        configRepository.save(new Config("update.zip.downloaded", "true"));
                    }
                }

                log.debug("[UPDATE] - Получаем разрешение на установку обновления");
                HttpResponse2 response;
                // A non-200 reply throws into the outer catch, which only logs; the lock is still
                // released in finally.
                if ((response = HttpClient2.get(String.format(permitTemplate, updaterAddress, keyMaster.getFsrarId()), Collections.emptyMap(), proxy)).getStatusCode() != 200) {
                    log.error("[UPDATE] - Ошибка получения разрешения на установку обновления - [{}:{}]", response.getStatusCode(), response.getBody());
                    throw new IllegalStateException(String.format("Ошибка получения разрешения на установку обновления  - [%s:%s]", response.getStatusCode(), response.getBody()));
                }
                ObjectMapper mapper = new ObjectMapper();
                // The body must be JSON holding a boolean "allowed"; if the field is missing, get
                // returns null and the resulting exception is logged by the outer catch, and a
                // non-boolean value reads as false.
                JsonNode root = mapper.readTree(response.getBody());
                boolean allow;
                if ((allow = root.get("allowed").booleanValue())) {
                    log.info("[UPDATE] - Получено разрешение на установку обновления");
                } else {
                    log.info("[UPDATE] - Получен отказ разрешения на установку обновления");
                }
                // The checksum is verified before unpacking so a changed archive is never
                // extracted; the script call only starts the process and does not wait for it.
                if (allow) {
                    verifyChecksum();
                    unpackUpdate();
                    runUpdateScript();
                }
            } catch (Throwable exception) {
                log.error("[UPDATE] - Ошибка обновления по расписанию", exception);
            } finally {
                // Runs for the early returns too, so the lock is never left held.
                lock.unlock();
            }
        } else {
            log.warn("[UPDATE] - Обновление уже запущено");
        }
    }

    /**
     * Manual install: it needs a prior scheduled download, repeats the checksum check, unpacks,
     * and does not ask the server for permission. It returns true once unpacking succeeded and the
     * script thread was started, not when installation finished; it returns false if the lock is
     * busy, nothing is downloaded, or any step throws.
     */
    public final boolean runUpdate() {
        log.info("[UPDATE] - Запуск процедуры обновления");
        if (lock.tryLock()) {
            try {
                if (!downloaded) {
                    log.warn("[UPDATE] - Обновление еще не готово");
                    return false;
                }
                log.info("[UPDATE] - Проверка контрольной суммы");
                // The whole archive is read into memory to compute the MD5 hex string.
                String checksum = DigestUtils.md5DigestAsHex(Files.readAllBytes(zip.toPath()));
                Optional<Config> checksumConfig = configRepository.findById("update.zip.md5");
                // A missing stored checksum is treated the same as a mismatch.
                if (!checksumConfig.isPresent() || !checksum.equals(checksumConfig.get().getConfigValue())) {
                    throw new IllegalStateException("[UPDATE] - Контрольная сумма не совпадает");
                } else {
                    log.info("Контрольные суммы совпадаюь");
                }

                unpackUpdate();
                // The script is launched on its own thread, so the lock is released and the method
                // returns before the process starts.
                new Thread(this::runUpdateScript).start();
            } catch (Throwable exception) {
                log.error("[UPDATE] - Ошибка обновления", exception);
                return false;
            } finally {
                lock.unlock();
            }
        } else {
            log.warn("[UPDATE] - Обновление уже запущено");
            return false;
        }
        log.info("Обновление завершено");
        return true;
    }

    /**
     * Получение версии обновления.
     *
     * @return версия обновления.
     * @throws CertificateException     when certificate failed.
     * @throws IOException              if I/O went wrong.
     * @throws NoSuchAlgorithmException Algorithm exception.
     * @throws URISyntaxException       URI syntax exception.
     * @throws KeyManagementException   key exception.
     * @throws KeyStoreException        Wrong store exception.
     * @throws UnrecoverableKeyException Wrong key exception.
     */
    private String fetchUpdateVersion() throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException, KeyManagementException, KeyStoreException, URISyntaxException, JSONException {
        log.debug("[UPDATE] - Получение версии обновления с адреса {}", updaterAddress);
        final HttpResponse2 response;
        // Same contract as the version query in scheduledUpdate: 204 yields the current version,
        // any other non-200 throws, and a 200 body is returned as the version string unchanged.
        if ((response = HttpClient2.get(String.format(versionTemplate, updaterAddress, keyMaster.getFsrarId(), BuildInfo.getMajorVersion()), Collections.emptyMap(), proxy)).getStatusCode() == 204) {
            return BuildInfo.getMajorVersion() + "." + BuildInfo.getMinorVersion();
        } else if (response.getStatusCode() != 200) {
            throw new IllegalStateException(String.format("[UPDATE] - Ошибка получения версии обновления - [%s:%s]", response.getStatusCode(), response.getBody()));
        }
        return response.getBody();
    }

    /**
     * Загрузка обновления.
     *
     * @return результат загрузки архива обновления.
     */
    private boolean downloadUpdate() {
        log.debug("[UPDATE] - Загрузка обновления: [{}]", zip.getAbsolutePath());
        try {
            final HttpResponse2 response;
            // Both 200 and 206 (partial content) count as success; anything else throws into the
            // catch below.
            if ((response = HttpClient2.download(String.format(downloadTemplate, updaterAddress, keyMaster.getFsrarId(), BuildInfo.getMajorVersion()), Collections.emptyMap(), proxy, zip)).getStatusCode() != 200 && response.getStatusCode() != 206) {
                log.error("[UPDATE] - Ошибка загрузки обновления с адреса {} - [{}:{}]", updaterAddress, response.getStatusCode(), response.getBody());
                throw new IllegalStateException(String.format("Ошибка загрузки обновления - [%s:%s]", response.getStatusCode(), response.getBody()));
            }
            // The checksum is taken right after download, so verifyChecksum and runUpdate detect
            // any change to the file before it is installed.
            String checksum = DigestUtils.md5DigestAsHex(Files.readAllBytes(zip.toPath()));
            configRepository.save(new Config("update.zip.md5", checksum));
            log.debug("[UPDATE] - Обновление загружено: [{}]", zip.getAbsolutePath());
            return true;
        } catch (Throwable exception) {
            log.error("[UPDATE] - Ошибка загрузки обновления", exception);
            // The file is removed on failure because the scheduled run treats an existing zip as a
            // finished download.
            if (zip.exists() && !zip.delete()) {
                log.warn("[UPDATE] - Не удалось удалить архив с обновлением: {}", zip.getAbsolutePath());
            }
            return false;
        }
    }

    /**
     * Уведомление сервера обновлений о загрузке обновления.
     *
     * @param version версия обновления.
     */
    private boolean notifyDownloadStarted(String version) {
        try {
            log.debug("[UPDATE] - Уведомляем сервер о загрузке обновления: [{}]", version);
            // The URL carries the update version as its third part; success means only that post
            // did not throw, the response itself is not inspected.
            HttpClient2.post(String.format(this.downloadedTemplate, updaterAddress, keyMaster.getFsrarId(), version), proxy);
            return true;
        } catch (Throwable exception) {
            log.error("[UPDATE] - Ошибка уведомления сервера о загрузке обновления", exception);
            return false;
        }
    }

    /**
     * Запрос разрешения на установку обновления.
     *
     * @return True если получено разрешение, иначе False.
     */
    private boolean requestInstallPermit() throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException, KeyManagementException, KeyStoreException, URISyntaxException {
        log.debug("[UPDATE] - Получаем разрешение на установку обновления");
        HttpResponse2 response;
        // Any status other than 200 throws, so a refusal must arrive as 200 with "allowed" set to
        // false.
        if ((response = HttpClient2.get(String.format(permitTemplate, updaterAddress, keyMaster.getFsrarId()), Collections.emptyMap(), proxy)).getStatusCode() != 200) {
            log.error("[UPDATE] - Ошибка получения разрешения на установку обновления - [{}:{}]", response.getStatusCode(), response.getBody());
            throw new IllegalStateException(String.format("Ошибка получения разрешения на установку обновления  - [%s:%s]", response.getStatusCode(), response.getBody()));
        }
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(response.getBody());
        boolean allow;
        if ((allow = root.get("allowed").booleanValue())) {
            log.info("[UPDATE] - Получено разрешение на установку обновления");
        } else {
            log.info("[UPDATE] - Получен отказ разрешения на установку обновления");
        }
        return allow;
    }

    /**
     * Проверка checksum загруженного обновления.
     *
     * @throws IOException if I/O went wrong.
     */
    private void verifyChecksum() throws IOException {
        log.info("[UPDATE] - Проверка контрольной суммы");
        // Compares a fresh MD5 of the archive with the value stored at download time and throws on
        // mismatch or a missing value.
        String currentChecksum = DigestUtils.md5DigestAsHex(Files.readAllBytes(zip.toPath()));
        Optional<Config> checksumConfig = configRepository.findById("update.zip.md5");
        if (!checksumConfig.isPresent() || !currentChecksum.equals(checksumConfig.get().getConfigValue())) {
            throw new IllegalStateException("[UPDATE] - Контрольная сумма не совпадает");
        }
        log.info("Контрольные суммы совпадаюь");
    }

    /**
     * Распаковка обновления.
     *
     * @throws IOException if I/O went wrong.
     */
    private void unpackUpdate() throws IOException {
        log.debug("[UPDATE] - Распаковка обновления: [{}] -> [{}]", zip.getAbsolutePath(), updateDir.getAbsolutePath());
        // The target is emptied or created first so files from an earlier unpack do not mix with
        // the new ones.
        if (unzipDir.exists()) {
            FileUtils.cleanDirectory(unzipDir);
        } else {
            unzipDir.mkdirs();
        }
        try {
            PackageInstaller.install(zip, unzipDir);
        } catch (Throwable throwable) {
            // On a failed unpack the archive is deleted and the flag cleared, so runUpdate refuses
            // and the next scheduled run downloads again.
            if(!zip.delete()){
                log.warn("[UPDATE] - Не удалось удалить архив с обновлением: {}", zip.getAbsolutePath());
            }
            downloaded = false;
            throw throwable;
        }
    }

    /**
     * Запуск скрипта обновления.
     */
    private void runUpdateScript() {
        try {
            log.debug("[UPDATE] - Запуск скрипта обновления");
            ProcessBuilder builder = new ProcessBuilder();
            // The script is run from unzipDir, so script.bat or script.sh must sit at the root of
            // the unpacked archive.
            builder.directory(unzipDir);
            // Both streams go to log files in the same directory, which a later unpack will clear.
            builder.redirectError(new File(unzipDir, "stderr.log"));
            builder.redirectOutput(new File(unzipDir, "stdout.log"));
            if (SystemUtils.IS_OS_WINDOWS) {
                builder.command("cmd.exe", "/c", "script.bat");
            } else {
                // On non-Windows systems the script is run through sh rather than executed
                // directly, so it needs no execute permission.
                builder.command("sh", "-c", "sh script.sh");
            }
            // The process is only started: its exit code is never read, and launch errors are
            // logged rather than thrown, so callers cannot tell whether the script ran.
            builder.start();
        } catch (Exception exception) {
            log.error("[UPDATE] - Ошибка запуска скрипта обновления", exception);
        }
    }

    /**
     * Reads the flag without taking the lock; true means a scheduled run reached an archive and no
     * unpack has failed since.
     */
    public final boolean isDownloaded() {
        return downloaded;
    }
}
