package ru.branora.transport.persist;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.matchesPattern;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.branora.transport.ContextTest;
import ru.branora.transport.config.AppConfig;
import ru.branora.transport.persist.domain.document.ClientDocumentEnvelope;
import ru.branora.transport.persist.domain.document.ServerDocumentEnvelope;
import ru.branora.transport.persist.repository.ConfigRepository;
import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.persist.service.CounterService;
import ru.branora.transport.persist.service.ServerDocumentService;

/**
 * Локальная БД (Derby во временном app.home) и файлы документов через контроллеры
 */
class PersistContextTest extends ContextTest {

    private static final String DATE = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} [+-]\\d{4}";

    @Autowired
    ClientDocumentService clientDocumentService;
    @Autowired
    ServerDocumentService serverDocumentService;
    @Autowired
    CounterService counterService;
    @Autowired
    ConfigRepository configRepository;
    @Autowired
    AppConfig appConfig;

    @Test
    void webConfigCrud() throws Exception {
        mockMvc.perform(post("/api/webconfig").param("key", "theme").param("value", "dark")).andExpect(status().isCreated());
        mockMvc.perform(post("/api/webconfig").param("key", "theme").param("value", "light")).andExpect(status().isConflict());
        mockMvc.perform(get("/api/webconfig").param("key", "theme")).andExpect(status().isOk()).andExpect(jsonPath("$.theme").value("dark"));
        mockMvc.perform(put("/api/webconfig").param("key", "theme").param("value", "light")).andExpect(status().isOk());
        mockMvc.perform(put("/api/webconfig").param("key", "absent").param("value", "x")).andExpect(status().isNotFound());
        mockMvc.perform(get("/api/webconfig")).andExpect(status().isOk()).andExpect(jsonPath("$.theme").value("light"));
        mockMvc.perform(delete("/api/webconfig").param("key", "theme")).andExpect(status().isOk());
        mockMvc.perform(delete("/api/webconfig").param("key", "theme")).andExpect(status().isNotFound());
        mockMvc.perform(get("/api/webconfig").param("key", "theme")).andExpect(status().isNotFound());
    }

    @Test
    void clientDocumentViews() throws Exception {
        String uuid = UUID.randomUUID().toString();
        FileUtils.writeStringToFile(appConfig.getClientDocumentFile(uuid), "<doc>исходящий " + uuid + "</doc>", StandardCharsets.UTF_8);
        ClientDocumentEnvelope envelope = new ClientDocumentEnvelope();
        envelope.setUuid(uuid);
        envelope.setDocType("WayBill_v4");
        envelope.setState(18);
        envelope.setSignature(new byte[]{1, 2, 3});
        int id = clientDocumentService.insert(envelope).getId();

        mockMvc.perform(get("/api/db/in/list").param("limit", "1000").param("offset", "0")).andExpect(status().isOk())
                .andExpect(jsonPath("$.documents[?(@.id == " + id + ")].uuid").value(hasItem(uuid)))
                .andExpect(jsonPath("$.documents[0].signature").doesNotExist());
        mockMvc.perform(get("/api/db/in/" + id)).andExpect(status().isOk()).andExpect(content().string(containsString("исходящий " + uuid)));
        mockMvc.perform(get("/api/db/in/download/" + id)).andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", containsString("WayBill_v4-" + uuid + ".xml")))
                .andExpect(content().string(containsString(uuid)));
        mockMvc.perform(get("/dbinfo/in/" + id)).andExpect(status().isOk()).andExpect(content().string(containsString("&lt;doc&gt;")));
        mockMvc.perform(get("/dbinfo/in/" + id + "/attachment")).andExpect(status().isOk()).andExpect(content().string(containsString(uuid)));
        mockMvc.perform(get("/xhr/db/in").param("offset", "0").param("limit", "1000")).andExpect(status().isOk())
                .andExpect(jsonPath("$.rows[?(@.id == '" + id + "')].uuid").value(hasItem(uuid)))
                .andExpect(jsonPath("$.rows[?(@.id == '" + id + "')].state").value(hasItem("18")));
        mockMvc.perform(get("/api/db/in/99999999")).andExpect(status().isNotFound());
        mockMvc.perform(get("/dbinfo/in/99999999")).andExpect(status().isNotFound());
    }

    @Test
    void unsentProofIsKeptOtherDocumentDeletedWithItsFiles() throws Exception {
        int proof = insertClientDocument("proof", 18).getId();
        ClientDocumentEnvelope document = insertClientDocument("WayBill_v4", 18);
        File file = appConfig.getClientDocumentFile(document.getUuid());
        FileUtils.writeStringToFile(file, "<doc/>", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(appConfig.getClientDocumentFile(document.getUuid() + ".env"), "sign", StandardCharsets.UTF_8);

        mockMvc.perform(delete("/opt/in/" + proof)).andExpect(status().isForbidden());
        mockMvc.perform(delete("/opt/in/" + document.getId())).andExpect(status().isOk());
        assertThat(clientDocumentService.findById(proof)).isNotNull();
        assertThat(clientDocumentService.findById(document.getId())).isNull();
        assertThat(file).doesNotExist();
        assertThat(appConfig.getClientDocumentFile(document.getUuid() + ".env")).doesNotExist();
    }

    @Test
    void serverDocumentViews() throws Exception {
        String fileId = UUID.randomUUID().toString();
        ServerDocumentEnvelope envelope = new ServerDocumentEnvelope();
        envelope.setFileId(fileId);
        envelope.setReplyId("reply-" + fileId);
        envelope.setDocType("Ticket");
        int id = serverDocumentService.insert(envelope, ("<ticket>" + fileId + "</ticket>").getBytes(StandardCharsets.UTF_8));

        ServerDocumentEnvelope stored = serverDocumentService.findById(id);
        assertThat(stored.getState()).isZero();
        assertThat(stored.getCreateTimestamp()).isNotNull();
        mockMvc.perform(get("/api/db/out/list").param("limit", "1000").param("offset", "0")).andExpect(status().isOk())
                .andExpect(jsonPath("$.documents[?(@.id == " + id + ")].fileId").value(hasItem(fileId)));
        mockMvc.perform(get("/api/db/out/" + id)).andExpect(status().isOk()).andExpect(content().string(containsString(fileId)));
        mockMvc.perform(get("/api/db/out/download/" + id)).andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", containsString("Ticket-" + fileId + ".xml")));
        mockMvc.perform(get("/dbinfo/out/" + id)).andExpect(status().isOk()).andExpect(content().string(containsString("&lt;ticket&gt;")));
        mockMvc.perform(get("/dbinfo/out/" + id + "/attachment")).andExpect(status().isOk()).andExpect(content().string(containsString(fileId)));
        mockMvc.perform(get("/xhr/db/out").param("offset", "0").param("limit", "1000")).andExpect(status().isOk())
                .andExpect(jsonPath("$.rows[?(@.id == '" + id + "')].replyId").value(hasItem("reply-" + fileId)));
        mockMvc.perform(get("/api/db/out/99999999")).andExpect(status().isNotFound());
    }

    @Test
    void serverDocumentsListedByType() throws Exception {
        String type = "PersistType" + System.nanoTime();
        String otherType = "PersistOther" + System.nanoTime();
        int wanted = insertServerDocument(type);
        insertServerDocument(otherType);
        serverDocumentService.updateStateById(wanted, 2);

        mockMvc.perform(get("/opt/out/type/" + type.toLowerCase())).andExpect(status().isOk())
                .andExpect(content().string(containsString(type + "/" + wanted)))
                .andExpect(content().string(not(containsString(otherType))));
    }

    @Test
    void dbTime() throws Exception {
        mockMvc.perform(get("/info/dbtime")).andExpect(status().isOk()).andExpect(content().string(matchesPattern(DATE)));
        mockMvc.perform(get("/api/info/dbtime")).andExpect(status().isOk()).andExpect(content().string(matchesPattern(DATE)));
    }

    @Test
    void tokenPasswordsMovedToDatabase() throws Exception {
        assertThat(configRepository.findById("crypto.lib.pki.keystorePassword").get().getConfigValue()).isEqualTo("changeit");
        assertThat(configRepository.findById("crypto.lib.gost.keyPassword").get().getConfigValue()).isEqualTo("changeit");
        Properties file = new Properties();
        try (Reader reader = Files.newBufferedReader(home.resolve("config/transport.properties"), StandardCharsets.ISO_8859_1)) {
            file.load(reader);
        }
        assertThat(file.getProperty("crypto.lib.pki.keystorePassword")).isEmpty();
        assertThat(file.getProperty("crypto.lib.gost.keyPassword")).isEmpty();
    }

    @Test
    void pagingByRowOffsetNewestFirstAndStateRules() throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            ids.add(insertClientDocument("PagingDoc", 100).getId());
        }
        assertThat(clientDocumentService.findAllByStateInPageableDesc(1, 3, List.of(100)).stream().map(ClientDocumentEnvelope::getId))
                .containsExactly(ids.get(3), ids.get(2), ids.get(1));
        assertThat(clientDocumentService.countByStateIn(List.of(100))).isEqualTo(5);
        assertThat(clientDocumentService.findAllByStateInPageableDesc(0, 10, List.of())).isEmpty();
        assertThat(clientDocumentService.countByStateIn(List.of())).isZero();

        clientDocumentService.updateStateById(ids.get(0), 1);
        assertThat(clientDocumentService.getDocumentIdAndTypeLimited(2, List.of(100)).stream().map(t -> t.getId()))
                .containsExactly(ids.get(1), ids.get(2));
        File file = appConfig.getClientDocumentFile(clientDocumentService.findById(ids.get(0)).getUuid());
        FileUtils.touch(file);
        clientDocumentService.deleteAllByStateIn(List.of(1, 41));
        assertThat(clientDocumentService.findById(ids.get(0))).isNull();
        assertThat(file).doesNotExist();
        clientDocumentService.deleteAllByStateIn(List.of());

        int longLived = insertServerDocument("PersistLongLived");
        int shortLived = insertServerDocument("PersistShortLived");
        serverDocumentService.updateStateById(longLived, 2);
        serverDocumentService.updateStateById(shortLived, 2);
        Timestamp future = new Timestamp(System.currentTimeMillis() + 60_000);
        serverDocumentService.deleteAllByCreateTimestampBeforeAndStateInAndDocTypeNotIn(future, new Integer[]{2}, new String[]{"PersistLongLived"});
        assertThat(serverDocumentService.findById(longLived)).isNotNull();
        assertThat(serverDocumentService.findById(shortLived)).isNull();
        serverDocumentService.deleteAllByCreateTimestampBeforeAndStateInAndDocTypeNotIn(future, new Integer[]{2}, new String[0]);
        assertThat(serverDocumentService.findById(longLived)).isNull();
    }

    @Test
    void counterIsAtomic() throws Exception {
        String name = "PERSIST_TEST_COUNTER";
        assertThat(counterService.getCount(name)).isZero();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            futures.add(pool.submit(() -> counterService.increment(name)));
        }
        for (Future<?> future : futures) {
            future.get();
        }
        pool.shutdown();
        counterService.increment(name);
        counterService.decrement(name);
        assertThat(counterService.getCount(name)).isEqualTo(40);
        counterService.update(0L, name);
        assertThat(counterService.getCount(name)).isZero();
    }

    private ClientDocumentEnvelope insertClientDocument(String docType, int state) {
        ClientDocumentEnvelope envelope = new ClientDocumentEnvelope();
        envelope.setUuid(UUID.randomUUID().toString());
        envelope.setDocType(docType);
        envelope.setState(state);
        return clientDocumentService.insert(envelope);
    }

    private int insertServerDocument(String docType) {
        ServerDocumentEnvelope envelope = new ServerDocumentEnvelope();
        envelope.setFileId(UUID.randomUUID().toString());
        envelope.setDocType(docType);
        return serverDocumentService.insert(envelope, "<doc/>".getBytes(StandardCharsets.UTF_8));
    }
}
