package ru.branora.transport.validate;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultMatcher;

import ru.branora.stub.token.MakeStandIn;
import ru.branora.transport.ContextTest;
import ru.branora.transport.backbone.schedule.RequestLicenseJob;
import ru.branora.transport.persist.domain.document.ClientDocumentEnvelope;
import ru.branora.transport.persist.domain.document.ServerDocumentEnvelope;
import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.persist.service.ServerDocumentService;
import ru.branora.transport.validate.license.LicenseSupervision;

class DocsContextTest extends ContextTest {

    @Autowired
    ClientDocumentService clientDocumentService;
    @Autowired
    ServerDocumentService serverDocumentService;
    @Autowired
    LicenseSupervision licenseSupervision;
    @Autowired
    RequestLicenseJob requestLicenseJob;

    static String doc(String type, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ns:Documents xmlns:ns=\"http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01\""
                + " xmlns:wb=\"http://fsrar.ru/WEGAIS/TTNSingle_v4\" xmlns:qf=\"http://fsrar.ru/WEGAIS/QueryFilter\">\n"
                + "<ns:Owner><ns:FSRAR_ID>" + MakeStandIn.FSRAR_ID + "</ns:FSRAR_ID></ns:Owner>\n"
                + "<ns:Document><ns:" + type + ">" + body + "</ns:" + type + "></ns:Document>\n</ns:Documents>\n";
    }

