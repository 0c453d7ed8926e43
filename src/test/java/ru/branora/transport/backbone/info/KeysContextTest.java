package ru.branora.transport.backbone.info;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import ru.branora.stub.token.MakeStandIn;
import ru.branora.transport.ContextTest;
import ru.branora.transport.backbone.service.TokenService;

/**
 * Ключи и сертификаты через контроллеры, программа запущена на файлах стенда токена
 */
class KeysContextTest extends ContextTest {

    @Autowired
    TokenService tokenService;

    @Test
    void signAndVerify() throws Exception {
        MockMultipartFile data = new MockMultipartFile("data", "data.txt", "text/plain", "данные".getBytes(StandardCharsets.UTF_8));
        String sign = mockMvc.perform(multipart("/api/sign").file(data))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();

        mockMvc.perform(multipart("/api/sign/verify").file(data).param("sign", sign)).andExpect(status().isOk());
        mockMvc.perform(multipart("/api/sign/verify").file(new MockMultipartFile("data", "данные!".getBytes(StandardCharsets.UTF_8)))
                .param("sign", sign)).andExpect(status().isUnprocessableEntity());
    }

    @Test
    void certificates() throws Exception {
        mockMvc.perform(get("/api/certificate/list")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.algorithm == 'RSA')].aliasesList[0]").value(hasItem(MakeStandIn.FSRAR_ID)));
        mockMvc.perform(get("/api/certificate/GOST")).andExpect(status().isOk()).andExpect(content().string(containsString("stub-gost-ca")));
        mockMvc.perform(get("/api/certificate/download/rsa")).andExpect(status().isOk()).andExpect(header().string("File-Name", "EGAIS.crt"));
        mockMvc.perform(get("/api/certificate/DSA")).andExpect(status().isNotFound());
        mockMvc.perform(get("/certinfo/certificate/rsa")).andExpect(status().isOk()).andExpect(content().string(containsString(MakeStandIn.FSRAR_ID)));
        mockMvc.perform(get("/certinfo/certificate/gost/attachment")).andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=gost.crt"));
        mockMvc.perform(get("/certinfo/certificate/DSA/attachment")).andExpect(status().isNotFound());
    }

    @Test
    void organisationAndDiagnosis() throws Exception {
        mockMvc.perform(get("/api/gost/orginfo")).andExpect(status().isOk())
                .andExpect(jsonPath("$.inn").value(MakeStandIn.INN)).andExpect(jsonPath("$.kpp").value(MakeStandIn.KPP))
                .andExpect(jsonPath("$.surname").value("Иванов"));
        mockMvc.perform(get("/diagnosis")).andExpect(status().isOk())
                .andExpect(content().string(containsString("<FSRAR_ID>" + MakeStandIn.FSRAR_ID + "</FSRAR_ID>")));
    }

    @Test
    void certificateStateOnInfoAndHome() throws Exception {
        assertEquals(MakeStandIn.FSRAR_ID, tokenService.getFsrarId());
        mockMvc.perform(get("/api/info/list")).andExpect(status().isOk())
                .andExpect(jsonPath("$.ownerId").value(MakeStandIn.FSRAR_ID))
                .andExpect(jsonPath("$.rsa.issuer").value("stub-pki")).andExpect(jsonPath("$.rsa.isValid").value("valid"))
                .andExpect(jsonPath("$.gost.issuer").value("stub-gost-ca")).andExpect(jsonPath("$.gost.isValid").value("valid"));
        mockMvc.perform(get("/home")).andExpect(model().attribute("rsaIssuerCN", "stub-pki"))
                .andExpect(model().attribute("pkiIsValid", true)).andExpect(model().attribute("gostIsValid", true));
    }

    @Test
    void tokenSettings() throws Exception {
        mockMvc.perform(get("/api/settings/token")).andExpect(status().isOk())
                .andExpect(jsonPath("$.keyStorePasswordRsa").value("********")).andExpect(jsonPath("$.fsrarId").value(MakeStandIn.FSRAR_ID));

        for (String field : new String[]{"keyStorePasswordRsa", "keyStorePasswordGost"}) {
            mockMvc.perform(post("/api/settings/token").contentType(MediaType.APPLICATION_JSON).content("{\"" + field + "\":\"wrong\"}"))
                    .andExpect(status().isInternalServerError());
            mockMvc.perform(post("/api/settings/token").contentType(MediaType.APPLICATION_JSON).content("{\"" + field + "\":\"changeit\"}"))
                    .andExpect(status().isOk());
        }
        assertTrue(tokenService.refreshTokenState());
        mockMvc.perform(multipart("/api/sign").file(new MockMultipartFile("data", new byte[]{1}))).andExpect(status().isOk());
    }
}
