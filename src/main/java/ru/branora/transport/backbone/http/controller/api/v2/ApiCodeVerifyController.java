/*
 * Decides whether the registration id held by KeyMaster owns a mark given by its barcode, by
 * querying a remote history service and interpreting its records. At startup init builds proxy
 * settings from optional properties and loads an XML request template. Each check fills that
 * template with the id and the XML-escaped code, posts it through HttpClient2, parses the reply
 * with dom4j and judges ownership from the first record that mentions the id. Records are
 * colon-separated strings decoded by HistoryRecord, and any failure along the way becomes a 500
 * response with the exception message.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.PostConstruct;
import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.w3c.dom.NodeList;

import ru.branora.transport.backbone.http.domain.v2.code.verify.CheckResult;
import ru.branora.transport.backbone.http.domain.v2.code.verify.History;
import ru.branora.transport.backbone.info.CertificateInfo;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.util.HttpClient2;
import ru.branora.transport.util.ByteEncoder;
import ru.branora.transport.validate.bloom.ProxySettings;

@Controller
@RequestMapping("/api/mark")
@Api(description = "Верификация марки")
@ApiResponses(@ApiResponse(code = 500, message = "Processing error"))
public class ApiCodeVerifyController {

    private static final Logger log = LoggerFactory.getLogger(ApiCodeVerifyController.class);

    /**
     * Format string with two placeholders, filled in order with the registration id and the
     * escaped code; it is set once in init and stays null if loading failed.
     */
    private String historyTemplate;
    /**
     * Built once in init from the four proxy properties below and passed to every outgoing
     * request.
     */
    private ProxySettings proxySettings;

    /**
     * The proxy properties default to empty strings when absent, so the bean starts without any
     * proxy configuration.
     */
    @Value("${proxy.host:}")
    String host;
    @Value("${proxy.port:}")
    String port;
    @Value("${proxy.user:}")
    String user;
    @Value("${proxy.password:}")
    String password;

    /**
     * The plain barcode address has no default and must be configured, although only the history
     * address is used by the code shown.
     */
    @Value("${processing.barcodes.address}")
    String processingBarcodesAddress;
    @Value("${processing.barcodes.history.address}")
    String processingBarcodesHistoryAddress;
    /**
     * Both timeouts are in milliseconds and default to 5000 when the properties are missing.
     */
    @Value("${processing.barcodes.connect.timeout.milliseconds:5000}")
    int connectTimeout;
    @Value("${processing.barcodes.read.timeout.milliseconds:5000}")
    int readTimeout;

    @Autowired
    private KeyMaster keyMaster;

    @Autowired
    CertificateInfo certificateInfo;

    /**
     * Runs after injection, so the proxy fields are already populated. A failed template load is
     * only logged, and a later String.format with the null template throws NullPointerException,
     * which checkMark answers with 500.
     */
    @PostConstruct
    private void init() {
        proxySettings = new ProxySettings(host, port, user, password);
        // Try-with-resources closes the classpath stream after the template is copied as UTF-8
        // text.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("template/QueryHistoryBCodeTemplate.xml")) {
            StringWriter writer = new StringWriter();
            IOUtils.copy(is, writer , "UTF-8");
            historyTemplate = writer.toString();
        } catch (IOException e) {
            log.error("Не удалось загрузить файл шаблона запроса истории марки.");
        }
    }

    /**
     * Returns a CheckResult whose owner flag starts false and becomes true only through the rules
     * below.
     */
    @ApiOperation(value = "Запрос на проверку марки", response = CheckResult.class)
    @GetMapping(value = "/check", produces = {"application/json"})
    private ResponseEntity<Object> checkMark(@RequestParam String code) {
        log.info("Запрос на проверку марки, баркод: {}", code);

        try {
            // Fails before any network call when KeyMaster has no RSA key, producing a 500 with
            // that message.
            if (keyMaster.getRsaKey() == null) {
                throw new IllegalStateException("RSA is not initialized");
            }

            String fsrarId = keyMaster.getFsrarId();

            CheckResult checkResult = new CheckResult();

            checkResult.setCode(code);
            checkResult.setOwner(false);

            // вызываем запрос истории
            String history = HttpClient2.postFile(processingBarcodesHistoryAddress, "file",
                    String.format(historyTemplate, fsrarId, escapeXml(code)), connectTimeout, readTimeout, proxySettings);

            // The reply string is re-encoded as UTF-8 bytes so that the parser reads it as a byte
            // stream.
            Document document = ByteEncoder.parseDocument(new ByteArrayInputStream(history.getBytes(StandardCharsets.UTF_8)));

            // local-name() matching ignores XML namespaces, so Doc elements are found whatever
            // prefix or namespace the reply uses.
            List<org.dom4j.Node> nodes = document.selectNodes(
                    "//*[local-name()='Documents']/*[local-name()='Document']/*[local-name()='ReplyHistoryBCode']/*[local-name()='Doc']");

            // Matching is a plain substring test on the whole record text, so the id may match in
            // any field. When no record contains it, owner stays false.
            if (nodes.stream().filter(n -> n.getText().contains(fsrarId)).count() < 1) {
                return ResponseEntity.ok().body(checkResult);
            }

            // владение определяется по типу операции первой записи с нашим ФСРАР ИД
            for (int i = 0; i < nodes.size(); i++) {
                // Records are examined in reply order and only the first one containing the id is
                // judged; the method returns right after it.
                org.dom4j.Node node = nodes.get(i);

                if (node.getText().contains(fsrarId)) {
                    String record = node.getText();
                    HistoryRecord historyRecord = new HistoryRecord(record);

                    // Because && binds tighter than ||, this accepts types 5, 6, 9 and 12, or any
                    // type from 20 to 34 inclusive, regardless of sender and receiver.
                    if ((historyRecord.operationType == 5) || (historyRecord.operationType == 6) || (historyRecord.operationType == 9)
                            || (historyRecord.operationType == 12) || (historyRecord.operationType >= 20) && (historyRecord.operationType <= 34)) {
                        checkResult.setOwner(true);

                    } else if ((historyRecord.operationType == 8) && (fsrarId.equals(historyRecord.receiverId))) {
                        // Type 8 counts only when the id is the receiver field, not merely present
                        // elsewhere in the record.
                        checkResult.setOwner(true);

                    } else if (historyRecord.operationType == 10 && i + 1 < nodes.size()) {
                        // For type 10 the decision rests on the record that follows it in the
                        // reply; when type 10 is the last record, no rule applies and owner stays
                        // false.
                        String nextRecord = nodes.get(i + 1).getText();
                        HistoryRecord prevRecord = new HistoryRecord(nextRecord);

                        // Owner if that next record is type 7 with this id as receiver, or type 14
                        // with this id as sender.
                        if ((prevRecord.operationType == 7) && (fsrarId.equals(prevRecord.receiverId))) {
                            checkResult.setOwner(true);
                        }

                        if ((prevRecord.operationType == 14) && (fsrarId.equals(prevRecord.senderId))) {
                            checkResult.setOwner(true);
                        }

                    } else if ((historyRecord.operationType == 15) && (fsrarId.equals(historyRecord.senderId))) {
                        // Type 15 counts only when this id is the sender.
                        checkResult.setOwner(true);
                    }

                    // Returns after the first matching record whatever the rules decided; later
                    // records that mention the id are never consulted.
                    return ResponseEntity.ok().body(checkResult);
                }
            }

            // Reached only if no record matched inside the loop, which the filter above already
            // rules out; owner is then false.
            return ResponseEntity.ok().body(checkResult);

        } catch (Exception e) {
            log.error("Ошибка проверки марки", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Posts the same filled template as checkMark and returns every Doc text, in document order,
     * wrapped in a History together with the code.
     */
    private ResponseEntity<Object> queryHistory(@RequestParam String code) {
        String fsrarId = keyMaster.getFsrarId();
        log.debug("Запрос на получение истории марки, баркод: {}", code);
        log.debug("Адрес запроса истории [{}]", processingBarcodesHistoryAddress);
        try {
            String history = HttpClient2.postFile(processingBarcodesHistoryAddress,
                    "file", String.format(historyTemplate, fsrarId, escapeXml(code)), connectTimeout,
                    readTimeout, proxySettings);
            log.debug("История марки: [{}]", history);

            // парсим ответ
            DocumentBuilder documentBuilder = ByteEncoder.newDocumentBuilder();
            // Parses with a W3C DOM builder instead of dom4j; getElementsByTagNameNS with "*"
            // matches Doc in any namespace.
            org.w3c.dom.Document docResp = documentBuilder.parse(new ByteArrayInputStream(history.getBytes(StandardCharsets.UTF_8)));

            NodeList docs = docResp.getElementsByTagNameNS("*", "Doc");

            List<String> historyList = IntStream.range(0, docs.getLength())
                    .mapToObj(i -> docs.item(i).getTextContent()).collect(Collectors.toList());
            return ResponseEntity.ok().body(new History(code, historyList));

        } catch (Exception e) {
            log.error("Ошибка проверки марки", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    // экранирование значения для подстановки в XML-шаблон
    private static String escapeXml(String value) {
        // Null passes through unchanged; otherwise each of the five XML special characters is
        // replaced by its entity, e.g. a<b becomes a&lt;b.
        if (value == null) {
            return null;
        }
        // Initial capacity is the input length, which is exact when nothing needs escaping.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // для загрузки шаблона запроса из файла
    private String loadTemplate() throws IOException {
        // Reads the same classpath resource as init, but leaves closing the stream to the caller's
        // garbage collection and throws IOException instead of logging.
        InputStream is = getClass().getClassLoader().getResourceAsStream("template/QueryHistoryBCodeTemplate.xml");
        StringWriter writer = new StringWriter();
        IOUtils.copy(is, writer , "UTF-8");
        return writer.toString();
    }

    // запись истории марки: тип операции, отправитель и получатель
    final class HistoryRecord {
        /**
         * Numeric operation code from the first colon-separated field; the ownership rules in
         * checkMark compare against it.
         */
        private int operationType;
        private String recordPartB;
        private String recordPartC;
        private String senderId;
        private String receiverId;

        /**
         * Expects at least six colon-separated fields. A non-numeric first field throws
         * NumberFormatException, and fewer fields throw ArrayIndexOutOfBoundsException; either one
         * ends checkMark with 500.
         */
        public HistoryRecord(String recordString) {
            log.debug("Это конструктор HistoryRecord, recordString:\n" + recordString);
            // The -1 limit keeps trailing empty fields, so a record ending in "::" still has its
            // fifth and sixth entries as empty strings instead of being too short.
            String[] splitted = recordString.split(":", -1);
            operationType = Integer.valueOf(splitted[0]);

            // Sender and receiver are kept only if they are all digits, otherwise null; e.g.
            // "8:x:y:z:123:" gives sender "123" and receiver null, so equals checks against the id
            // fail.
            senderId = (splitted[4].matches("\\d+") ? splitted[4] : null);
            receiverId = (splitted[5].matches("\\d+") ? splitted[5] : null);
        }
    }

}
