package ru.branora.transport.backbone.http.controller.api.v2;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.CacheManager;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import ru.branora.stub.token.MakeStandIn;
import ru.branora.transport.ContextTest;
import ru.branora.transport.backbone.info.CertificateInfo;
import ru.branora.transport.backbone.schedule.RSACertVerificationJob;
import ru.branora.transport.backbone.token.TokenDbConfig;
import ru.branora.transport.crypto.CryptographerWrapper;
import ru.branora.transport.persist.repository.ConfigRepository;
import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.pki.crl.CrlChecker;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.rest.sender.CertInquirer;
import ru.branora.transport.validate.license.LicenseSupervision;

/**
 * Сервисы регулятора через заменитель: RSA-сервис, НСИ, организации, техподдержка, универсальные запросы,
 * лицензирование, история марки, проверка RSA сертификата по CRL
 */
class ServicesContextTest extends ContextTest {

    static final String OWN = MakeStandIn.FSRAR_ID;
    static final String OTHER = "030000999999";

    @Autowired
    KeyMaster keyMaster;
    @Autowired
    ConfigRepository configRepository;
    @Autowired
    TokenDbConfig tokenDbConfig;
    @Autowired
    LicenseSupervision licenseSupervision;
    @Autowired
    CertInquirer certInquirer;
    @Autowired
    ClientDocumentService clientDocumentService;
    @Autowired
    CryptographerWrapper cryptographerWrapper;
    @Autowired
    @Qualifier("nsiCacheManager")
    CacheManager nsiCacheManager;

    @Test
    void placesFailWhenServiceDown() throws Exception {
        String url = (String) ReflectionTestUtils.getField(certInquirer, "url");
        try (ServerSocket closed = new ServerSocket(0)) {
            ReflectionTestUtils.setField(certInquirer, "url", "http://127.0.0.1:" + closed.getLocalPort() + "/rsa");
        }
        try {
            mockMvc.perform(get("/api/rsa")).andExpect(status().isInternalServerError())
                    .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.error").isNotEmpty());
        } finally {
            ReflectionTestUtils.setField(certInquirer, "url", url);
        }
    }

    @Test
    void keygenStoresFsrarIdAndStartsLicenceRequest() throws Exception {
        Path store = regulator.data().resolve("rsa.p12");
        byte[] saved = Files.readAllBytes(store);
        Files.write(regulator.data().resolve("rsa-places.txt"), List.of(MakeStandIn.INN + ";7;" + OWN + ";ООО Ромашка;"
                + MakeStandIn.KPP + ";Москва", "7800000000;8;" + OTHER + ";Другая;780001001;Санкт-Петербург"), StandardCharsets.UTF_8);
        mockMvc.perform(get("/api/rsa")).andExpect(status().isOk()).andExpect(jsonPath("$.places", hasSize(1)))
                .andExpect(jsonPath("$.places[0].fsrarid").value(OWN));
        mockMvc.perform(get("/api/rsa/orginfo")).andExpect(jsonPath("$.isValid").value(true));
        Path revoked = regulator.data().resolve("rsa-revoked.txt");
        Files.write(revoked, List.of(CertificateInfo.getFingerprint(keyMaster.getCertificate())));
        try {
            mockMvc.perform(get("/api/rsa/orginfo")).andExpect(jsonPath("$.isValid").value(false));
        } finally {
            Files.delete(revoked);
        }
        BigInteger serial = keyMaster.getCertificate().getSerialNumber();
        ReflectionTestUtils.setField(tokenDbConfig, "fsrarId", null);
        keyMaster.setFsrarId(null);
        clientDocumentService.deleteAllByStateIn(List.of(1000, 1001, 1008)); // запросы статуса лицензии
        try {
            mockMvc.perform(get("/api/rsa/keygen").param("id", "7").param("fsrarid", OWN).param("fullName", "ООО Ромашка")
                    .param("INN", MakeStandIn.INN).param("KPP", MakeStandIn.KPP).param("factAddress", "Москва"))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.success").value(true))
                    .andExpect(jsonPath("$.certificate").isNotEmpty());
            assertEquals(OWN, tokenDbConfig.getFsrarId());
            assertEquals(OWN, configRepository.findById("fsrarid").orElseThrow().getConfigValue());
            assertNotEquals(serial, keyMaster.getCertificate().getSerialNumber()); // выпущенный сертификат установлен
            assertEquals(OWN, keyMaster.getFsrarIdFromToken());
            mockMvc.perform(get("/api/rsa/keygen").param("id", "8").param("fsrarid", OWN).param("fullName", "x")
                    .param("INN", MakeStandIn.INN).param("KPP", "k").param("factAddress", "a")).andExpect(jsonPath("$.success").value(false));
            for (int i = 0; i < 100 && !licenseSupervision.hasUnsentRequests(); i++) {
                Thread.sleep(100);
            }
            assertTrue(licenseSupervision.hasUnsentRequests());
        } finally {
            Files.write(store, saved);
            keyMaster.reload();
        }
    }

