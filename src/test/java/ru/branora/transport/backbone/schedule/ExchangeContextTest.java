package ru.branora.transport.backbone.schedule;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;

import ru.branora.stub.token.MakeStandIn;
import ru.branora.transport.ContextTest;
import ru.branora.transport.backbone.config.PropertiesLoader;
import ru.branora.transport.backbone.http.controller.workflow.WorkflowServerDocController;
import ru.branora.transport.config.AppConfig;
import ru.branora.transport.persist.domain.document.ServerDocumentEnvelope;
import ru.branora.transport.persist.domain.document.TicketEnvelope;
import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.persist.service.ServerDocumentService;
import ru.branora.transport.persist.service.TicketService;
import ru.branora.transport.validate.Documents;
import ru.branora.transport.validate.license.LicenseSupervision;
import ru.branora.transport.ws.sender.service.WebServiceSender;
import ru.fsrar.services.dataexchange._2014._03.IUploadService;

/**
 * Обмен документами с заменителем сервера регулятора: отправка (Publisher), получение (Receiver), выдача в /opt/out
 */
class ExchangeContextTest extends ContextTest {

    @Autowired
    Publisher publisher;
    @Autowired
    Receiver receiver;
    @Autowired
    WebServiceSender webServiceSender;
    @Autowired
    ClientDocumentService clientDocumentService;
    @Autowired
    ServerDocumentService serverDocumentService;
    @Autowired
    TicketService ticketService;
    @Autowired
    LicenseSupervision licenseSupervision;
    @Autowired
    RequestLicenseJob requestLicenseJob;
    @Autowired
    Documents documents;
    @Autowired
    AppConfig appConfig;
    @Autowired
    WorkflowServerDocController serverDocController;