    String post(String type, String xml, ResultMatcher expected) throws Exception {
        return mockMvc.perform(multipart("/opt/in/" + type)
                        .file(new MockMultipartFile("xml_file", "doc.xml", "text/xml", xml.getBytes(StandardCharsets.UTF_8))))
                .andExpect(expected).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /** uuid из ответа с подписью, после ожидания отложенной валидации */
    String postAndWait(String type, String xml) throws Exception {
        String answer = post(type, xml, status().isOk());
        assertTrue(answer.contains("<sign>"), answer);
        Matcher m = Pattern.compile("<url>([^<]+)</url>").matcher(answer);
        assertTrue(m.find(), answer);
        String uuid = m.group(1);
        for (int i = 0; i < 100; i++) {
            ClientDocumentEnvelope envelope = clientDocumentService.findByUuid(uuid);
            if (envelope == null || envelope.getState() != 18) {
                break;
            }
            Thread.sleep(100);
        }
        return uuid;
    }

    @Test
    void validDocumentIsQueuedAfterValidation() throws Exception {
        String uuid = postAndWait("WayBill_v4", doc("WayBill_v4", "<wb:Identity>1</wb:Identity>"));
        assertEquals(0, clientDocumentService.findByUuid(uuid).getState());

        // общий тип: фактический тип определяется по содержимому
        uuid = postAndWait("Document", doc("ActWriteOff_v3", "<wb:Identity>2</wb:Identity>"));
        ClientDocumentEnvelope detected = clientDocumentService.findByUuid(uuid);
        assertEquals(0, detected.getState());
        assertEquals("ActWriteOff_v3", detected.getDocType());

        for (String form : new String[]{"", "/orderByUUID", "/orderByDocType", "/state"}) {
            mockMvc.perform(get("/opt/in" + form)).andExpect(status().isOk())
                    .andExpect(content().string(containsString("replyId=\"" + uuid + "\"")));
        }
        mockMvc.perform(get("/opt/in/state")).andExpect(content().string(containsString("state=\"0\"")));

        // orderByDocType: по типу документа, затем по uuid
        ClientDocumentEnvelope waybill = insert("WayBill_v4", 8, "00000000-0000-0000-0000-000000000000");
        ClientDocumentEnvelope act = insert("ActWriteOff_v3", 8, "ffffffff-ffff-ffff-ffff-ffffffffffff");
        String byType = mockMvc.perform(get("/opt/in/orderByDocType")).andReturn().getResponse().getContentAsString();
        int actAt = byType.indexOf(act.getUuid());
        assertTrue(actAt >= 0 && actAt < byType.indexOf(waybill.getUuid()), byType);
        clientDocumentService.deleteById(waybill.getId());
        clientDocumentService.deleteById(act.getId());
    }

    @Test
    void invalidDocumentBecomesErrorTicket() throws Exception {
        String uuid = postAndWait("WayBill_v4", doc("WayBill_v4", "<Identity>no namespace</Identity>"));
        assertNull(clientDocumentService.findByUuid(uuid));
        ServerDocumentEnvelope ticket = serverDocumentService.findByReplyIdAndDocType(uuid, DocType.r.getType());
        assertNotNull(ticket);
        assertEquals("NODOCID-" + uuid, ticket.getFileId());
        mockMvc.perform(get("/opt/out")).andExpect(status().isOk()).andExpect(content().string(containsString(uuid)));
    }

    @Test
    void refusedTypes() throws Exception {
        String xml = doc("WayBill_v4", "");
        assertTrue(post("NoSuchType", xml, status().isInternalServerError()).contains("Некорректный тип документа"));
        post(DocType.a.getType(), xml, status().isInternalServerError());
        post(DocType.B.getType(), xml, status().isInternalServerError());
    }

    @Test
    void queryFilterIsAnsweredAtOnce() throws Exception {
        String answer = post("QueryFilter", doc("QueryFilter", "<qf:bc>123</qf:bc>"), status().isOk());
        assertTrue(answer.contains("<RegId>" + MakeStandIn.FSRAR_ID + "</RegId>"), answer);
    }

    @Test
    void deleteRules() throws Exception {
        ClientDocumentEnvelope licence = insert("QueryClients_v2", 1008);
        ClientDocumentEnvelope proof = insert("proof", 0);
        ClientDocumentEnvelope plain = insert("WayBill_v4", 8);
        mockMvc.perform(delete("/opt/in/" + licence.getId())).andExpect(status().isForbidden());
        mockMvc.perform(delete("/opt/in/" + proof.getUuid())).andExpect(status().isForbidden());
        mockMvc.perform(delete("/opt/in/" + plain.getUuid())).andExpect(status().isOk());
        assertNull(clientDocumentService.findByUuid(plain.getUuid()));
        mockMvc.perform(delete("/opt/in/999999")).andExpect(status().isNotFound());
        mockMvc.perform(delete("/opt/in/not-an-id")).andExpect(status().isBadRequest());
        clientDocumentService.deleteById(licence.getId());
        clientDocumentService.deleteById(proof.getId());
    }

    ClientDocumentEnvelope insert(String type, int state) {
        return insert(type, state, UUID.randomUUID().toString());
    }

    ClientDocumentEnvelope insert(String type, int state, String uuid) {
        ClientDocumentEnvelope envelope = new ClientDocumentEnvelope();
        envelope.setUuid(uuid);
        envelope.setDocType(type);
        envelope.setState(state);
        return clientDocumentService.insert(envelope);
    }

    @Test
    void schemas() throws Exception {
        mockMvc.perform(get("/api/schema/list")).andExpect(status().isOk())
                .andExpect(content().string(containsString("\"name\":\"QueryFilter\"")));
        mockMvc.perform(get("/api/schema/Cheque")).andExpect(status().isOk())
                .andExpect(content().string(containsString("name=\"BK\"")));
        mockMvc.perform(get("/api/schema/download/WayBill_v4")).andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", containsString("WayBill_v4.xsd")));
        mockMvc.perform(get("/api/schema/NoSuchType")).andExpect(status().isNotFound());
        mockMvc.perform(get("/api/schema/download/NoSuchType")).andExpect(status().isNotFound());
        mockMvc.perform(get("/home")).andExpect(model().attribute("mapXsdAllNames", hasKey("Cheque")))
                .andExpect(model().attribute("mapXsdAllNames", not(hasKey("NoSuchType"))));
    }

    @Test
    void licenceRequestCreatedOnceAndFlagFollowsReplies() throws Exception {
        requestLicenseJob.runLicenseRequest();
        requestLicenseJob.runLicenseRequest();
        assertEquals(1, clientDocumentService.countByStateIn(Arrays.asList(1000, 1008, 1001)));

        String future = LocalDate.now().plusYears(1).toString();
        licenseSupervision.loadLicense(reply("030000999999", future));
        assertFalse(licenseSupervision.isLicensed());
        licenseSupervision.loadLicense(reply(MakeStandIn.FSRAR_ID, future));
        assertTrue(licenseSupervision.isLicensed());
        licenseSupervision.loadLicense(reply(MakeStandIn.FSRAR_ID, LocalDate.now().minusDays(1).toString()));
        assertFalse(licenseSupervision.isLicensed());
        licenseSupervision.loadLicense(reply(MakeStandIn.FSRAR_ID, null));
        assertFalse(licenseSupervision.isLicensed());
    }

    static ByteArrayInputStream reply(String fsrarId, String dateTo) {
        String xml = "<ns:Documents xmlns:ns=\"http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01\" xmlns:rc=\"http://fsrar.ru/WEGAIS/ReplyClient_v2\""
                + " xmlns:oref=\"http://fsrar.ru/WEGAIS/ClientRef_v2\"><ns:Document><ns:ReplyClient_v2><rc:Clients><rc:Client>"
                + "<oref:OrgInfoV2><oref:UL><oref:ClientRegId>" + fsrarId + "</oref:ClientRegId></oref:UL></oref:OrgInfoV2>"
                + (dateTo == null ? "" : "<rc:License><rc:DateTo>" + dateTo + "</rc:DateTo></rc:License>")
                + "</rc:Client></rc:Clients></ns:ReplyClient_v2></ns:Document></ns:Documents>";
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
