package ru.branora.transport.validate.retail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.branora.transport.backbone.service.TokenService;
import ru.branora.transport.util.ByteEncoder;
import ru.branora.transport.util.HttpClient2;
import ru.branora.transport.validate.SchemasService;
import ru.branora.transport.validate.bloom.ProxySettings;

/**
 * Обработчик розничного чека формата Cheque: разбор с проверкой XSD-схемой "Cheque",
 * формирование чека-инцидента (ChequeIncident) для чека с некорректной маркой и онлайн-проверка марок.
 * <p>
 * Онлайн-проверка: multipart POST (часть file) на processing.barcodes.address документа
 * {@code <CheckBarcodes id="transportId" fsrarid="..." operation="sale|return"><bc>марка</bc>...</CheckBarcodes>};
 * ответ {@code <CheckResult status="OK|ERROR">сообщение</CheckResult>}.
 */
@Slf4j
public class ChequeHandler {
    static final String SCHEMA = "Cheque";
    private static final String DATE_FORMAT = "ddMMyyHHmm";

    private final SchemasService schemasService;
    private final TokenService tokenService;
    private final String barcodesAddress;
    private final int connectTimeout;
    private final int readTimeout;
    private final ProxySettings proxySettings;

    public ChequeHandler(SchemasService schemasService, TokenService tokenService, String barcodesAddress,
                         int connectTimeout, int readTimeout, ProxySettings proxySettings) {
        this.schemasService = schemasService;
        this.tokenService = tokenService;
        this.barcodesAddress = barcodesAddress;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.proxySettings = proxySettings;
    }

    /**
     * Разбор и проверка чека схемой; сообщение об ошибке проверки сохраняется в исключении.
     */
    public ChequeAdapter parse(byte[] data) throws Exception {
        Schema schema = schemasService.getValidationSchema(SCHEMA);
        if (schema == null) {
            throw new IllegalStateException("Отсутствует XSD-схема " + SCHEMA);
        }
        Document document = ByteEncoder.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        Validator validator = schema.newValidator();
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        validator.validate(new StreamSource(new ByteArrayInputStream(data)));

        Element root = document.getDocumentElement();
        ChequeAdapter cheque = new ChequeAdapter();
        cheque.setType(ChequeAdapter.Type.of(root.getLocalName()));
        cheque.setCashbox(StringUtils.trimToNull(root.getAttribute("kassa")));
        cheque.setShift(toInteger(root.getAttribute("shift")));
        cheque.setNumber(toInteger(root.getAttribute("number")));
        cheque.setDate(root.getAttribute("datetime"));
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setLenient(false);
        cheque.setTimestamp(format.parse(cheque.getDate()));
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element item = (Element) node;
                cheque.getBottles().add(new ChequeAdapter.Bottle(item.getAttribute("barcode"),
                        StringUtils.trimToNull(item.getAttribute("ean")), new BigDecimal(item.getAttribute("price")),
                        item.hasAttribute("volume") ? new BigDecimal(item.getAttribute("volume")) : null));
            }
        }
        return cheque;
    }

    /**
     * Чек-инцидент: тот же чек с корневым элементом ChequeIncident (марки не проверяются шаблоном BK).
     */
    public String createBadbarCheque(byte[] data) throws Exception {
        Document document = ByteEncoder.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        Element root = document.getDocumentElement();
        if (!ChequeAdapter.Type.CHEQUE.getName().equals(root.getLocalName())) {
            throw new IllegalArgumentException("Ожидается чек Cheque: " + root.getLocalName());
        }
        document.renameNode(root, null, ChequeAdapter.Type.CHEQUE_INCIDENT.getName());
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter xml = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(xml));
        return xml.toString();
    }

    /**
     * Онлайн-проверка марок чека. Недоступность сервиса или непонятный ответ - internalError.
     */
    public ChequeResult checkBarcodes(ChequeAdapter cheque, String transportId) {
        StringBuilder query = new StringBuilder("<CheckBarcodes id=\"").append(transportId)
                .append("\" fsrarid=\"").append(StringEscapeUtils.escapeXml10(tokenService.getFsrarId()))
                .append("\" operation=\"").append(cheque.isReturn() ? "return" : "sale").append("\">");
        cheque.getBottles().forEach(bottle ->
                query.append("<bc>").append(StringEscapeUtils.escapeXml10(bottle.getBarcode())).append("</bc>"));
        query.append("</CheckBarcodes>");
        String reply;
        try {
            reply = HttpClient2.postFile(barcodesAddress, "file", query.toString(), connectTimeout, readTimeout, proxySettings);
        } catch (Exception e) {
            log.warn("Сервис проверки марок недоступен", e);
            return ChequeResult.internalError("Сервис проверки марок недоступен: " + e.getMessage());
        }
        try {
            Element result = ByteEncoder.newDocumentBuilder().parse(new InputSource(new StringReader(reply))).getDocumentElement();
            String message = result.getTextContent().trim();
            switch (result.getAttribute("status")) {
                case "OK":
                    return ChequeResult.ok(message);
                case "ERROR":
                    return ChequeResult.error(message);
                default:
                    return ChequeResult.internalError("Некорректный ответ сервиса проверки марок: " + reply);
            }
        } catch (Exception e) {
            return ChequeResult.internalError("Некорректный ответ сервиса проверки марок: " + e.getMessage());
        }
    }

    private static Integer toInteger(String value) {
        return StringUtils.isBlank(value) ? null : Integer.valueOf(value.trim());
    }
}
