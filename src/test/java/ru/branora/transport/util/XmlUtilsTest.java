package ru.branora.transport.util;

import org.dom4j.Document;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XmlUtilsTest {

    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    @Test
    void answers() throws Exception {
        assertEquals(HEAD + "<A><url>http://s/?id=1&amp;dt=2</url><sign>0AFF</sign><ver>2</ver></A>",
                XmlUtils.createTicketAnswer(XmlUtils.encodeSignature(new byte[]{10, -1}), "http://s/?id=1&dt=2", false));
        assertEquals(HEAD + "<A><error/><ver>2</ver></A>", XmlUtils.createErrorAnswer(null));
        assertEquals(HEAD + "<A><timestamp>5</timestamp><ver>2</ver></A>", XmlUtils.createValueAnswer("timestamp", "5"));
        assertEquals(HEAD + "<A><ver>2</ver></A>", XmlUtils.createEmptyAnswer());
        assertTrue(XmlUtils.generateUuid().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
    }

    @Test
    void urlListKeepsOrderAndAttributes() throws Exception {
        Map<String, Map<String, String>> urls = new LinkedHashMap<>();
        urls.put("http://h:8080/opt/out/Ticket/2", Map.of("replyId", "r2", "fileId", "f2"));
        urls.put("http://h:8080/opt/out/Ticket/1", Map.of());
        Document doc = parse(XmlUtils.buildUrlListXml(urls, true));
        assertEquals("http://h:8080/opt/out/Ticket/2", doc.valueOf("/A/url[1]"));
        assertEquals("r2", doc.valueOf("/A/url[1]/@replyId"));
        assertEquals("f2", doc.valueOf("/A/url[1]/@fileId"));
        assertEquals("http://h:8080/opt/out/Ticket/1", doc.valueOf("/A/url[2]"));
        assertEquals("2", doc.valueOf("/A/ver"));
    }

    @Test
    void errorTicketRejectsDocument() throws Exception {
        Document doc = parse(XmlUtils.buildErrorTicket("u-1", "WayBill_v4", "cvc-elt.1: bad"));
        assertEquals("u-1", doc.valueOf("//*[local-name()='Ticket']/*[local-name()='TransportId']"));
        assertEquals("http://fsrar.ru/WEGAIS/Ticket", doc.valueOf("namespace-uri(//*[local-name()='DocType'])"));
        assertEquals("WayBill_v4", doc.valueOf("//*[local-name()='DocType']"));
        assertEquals("Rejected", doc.valueOf("//*[local-name()='Conclusion']"));
        assertEquals("cvc-elt.1: bad", doc.valueOf("//*[local-name()='Comments']"));
    }

    @Test
    void filterResponseListsBarcodes() throws Exception {
        Document doc = parse(XmlUtils.buildFilterResponse("0100000001", "Штрихкод не найден", java.util.List.of("b1", "b2")));
        assertEquals("0100000001", doc.valueOf("/A/RegId"));
        assertEquals("Штрихкод не найден", doc.valueOf("/A/result"));
        assertEquals("b2", doc.valueOf("/A/bc[2]"));
    }

    private static Document parse(String xml) throws Exception {
        return ByteEncoder.parseDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
