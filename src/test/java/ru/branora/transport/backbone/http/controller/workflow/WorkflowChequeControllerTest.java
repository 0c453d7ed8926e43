package ru.branora.transport.backbone.http.controller.workflow;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultMatcher;

import ru.branora.stub.token.MakeStandIn;
import ru.branora.transport.ContextTest;
import ru.branora.transport.persist.domain.document.TicketEnvelope;
import ru.branora.transport.persist.service.TicketService;
import ru.branora.transport.util.CashboxLocker;
import ru.branora.transport.validate.BufferController;
import ru.branora.transport.validate.bloom.FilterBroker;
import ru.branora.transport.validate.bloom.FilterMode;

/**
 * Розничные чеки через POST/GET /xml, настройки и состояние фильтра марок.
 * Остатки организации у заменителя регулятора - marks.txt в его каталоге данных.
 */
class WorkflowChequeControllerTest extends ContextTest {

    private static final String PDF417 = "22" + StringUtils.repeat('A', 21) + "1111" + "0123456789" + StringUtils.repeat('B', 31);
    private static final String SOLD = dataMatrix("sold");
    private static final String RETURNED = dataMatrix("returned");
    private static final String FOR_QUERY = dataMatrix("query");
    private static final String ABSENT = dataMatrix("absent");

    @Autowired
    TicketService ticketService;
    @Autowired
    CashboxLocker cashboxLocker;
    @Autowired
    FilterBroker filterBroker;

    private static String dataMatrix(String tag) {
        return StringUtils.rightPad("0104601234567890215" + tag, 150, 'x');
    }