    private static String waybill(String identity) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ns:Documents xmlns:ns=\"http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01\""
                + " xmlns:wb=\"http://fsrar.ru/WEGAIS/TTNSingle_v4\"><ns:Owner><ns:FSRAR_ID>" + MakeStandIn.FSRAR_ID
                + "</ns:FSRAR_ID></ns:Owner><ns:Document><ns:WayBill_v4><wb:Identity>" + identity
                + "</wb:Identity></ns:WayBill_v4></ns:Document></ns:Documents>\n";
    }

    /** Документ принят в /opt/in и прошёл проверку (состояние 0) */
    private String queued(String identity) throws Exception {
        String answer = mockMvc.perform(multipart("/opt/in/WayBill_v4").file(new MockMultipartFile("xml_file", "doc.xml", "text/xml",
                waybill(identity).getBytes(StandardCharsets.UTF_8)))).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
        Matcher url = Pattern.compile("<url>([^<]+)</url>").matcher(answer);
        assertTrue(url.find(), answer);
        for (int i = 0; i < 100 && clientDocumentService.findByUuid(url.group(1)).getState() == 18; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, clientDocumentService.findByUuid(url.group(1)).getState());
        return url.group(1);
    }

    private String ticket(String uuid) throws Exception {
        return mockMvc.perform(get("/opt/out/Ticket/" + uuid + "/doc")).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
    }

    /** Publisher с включённой отправкой по REST для типов */
    private void sendOverRest(String types) throws Exception {
        Properties properties = PropertiesLoader.load();
        Properties rest = new Properties();
        rest.putAll(properties);
        rest.setProperty("documents.rest.enable", "true");
        rest.setProperty("documents.doctypes.rest", types);
        documents.applyProperties(rest);
        try {
            publisher.sendAllDocuments();
        } finally {
            documents.applyProperties(properties);
        }
    }

    @Test
    void wholesaleDocumentIsSentAndItsTicketDownloadedInChunks() throws Exception {
        String uuid = queued("exchange-1");
        publisher.sendAllDocuments();
        assertNull(clientDocumentService.findByUuid(uuid)); // отправлен (1) и удалён

        // файл больше допустимого не скачивается, и получение на нём не зацикливается
        long maxFileSize = webServiceSender.getMaxFileSize();
        webServiceSender.setMaxFileSize(10);
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(60), receiver::downloadDocuments);
        } finally {
            webServiceSender.setMaxFileSize(maxFileSize);
        }
        assertNull(serverDocumentService.findByReplyIdAndDocType(uuid, "Ticket"));

        int chunk = webServiceSender.getChunkSize();
        webServiceSender.setChunkSize(100); // квитанция больше одной части
        try {
            receiver.downloadDocuments();
        } finally {
            webServiceSender.setChunkSize(chunk);
        }
        ServerDocumentEnvelope ticket = serverDocumentService.findByReplyIdAndDocType(uuid, "Ticket");
        assertNotNull(ticket);
        assertTrue(appConfig.getDataFile(ticket.getFileId()).length() > 100);
        String xml = ticket(uuid);
        assertTrue(xml.contains("<tc:Conclusion>Accepted</tc:Conclusion>") && xml.contains("<tc:DocType>WayBill_v4</tc:DocType>"), xml);

        mockMvc.perform(get("/opt/out").param("replyId", uuid)).andExpect(content().string(containsString("replyId=\"" + uuid + "\"")));
        mockMvc.perform(get("/opt/out/total")).andExpect(status().isOk());
        for (String list : new String[]{"/opt/out", "/opt/out/orderByReplyId", "/opt/out/orderByDocType", "/opt/out/type/Ticket"}) {
            mockMvc.perform(get(list)).andExpect(status().isOk()).andExpect(content().string(containsString(uuid)));
        }
        mockMvc.perform(get("/opt/out/" + ticket.getId())).andExpect(content().string(containsString(uuid)));
        mockMvc.perform(delete("/opt/out/Ticket/" + ticket.getId())).andExpect(status().isOk());
        assertNull(serverDocumentService.findByReplyIdAndDocType(uuid, "Ticket"));
        // /info/srvtime - время сервера регулятора из заголовка Date
        mockMvc.perform(get("/info/srvtime")).andExpect(content().string(matchesPattern("\\d+")));
        mockMvc.perform(get("/api/info/srvtime")).andExpect(content().string(matchesPattern("\\d+")));
    }

    @Test
    void brokenSignatureGetsRejectingTicket() throws Exception {
        String uuid = queued("exchange-2");
        Path envelope = appConfig.getClientDocumentFile(uuid + ".env").toPath();
        String signed = new String(Files.readAllBytes(envelope), StandardCharsets.ISO_8859_1);
        Files.write(envelope, signed.replace("exchange-2", "exchange-X").getBytes(StandardCharsets.ISO_8859_1));

        publisher.sendAllDocuments();
        receiver.downloadDocuments();
        String xml = ticket(uuid);
        assertTrue(xml.contains("<tc:Conclusion>Rejected</tc:Conclusion>") && xml.contains("подпис"), xml);
    }

    @Test
    void interruptedUploadIsResumed() throws Exception {
        String uuid = queued("exchange-3");
        byte[] envelope = Files.readAllBytes(appConfig.getClientDocumentFile(uuid + ".env").toPath());
        webServiceSender.setAddress(documents.getAddress("WayBill_v4"));
        IUploadService port = webServiceSender.getService();
        port.registerFile(uuid, "WayBill_v4", envelope.length);
        port.appendChunk(uuid, Arrays.copyOf(envelope, 100)); // обрыв после первой части

        publisher.sendAllDocuments();
        assertNull(clientDocumentService.findByUuid(uuid));
        receiver.downloadDocuments();
        assertTrue(ticket(uuid).contains("Accepted"));
    }

    @Test
    void failuresLeaveTheirStates() throws Exception {
        String down = queued("exchange-4");
        Path flag = regulator.data().resolve("exchange.down");
        Files.createFile(flag);
        try {
            publisher.sendAllDocuments();
        } finally {
            Files.delete(flag);
        }
        // сервер недоступен: первый документ - 8 (1008 для запроса лицензии), остальные не тронуты, всё в очереди до следующего раза
        assertTrue(Arrays.asList(0, 8).contains(clientDocumentService.findByUuid(down).getState()));
        assertTrue(clientDocumentService.countByStateIn(Arrays.asList(8, 1008)) > 0);

        String unsigned = queued("exchange-5");
        Files.delete(appConfig.getClientDocumentFile(unsigned + ".env").toPath());
        publisher.sendAllDocuments();
        assertEquals(10, clientDocumentService.findByUuid(unsigned).getState()); // отказ без повторов
        assertNull(clientDocumentService.findByUuid(down)); // следующий запуск отправил
    }

    @Test
    void incomingWaybillIsServedAndItsReadProofSent() throws Exception {
        Path incoming = Files.createDirectories(regulator.data().resolve("incoming"));
        Files.write(incoming.resolve("wb.xml"), waybill("from-supplier").getBytes(StandardCharsets.UTF_8));
        ReflectionTestUtils.setField(serverDocController, "refreshServerDocEnable", true);
        try {
            mockMvc.perform(get("/opt/out").param("refresh", "true")).andExpect(status().isOk());
        } finally {
            ReflectionTestUtils.setField(serverDocController, "refreshServerDocEnable", false);
        }

        ServerDocumentEnvelope waybill = serverDocumentService.findAllByDocTypeAndStateIn("WayBill_v4", new Integer[]{}).stream()
                .filter(d -> d.getReplyId().isEmpty()).findFirst().orElseThrow(AssertionError::new);
        mockMvc.perform(get("/opt/out/WayBill_v4/" + waybill.getId())).andExpect(status().isOk())
                .andExpect(content().string(containsString("from-supplier")));
        assertEquals(1, clientDocumentService.countByStateIn(Arrays.asList(40)));
        publisher.sendAllDocuments();
        assertEquals(0, clientDocumentService.countByStateIn(Arrays.asList(40, 48)));
    }

    @Test
    void chequeIsSentAndClearedByItsReply() throws Exception {
        String cheque = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Cheque inn=\"7700000000\" kpp=\"770001001\" address=\"Москва\""
                + " name=\"Магазин\" kassa=\"EX1\" shift=\"1\" number=\"1\" datetime=\"1012261830\">\n</Cheque>\n";
        String answer = mockMvc.perform(multipart("/xml").file(new MockMultipartFile("xml_file", "cheque.xml", "text/xml",
                cheque.getBytes(StandardCharsets.UTF_8)))).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
        Matcher id = Pattern.compile("\\?id=([^&]+)&").matcher(answer);
        assertTrue(id.find(), answer);
        publisher.sendAllDocuments();
        assertEquals(1, ticketService.getTicket(id.group(1)).getState());
        receiver.downloadDocuments();
        assertNull(ticketService.getTicket(id.group(1)));
    }

    @Test
    void wholesaleDocumentOverRest() throws Exception {
        String uuid = queued("exchange-rest");
        sendOverRest("WayBill_v4");
        assertNull(clientDocumentService.findByUuid(uuid));
        receiver.downloadRestDocuments();
        assertTrue(ticket(uuid).contains("Accepted"));
    }

    @Test
    void chequeRefusedOverRestIsKeptRefused() throws Exception {
        TicketEnvelope ticket = new TicketEnvelope();
        ticket.setUuid(UUID.randomUUID().toString());
        ticket.setTicketType("Cheque");
        ticket.setContent("<Cheque/>".getBytes(StandardCharsets.UTF_8));
        ticket.setSignature(Base64.getEncoder().encodeToString(new byte[64]));
        ticket.setCertificate(Base64.getEncoder().encodeToString(new byte[16]));
        ticket.setDocDate("2026-12-10");
        ticket.setCreateTimestamp(new Date());
        ticket = ticketService.insert(ticket);
        sendOverRest("Cheque");
        // 422: подпись не прошла проверку - тикет остаётся отклонённым (12) и повторно не отправляется
        assertEquals(12, ticketService.getTicket(ticket.getUuid()).getState());
        ticketService.deleteByUuid(ticket.getUuid());
    }

    @Test
    void licenceRequestIsAnsweredWithNoLicence() throws Exception {
        requestLicenseJob.runLicenseRequest();
        publisher.sendAllDocuments();
        assertTrue(licenseSupervision.hasPendingRequests());
        receiver.downloadDocuments();
        assertFalse(licenseSupervision.hasPendingRequests());
        assertEquals(1, serverDocumentService.countAllByStateIn(new Integer[]{1002}));
        assertFalse(licenseSupervision.isLicensed());
        mockMvc.perform(get("/api/info/list")).andExpect(jsonPath("$.license").value(false));
    }
}
