package ru.branora.transport.util;

import org.apache.commons.codec.binary.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * XML-ответы программному обеспечению магазина. Корень ответа — {@code <A>}, последний элемент — {@code <ver>2</ver>}.
 */
public final class XmlUtils {

    private static final String ROOT = "A";
    private static final String VERSION = "2";
    private static final String NS_DOCUMENTS = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01";
    private static final String NS_TICKET = "http://fsrar.ru/WEGAIS/Ticket";

    private XmlUtils() {
    }

    /**
     * Новый идентификатор: UUID в нижнем регистре.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString().toLowerCase();
    }

    /**
     * Текстовое (hex) представление подписи.
     */
    public static String encodeSignature(byte[] signature) {
        return Hex.encodeHexString(signature, false);
    }

    /**
     * {@code <A><ver>2</ver></A>}
     */
    public static String createEmptyAnswer() {
        return unchecked(() -> answer(newAnswer(), false));
    }

    /**
     * {@code <A><name>value</name><ver>2</ver></A>}
     */
    public static String createValueAnswer(String name, String value) {
        return unchecked(() -> {
            Document doc = newAnswer();
            addText(doc.getDocumentElement(), name, value);
            return answer(doc, false);
        });
    }

    /**
     * {@code <A><error>msg</error><ver>2</ver></A>}
     */
    public static String createErrorAnswer(String msg) {
        return createValueAnswer("error", msg == null ? "" : msg);
    }

    /**
     * Квитанция: {@code <A><url>url</url><sign>sign</sign><ver>2</ver></A>}.
     *
     * @param indent перевод строк между элементами
     */
    public static String createTicketAnswer(String sign, String url, boolean indent)
            throws ParserConfigurationException, TransformerException {
        Document doc = newAnswer();
        addText(doc.getDocumentElement(), "url", url);
        addText(doc.getDocumentElement(), "sign", sign);
        return answer(doc, indent);
    }

    /**
     * Список ссылок: {@code <A><url replyId="..">url</url>...<ver>2</ver></A>}, атрибуты — из внутренней карты.
     *
     * @param indent перевод строк между элементами
     */
    public static String buildUrlListXml(Map<String, Map<String, String>> urls, boolean indent)
            throws ParserConfigurationException, TransformerException {
        Document doc = newAnswer();
        for (Map.Entry<String, Map<String, String>> entry : urls.entrySet()) {
            Element url = addText(doc.getDocumentElement(), "url", entry.getKey());
            entry.getValue().forEach(url::setAttribute);
        }
        return answer(doc, indent);
    }

    /**
     * Ответ на QueryFilter: {@code <A><RegId>..</RegId><result>..</result><bc>..</bc>...<ver>2</ver></A>},
     * bc — штрихкоды, не прошедшие проверку фильтром.
     */
    public static String buildFilterResponse(String regId, String result, List<String> barcodes)
            throws ParserConfigurationException, TransformerException {
        Document doc = newAnswer();
        addText(doc.getDocumentElement(), "RegId", regId);
        addText(doc.getDocumentElement(), "result", result);
        for (String barcode : barcodes) {
            addText(doc.getDocumentElement(), "bc", barcode);
        }
        return answer(doc, false);
    }

    /**
     * Тикет об отказе в приёме документа uuid типа docType (Ticket/Result/Conclusion = Rejected, Comments = msg).
     */
    public static String buildErrorTicket(String uuid, String docType, String msg) {
        return unchecked(() -> {
            Document doc = newDocument();
            Element documents = doc.createElementNS(NS_DOCUMENTS, "ns:Documents");
            documents.setAttribute("Version", "1.0");
            documents.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:tc", NS_TICKET);
            doc.appendChild(documents);
            Element ticket = (Element) documents
                    .appendChild(doc.createElementNS(NS_DOCUMENTS, "ns:Document"))
                    .appendChild(doc.createElementNS(NS_DOCUMENTS, "ns:Ticket"));
            String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
            addText(ticket, NS_TICKET, "tc:TicketDate", now);
            addText(ticket, NS_TICKET, "tc:TransportId", uuid);
            addText(ticket, NS_TICKET, "tc:DocType", docType);
            Element result = addText(ticket, NS_TICKET, "tc:Result", null);
            addText(result, NS_TICKET, "tc:Conclusion", "Rejected");
            addText(result, NS_TICKET, "tc:ConclusionDate", now);
            addText(result, NS_TICKET, "tc:Comments", msg == null ? "" : msg);
            return toString(doc, true);
        });
    }

    private interface XmlBuilder {
        String build() throws ParserConfigurationException, TransformerException;
    }

    private static String unchecked(XmlBuilder builder) {
        try {
            return builder.build();
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IllegalStateException("Ошибка формирования XML", e);
        }
    }

    private static Document newDocument() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        doc.setXmlStandalone(true);
        return doc;
    }

    private static Document newAnswer() throws ParserConfigurationException {
        Document doc = newDocument();
        doc.appendChild(doc.createElement(ROOT));
        return doc;
    }

    private static Element addText(Element parent, String name, String text) {
        return addText(parent, null, name, text);
    }

    private static Element addText(Element parent, String ns, String name, String text) {
        Document doc = parent.getOwnerDocument();
        Element element = ns == null ? doc.createElement(name) : doc.createElementNS(ns, name);
        if (text != null) {
            element.setTextContent(text);
        }
        return (Element) parent.appendChild(element);
    }

    private static String answer(Document doc, boolean indent) throws TransformerException {
        addText(doc.getDocumentElement(), "ver", VERSION);
        return toString(doc, indent);
    }

    private static String toString(Document doc, boolean indent) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }
}
