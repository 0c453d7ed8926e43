package ru.branora.transport.backbone.http.controller.api.v2;

import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.branora.stub.token.MakeStandIn;
import ru.branora.transport.ContextTest;
import ru.branora.transport.backbone.info.CertificateInfo;
import ru.branora.transport.pki.key.KeyMaster;

/**
 * Сервис RSA-сертификатов через /api/rsa: места деятельности, проверка отзыва, выпуск сертификата
 */
class ApiRsaControllerTest extends ContextTest {

    @Autowired
    KeyMaster keyMaster;

    @Test
    void placesRevocationAndIssue() throws Exception {
        Files.write(regulator.data().resolve("rsa-places.txt"), Arrays.asList(
                MakeStandIn.INN + ";7;" + MakeStandIn.FSRAR_ID + ";ООО \"Ромашка\";" + MakeStandIn.KPP + ";Москва, ул. Тверская, 1",
                "7800000000;8;030000999999;Другая;780001001;Санкт-Петербург"), StandardCharsets.UTF_8);
        mockMvc.perform(get("/api/rsa")).andExpect(status().isOk()).andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.places", hasSize(1))).andExpect(jsonPath("$.places[0].fsrarid").value(MakeStandIn.FSRAR_ID));

        mockMvc.perform(get("/api/rsa/orginfo")).andExpect(jsonPath("$.isValid").value(true));
        Path revoked = regulator.data().resolve("rsa-revoked.txt");
        Files.write(revoked, Collections.singletonList(CertificateInfo.getFingerprint(keyMaster.getCertificate())));
        try {
            mockMvc.perform(get("/api/rsa/orginfo")).andExpect(jsonPath("$.isValid").value(false));
        } finally {
            Files.delete(revoked);
        }

        mockMvc.perform(get("/api/rsa/keygen").param("id", "8").param("fsrarid", MakeStandIn.FSRAR_ID).param("fullName", "x")
                .param("INN", MakeStandIn.INN).param("KPP", "k").param("factAddress", "a")).andExpect(jsonPath("$.success").value(false));
        BigInteger serial = keyMaster.getCertificate().getSerialNumber();
        mockMvc.perform(get("/api/rsa/keygen").param("id", "7").param("fsrarid", MakeStandIn.FSRAR_ID).param("fullName", "ООО \"Ромашка\"")
                .param("INN", MakeStandIn.INN).param("KPP", MakeStandIn.KPP).param("factAddress", "Москва"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.success").value(true));
        assertNotEquals(serial, keyMaster.getCertificate().getSerialNumber()); // выпущенный сертификат установлен
        assertEquals(MakeStandIn.FSRAR_ID, keyMaster.getFsrarIdFromToken());
        mockMvc.perform(get("/api/rsa/orginfo")).andExpect(jsonPath("$.isValid").value(true));
    }
}
