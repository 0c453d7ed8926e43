package ru.branora.transport.backbone.http.controller.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

import ru.branora.stub.token.MakeStandIn;
import ru.branora.transport.ContextTest;
import ru.branora.transport.persist.domain.document.ClientDocumentEnvelope;
import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.persist.service.CounterService;
import ru.branora.transport.persist.service.FilterService;
import ru.branora.transport.validate.bloom.FilterBroker;
import ru.branora.transport.validate.bloom.FilterDocBroker;

/**
 * Фильтры исходящих документов: накладная снимает свои марки с остатков, подтвержденная отмена возвращает их;
 * ошибки фильтра не прерывают документ, а учитываются счетчиком, который показывает /home.
 */
class FilterDocBrokerTest extends ContextTest {

    private static final String SHIPPED = StringUtils.rightPad("0104601234567890215shipped", 150, 'y');
    private static final String REG_ID = "TTN-0000000001";

    @Autowired
    FilterBroker filterBroker;
    @Autowired
    FilterDocBroker filterDocBroker;
    @Autowired
    FilterService filterService;
    @Autowired
    CounterService counterService;
    @Autowired
    ClientDocumentService clientDocumentService;

    @BeforeAll
    static void stock() throws Exception {
        Files.write(regulator.data().resolve("marks.txt"), Collections.singletonList(SHIPPED),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @BeforeEach
    void updateFilter() throws Exception {
        mockMvc.perform(get("/api/update/settings")).andExpect(status().isOk());
    }

    private String postAndWait(String type, String body) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ns:Documents xmlns:ns=\"http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01\""
                + " xmlns:wb=\"http://fsrar.ru/WEGAIS/TTNSingle_v4\" xmlns:ce=\"http://fsrar.ru/WEGAIS/CommonV3\">"
                + "<ns:Owner><ns:FSRAR_ID>" + MakeStandIn.FSRAR_ID + "</ns:FSRAR_ID></ns:Owner>"
                + "<ns:Document><ns:" + type + ">" + body + "</ns:" + type + "></ns:Document></ns:Documents>";
        String answer = mockMvc.perform(multipart("/opt/in/" + type)
                        .file(new MockMultipartFile("xml_file", "doc.xml", "text/xml", xml.getBytes(StandardCharsets.UTF_8))))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        Matcher url = Pattern.compile("<url>([^<]+)</url>").matcher(answer);
        assertTrue(url.find(), answer);
        for (int i = 0; i < 100; i++) {
            ClientDocumentEnvelope envelope = clientDocumentService.findByUuid(url.group(1));
            if (envelope == null || envelope.getState() != 18) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(0, clientDocumentService.findByUuid(url.group(1)).getState());
        return url.group(1);
    }

    private static File ticket(String result) throws Exception {
        Path file = Files.createTempFile(home, "ticket", ".xml");
        Files.write(file, ("<Documents><Document><Ticket><RegID>" + REG_ID + "</RegID><OperationResult><OperationResult>"
                + result + "</OperationResult></OperationResult></Ticket></Document></Documents>").getBytes(StandardCharsets.UTF_8));
        return file.toFile();
    }

    @Test
    void waybillMarksLeaveStockUntilRepealIsAccepted() throws Exception {
        assertTrue(filterBroker.contains(SHIPPED));
        String waybill = postAndWait("WayBill_v4", "<wb:Content><wb:Position><ce:amc>" + SHIPPED + "</ce:amc></wb:Position></wb:Content>");
        assertFalse(filterBroker.contains(SHIPPED));

        filterDocBroker.register(ticket("Accepted"), waybill, "Ticket");
        assertEquals(REG_ID, filterService.findByFiltersDocUuid(waybill).getFiltersDoc().getRegId());
        assertFalse(filterBroker.contains(SHIPPED));

        String repeal = postAndWait("RequestRepealWB", "<RegID>" + REG_ID + "</RegID>");
        assertEquals(512, filterService.findByFiltersDocUuid(waybill).getState());
        filterDocBroker.register(ticket("Accepted"), repeal, "Ticket");
        assertTrue(filterBroker.contains(SHIPPED));
        assertNull(filterService.findByFiltersDocUuid(waybill));
        assertNull(filterService.findByFiltersDocUuid(repeal));
    }

    @Test
    void filterErrorIsCountedAndShownOnHome() throws Exception {
        long before = counterService.getCount("FILTER_INCONSISTENT_DOCUMENTS_COUNTER");
        filterDocBroker.updateFilter(home.resolve("no-such.xml").toFile(), "no-such", "WayBill_v4");
        assertEquals(before + 1, counterService.getCount("FILTER_INCONSISTENT_DOCUMENTS_COUNTER"));
        mockMvc.perform(get("/home")).andExpect(status().isOk()).andExpect(model().attribute("needFilterUpdate", true));
    }
}