    @Test
    void nsiReferences() throws Exception {
        data("nsi-organizations.json", "[{\"fsrarid\":\"010000000001\",\"shortName\":\"Винзавод\",\"inn\":\"7700000001\"},"
                + "{\"fsrarid\":\"010000000002\",\"shortName\":\"Пивзавод\",\"inn\":\"7700000002\"}]");
        data("nsi-productions.json", "[{\"code\":\"0100000000000000001\",\"fullName\":\"Вино красное\",\"capacity\":0.75}]");
        data("nsi-classifiers.json", "{\"productType\":[{\"code\":\"200\",\"name\":\"Вино\"}]}");
        mockMvc.perform(get("/api/services/nsi/organizations").param("fsrarids", "010000000001", "010000000003"))
                .andExpect(jsonPath("$", hasSize(1))).andExpect(jsonPath("$[0].shortName").value("Винзавод"));
        json(post("/api/services/nsi/organizations"), "{\"shortName\":\"пивзав\"}")
                .andExpect(jsonPath("$", hasSize(1))).andExpect(jsonPath("$[0].fsrarid").value("010000000002"));
        mockMvc.perform(get("/api/services/nsi/productions").param("codes", "0100000000000000001"))
                .andExpect(jsonPath("$[0].capacity").value(0.75));
        json(post("/api/services/nsi/productions"), "{\"fullName\":\"водка\"}").andExpect(jsonPath("$", hasSize(0)));
        mockMvc.perform(get("/api/services/nsi/classifiers").param("classifier", "productType"))
                .andExpect(jsonPath("$[0].name").value("Вино"));
        mockMvc.perform(get("/api/services/nsi/classifiers").param("classifier", "unknown")).andExpect(status().isNotFound());
    }

    @Test
    void nsiSecondCallFromCache() throws Exception {
        data("nsi-productions.json", "[{\"code\":\"0300000000000000001\",\"fullName\":\"Коньяк\"}]");
        json(post("/api/services/nsi/productions"), "{\"fullName\":\"коньяк\"}").andExpect(jsonPath("$", hasSize(1)));
        data("nsi-productions.json", "[]");
        json(post("/api/services/nsi/productions"), "{\"fullName\":\"коньяк\"}").andExpect(jsonPath("$", hasSize(1)));
        json(post("/api/services/nsi/productions"), "{\"fullName\":\"конь\"}").andExpect(jsonPath("$", hasSize(0)));
        assertTrue(((Map<?, ?>) nsiCacheManager.getCache("nsiProductionsByFilter").getNativeCache()).size() >= 2);
    }