    @BeforeAll
    static void stock() throws Exception {
        Files.write(regulator.data().resolve("marks.txt"), Arrays.asList(PDF417, SOLD, RETURNED, FOR_QUERY),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @BeforeEach
    void updateFilter() throws Exception {
        mockMvc.perform(get("/api/update/settings")).andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value(FilterMode.ACTIVE.name()))
                .andExpect(jsonPath("$.description").value(FilterMode.ACTIVE.getDescription()));
    }

    private static String cheque(String kassa, String price, String... barcodes) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Cheque inn=\"7700000000\" kpp=\"770001001\""
                + " address=\"Москва\" name=\"Магазин\" kassa=\"" + kassa + "\" shift=\"1\" number=\"7\" datetime=\"1012261830\">\n");
        for (String barcode : barcodes) {
            xml.append(barcode.length() == 150 ? "<Mark" : "<Bottle").append(" barcode=\"").append(barcode)
                    .append("\" ean=\"4601234567890\" price=\"").append(price).append("\" volume=\"0.5000\"/>\n");
        }
        return xml.append("</Cheque>\n").toString();
    }

    private String post(String type, String xml, ResultMatcher expected) throws Exception {
        return mockMvc.perform(multipart("/xml")
                        .file(new MockMultipartFile("xml_file", "cheque.xml", "text/xml", xml.getBytes(StandardCharsets.UTF_8)))
                        .param("type", type))
                .andExpect(expected).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void validChequeIsSignedAndStored() throws Exception {
        String answer = post("Cheque", cheque("K1", "100.00", PDF417, SOLD), status().isOk());
        assertTrue(answer.contains("<sign>"), answer);
        Matcher url = Pattern.compile("<url>[^<]*\\?id=([^&]+)&amp;dt=1012261830&amp;cn=" + MakeStandIn.FSRAR_ID + "</url>").matcher(answer);
        assertTrue(url.find(), answer);
        TicketEnvelope ticket = ticketService.getTicket(url.group(1));
        assertEquals(0, ticket.getState());
        assertNotNull(BufferController.getMinDate());
        assertFalse(filterBroker.contains(SOLD));
        assertFalse(cashboxLocker.isLocked("K1"));

        String again = post("Cheque", cheque("K1", "100.00", SOLD), status().isInternalServerError());
        assertTrue(again.contains("уже проданы"), again);
        assertFalse(cashboxLocker.isLocked("K1"));
    }

    @Test
    void returnPutsMarksBack() throws Exception {
        post("Cheque", cheque("K2", "100.00", RETURNED), status().isOk());
        assertFalse(filterBroker.contains(RETURNED));
        post("Cheque", cheque("K2", "-100.00", RETURNED), status().isOk());
        assertTrue(filterBroker.contains(RETURNED));
        assertFalse(cashboxLocker.isLocked("K2"));
    }

    @Test
    void markNotOnStockIsRefused() throws Exception {
        String answer = post("Cheque", cheque("K3", "100.00", ABSENT), status().isInternalServerError());
        assertTrue(answer.contains("<error>") && answer.contains(ABSENT), answer);
        assertFalse(cashboxLocker.isLocked("K3"));
    }

    @Test
    void malformedAndUnknownCheques() throws Exception {
        String malformed = post("Cheque", "<Cheque kassa=", status().isInternalServerError());
        assertTrue(malformed.contains("<error>"), malformed);
        String unknown = post("Receipt", cheque("K4", "100.00", SOLD), status().isInternalServerError());
        assertTrue(unknown.contains("Неизвестный тип чека"), unknown);
    }

    @Test
    void badMarkChequeIsKeptAsIncident() throws Exception {
        String answer = post("Cheque", cheque("K5", "100.00", "BADBAR"), status().isInternalServerError());
        assertTrue(answer.contains("for type 'BK'"), answer);
        assertTrue(ticketService.getDocumentIdAndType(Collections.singletonList(30)).stream()
                .map(t -> new String(ticketService.getTicket(t.getId()).getContent(), StandardCharsets.UTF_8))
                .anyMatch(xml -> xml.contains("<ChequeIncident") && xml.contains("BADBAR")));
        assertFalse(cashboxLocker.isLocked("K5"));
    }

    @Test
    void lockedCashboxIsForbidden() throws Exception {
        assertTrue(cashboxLocker.tryLock("K6"));
        try {
            String answer = post("Cheque", cheque("K6", "100.00", PDF417), status().isForbidden());
            assertTrue(answer.contains("Подпись предыдущего чека не завершена"), answer);
            assertTrue(cashboxLocker.isLocked("K6"));
        } finally {
            cashboxLocker.unlock("K6");
        }
    }

    @Test
    void oldestChequeDate() throws Exception {
        Date saved = BufferController.getMinDate();
        try {
            BufferController.setBufferDate(new Date(1234567890L));
            mockMvc.perform(get("/xml")).andExpect(status().isOk())
                    .andExpect(content().string(containsString("<timestamp>1234567890</timestamp>")));
            BufferController.setBufferDate(null);
            String empty = mockMvc.perform(get("/xml")).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            assertFalse(empty.contains("timestamp"), empty);
        } finally {
            BufferController.setBufferDate(saved);
        }
    }

    @Test
    void queryFilterNamesMarksNotOnStock() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ns:Documents xmlns:ns=\"http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01\""
                + " xmlns:qf=\"http://fsrar.ru/WEGAIS/QueryFilter\"><ns:Owner><ns:FSRAR_ID>" + MakeStandIn.FSRAR_ID
                + "</ns:FSRAR_ID></ns:Owner><ns:Document><ns:QueryFilter><qf:bc>" + FOR_QUERY + "</qf:bc><qf:bc>" + ABSENT
                + "</qf:bc></ns:QueryFilter></ns:Document></ns:Documents>";
        String answer = mockMvc.perform(multipart("/opt/in/QueryFilter")
                        .file(new MockMultipartFile("xml_file", "query.xml", "text/xml", xml.getBytes(StandardCharsets.UTF_8))))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertTrue(answer.contains("<bc>" + ABSENT + "</bc>"), answer);
        assertFalse(answer.contains(FOR_QUERY), answer);
    }

    @Test
    void homeShowsFilterStatus() throws Exception {
        mockMvc.perform(get("/home")).andExpect(status().isOk())
                .andExpect(model().attribute("checkFilter", true))
                .andExpect(model().attribute("isFilterEnabled", true))
                .andExpect(model().attribute("isFilterOk", true));
    }
}