    @Test
    void orgsAddedThenListed() throws Exception {
        data("fias-addresses.json", "{\"0c5b2444-70a0-4932-980c-b4dc0d3f02b5\":{\"region\":\"77\",\"city\":\"Москва\"}}");
        mockMvc.perform(get("/api/services/orgs/address").param("fias", "0C5B2444-70A0-4932-980C-B4DC0D3F02B5"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.city").value("Москва"));
        mockMvc.perform(get("/api/services/orgs/address")).andExpect(status().isBadRequest());
        json(post("/api/services/orgs/entity"), "{\"inn\":\"7702000001\",\"kpp\":\"770201001\",\"name\":\"ООО Лоза\"}")
                .andExpect(status().isCreated());
        json(post("/api/services/orgs/entrepreneur"), "{\"inn\":\"770200000002\",\"name\":\"ИП Петров\"}")
                .andExpect(status().isCreated());
        json(post("/api/services/orgs/foreigner"), "{\"name\":\"Chateau\",\"country\":\"250\"}").andExpect(status().isCreated());
        json(post("/api/services/orgs/entity"), "{\"inn\":\"77\",\"name\":\"ООО Ошибка\"}").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message", containsString("10 цифр")));
        mockMvc.perform(get("/api/services/orgs")).andExpect(jsonPath("$[?(@.name=='ИП Петров')].userInn")
                .value(cryptographerWrapper.getUserInn()));
    }

    @Test
    void redmineIssues() throws Exception {
        MockMultipartFile file = new MockMultipartFile("file", "log.txt", "text/plain", "журнал".getBytes(StandardCharsets.UTF_8));
        String token = com.jayway.jsonpath.JsonPath.read(mockMvc.perform(multipart("/api/services/redmine/uploads").file(file))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8), "$.upload.token");
        String created = json(post("/api/services/redmine/issues"), "{\"issue\":{\"subject\":\"Не уходят чеки\",\"uploads\":"
                + "[{\"token\":\"" + token + "\",\"filename\":\"log.txt\"}]}}").andExpect(status().isCreated())
                .andExpect(jsonPath("$.issue.custom_fields[0].id").value("19"))
                .andExpect(jsonPath("$.issue.custom_fields[0].value").value(MakeStandIn.INN))
                .andExpect(jsonPath("$.issue.fsrarid").value(keyMaster.getFsrarId()))
                .andExpect(jsonPath("$.issue.attachments[0].filesize").value(12))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        int id = com.jayway.jsonpath.JsonPath.read(created, "$.issue.id");
        json(put("/api/services/redmine/issues/" + id), "{\"issue\":{\"notes\":\"Решено\",\"status_id\":5}}")
                .andExpect(status().isOk());
        mockMvc.perform(get("/api/services/redmine/issues/" + id)).andExpect(jsonPath("$.issue.journals[0].notes").value("Решено"));
        mockMvc.perform(get("/api/services/redmine/issues").param("status", "closed").param("limit", "1"))
                .andExpect(jsonPath("$.issues[0].id").value(id)).andExpect(jsonPath("$.issues", hasSize(1)));
        mockMvc.perform(get("/api/services/redmine/issues").param("offset", "0"))
                .andExpect(jsonPath("$.issues[?(@.id==" + id + ")]").isEmpty());
        mockMvc.perform(get("/api/services/redmine/issues/100000")).andExpect(status().isNotFound());
    }

    @Test
    void universalQueriesCarryHeaders() throws Exception {
        String inn = MakeStandIn.INN;
        json(post("/api/query"), "{\"q\":\"1\"}").andExpect(jsonPath("$.method").value("POST"))
                .andExpect(jsonPath("$.fsrarid").value(OWN)).andExpect(jsonPath("$.inn").value(inn))
                .andExpect(jsonPath("$.body.q").value("1"));
        mockMvc.perform(get("/api/query").param("q", "2")).andExpect(jsonPath("$.params.q").value("2"))
                .andExpect(jsonPath("$.inn").value(inn));
        json(post("/api/query/proxy/reports/daily"), "{\"day\":\"1\"}").andExpect(jsonPath("$.path").value("reports/daily"))
                .andExpect(jsonPath("$.fsrarid").value(OWN));
        mockMvc.perform(get("/api/query/proxy/reports/daily").param("q", "3")).andExpect(jsonPath("$.method").value("GET"))
                .andExpect(jsonPath("$.path").value("reports/daily")).andExpect(jsonPath("$.inn").value(inn));
        // адрес url - только среди сервисов: иной адрес того же сервера не запрашивается
        json(post("/api/query"), "{\"url\":\"" + regulator.url() + "/services/universal/day\"}")
                .andExpect(jsonPath("$.path").value("day"));
        json(post("/api/query"), "{\"url\":\"" + regulator.url() + "/services/../telegram/x\"}")
                .andExpect(status().isInternalServerError());
        mockMvc.perform(get("/api/query").param("url", regulator.url() + "/rsa")).andExpect(status().isInternalServerError());
    }

    @Test
    void licensorRefuses() throws Exception {
        json(post("/api/licenses"), "{\"licenseKind\":1,\"org\":{\"inn\":\"" + MakeStandIn.INN + "\"},"
                + "\"payment\":{\"date\":\"2026-12-10T10:00:00.000Z\"}}").andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message", containsString("отклонена")));
        mockMvc.perform(get("/api/licenses")).andExpect(status().isNotFound()).andExpect(jsonPath("$.message", containsString(OWN)));
        mockMvc.perform(get("/api/licenses/5")).andExpect(status().isNotFound()).andExpect(jsonPath("$.status").value(404));
    }

    /** Владение маркой - по первой (самой новой) записи истории с нашим ФСРАР ИД */
    @Test
    void markOwnershipFromHistory() throws Exception {
        String[][] cases = {
                // марка, записи истории от старой к новой, владелец
                {"M1", "1:2026-01-01:WayBill:1:" + OTHER + ":030000888888", "false"},
                {"M2", "5:2026-01-01:Act:1:" + OWN + ":-", "true"},
                {"M3", "25:2026-01-01:Act:1:" + OTHER + ":" + OWN, "true"},
                {"M4", "7:2026-01-01:WayBill:1:" + OTHER + ":" + OWN + "|8:2026-01-02:WayBill:2:" + OTHER + ":" + OWN, "true"},
                {"M5", "8:2026-01-01:WayBill:1:" + OWN + ":" + OTHER, "false"},
                {"M6", "8:2026-01-01:WayBill:1:" + OWN + ":-", "false"},
                {"M7", "7:2026-01-01:WayBill:1:" + OTHER + ":" + OWN + "|10:2026-01-02:Act:2:" + OWN + ":-", "true"},
                {"M8", "14:2026-01-01:Act:1:" + OWN + ":" + OTHER + "|10:2026-01-02:Act:2:" + OWN + ":-", "true"},
                {"M9", "10:2026-01-02:Act:2:" + OWN + ":-", "false"},
                {"M10", "15:2026-01-01:Act:1:" + OWN + ":" + OTHER, "true"},
                {"M11", "5:2026-01-01:Act:1:" + OWN + ":-|2:2026-01-02:WayBill:2:" + OWN + ":" + OTHER, "false"},
        };
        StringBuilder history = new StringBuilder();
        for (String[] c : cases) {
            Arrays.stream(c[1].split("\\|")).forEach(record -> history.append(c[0]).append('\t').append(record).append('\n'));
        }
        data("mark-history.txt", history.toString());
        for (String[] c : cases) {
            mockMvc.perform(get("/api/mark/check").param("code", c[0])).andExpect(status().isOk())
                    .andExpect(jsonPath("$.code").value(c[0])).andExpect(jsonPath("$.owner").value(Boolean.parseBoolean(c[2])));
        }
    }

    @Test
    void crlJobMarksRevokedCertificate() throws Exception {
        Path crl = regulator.data().resolve("crl");
        byte[] saved = Files.readAllBytes(crl);
        RSACertVerificationJob job = new RSACertVerificationJob();
        ReflectionTestUtils.setField(job, "keyMaster", keyMaster);
        ReflectionTestUtils.setField(job, "configRepository", configRepository);
        String serial = keyMaster.getCertificate().getSerialNumber().toString();
        try {
            ReflectionTestUtils.invokeMethod(job, "checkRsaCertificate");
            assertFalse(configRepository.findById("rsa.cert.revoked").isPresent());
            mockMvc.perform(get("/api/info/list")).andExpect(jsonPath("$.rsa.isValid").value("valid"));
            MakeStandIn.revoke(regulator.data(), keyMaster.getCertificate().getSerialNumber());
            ReflectionTestUtils.invokeMethod(job, "checkRsaCertificate");
            assertEquals(serial, configRepository.findById("rsa.cert.revoked").orElseThrow().getConfigValue());
            mockMvc.perform(get("/api/info/list")).andExpect(jsonPath("$.rsa.isValid").value("revoked"));
            mockMvc.perform(get("/home")).andExpect(model().attribute("rsaInfo", "Отозван"))
                    .andExpect(model().attribute("pkiIsValid", false));

            // устаревший список (время следующего обновления прошло) не принимается
            KeyStore ca = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(regulator.data().resolve("ca.p12"))) {
                ca.load(in, MakeStandIn.PASSWORD.toCharArray());
            }
            X500Name issuer = X500Name.getInstance(((X509Certificate) ca.getCertificate("ca")).getSubjectX500Principal().getEncoded());
            long day = 86400000L;
            Files.write(crl, new X509v2CRLBuilder(issuer, new Date(System.currentTimeMillis() - 2 * day))
                    .setNextUpdate(new Date(System.currentTimeMillis() - day))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) ca.getKey("ca", MakeStandIn.PASSWORD.toCharArray())))
                    .getEncoded());
            assertThrows(IOException.class, () -> CrlChecker.check(keyMaster.getCertificate()));
        } finally {
            Files.write(crl, saved);
            configRepository.deleteById("rsa.cert.revoked");
        }
    }

    private void data(String name, String content) throws Exception {
        Files.write(regulator.data().resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    private ResultActions json(MockHttpServletRequestBuilder request, String body) throws Exception {
        return mockMvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(body));
    }
}
