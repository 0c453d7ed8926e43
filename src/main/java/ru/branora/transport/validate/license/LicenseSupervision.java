package ru.branora.transport.validate.license;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateEncodingException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.branora.transport.backbone.service.SignService;
import ru.branora.transport.backbone.service.TokenService;
import ru.branora.transport.config.AppConfig;
import ru.branora.transport.crypto.SignResult;
import ru.branora.transport.persist.domain.document.ClientDocumentEnvelope;
import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.util.ByteEncoder;
import ru.branora.transport.util.XmlUtils;

/**
 * Контроль лицензии: запрос сведений об организации по собственному FSRAR_ID (клиентский документ в состоянии 1000,
 * отправляется обменом) и разбор ответа ReplyClient_v2. Лицензия считается действующей только по ответу,
 * в котором для собственного FSRAR_ID есть License с DateTo не ранее сегодняшнего дня.
 */
@Slf4j
@Component
public class LicenseSupervision {

    /**
     * Тип документа запроса
     */
    public static final String REQUEST_TYPE = "QueryClients_v2";

    private static final String REQUEST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ns:Documents Version=\"1.0\" xmlns:ns=\"http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01\""
            + " xmlns:qp=\"http://fsrar.ru/WEGAIS/QueryParameters\">\n"
            + "  <ns:Owner><ns:FSRAR_ID>%1$s</ns:FSRAR_ID></ns:Owner>\n"
            + "  <ns:Document><ns:QueryClients_v2><qp:Parameters><qp:Parameter>"
            + "<qp:Name>СИО</qp:Name><qp:Value>%1$s</qp:Value></qp:Parameter></qp:Parameters></ns:QueryClients_v2></ns:Document>\n"
            + "</ns:Documents>\n";

    private static final List<Integer> UNSENT = Arrays.asList(1000, 1008);

    private static final List<Integer> PENDING = Collections.singletonList(1001);

    private final ClientDocumentService clientDocumentService;
    private final SignService signService;
    private final TokenService tokenService;
    private final AppConfig appConfig;

    private volatile boolean licensed;

    private volatile String licenseRequestUuid;

    public LicenseSupervision(ClientDocumentService clientDocumentService, SignService signService,
                              TokenService tokenService, AppConfig appConfig) {
        this.clientDocumentService = clientDocumentService;
        this.signService = signService;
        this.tokenService = tokenService;
        this.appConfig = appConfig;
    }

    public boolean hasUnsentRequests() {
        return clientDocumentService.countByStateIn(UNSENT) > 0;
    }

    public boolean hasPendingRequests() {
        return clientDocumentService.countByStateIn(PENDING) > 0;
    }

    /**
     * Формирует подписанный запрос и сохраняет его для отправки (состояние 1000)
     */
    public synchronized void createLicenseRequest() throws IOException, CertificateEncodingException {
        String fsrarId = tokenService.getFsrarId();
        if (fsrarId == null) {
            throw new IllegalStateException("FSRAR_ID не определен");
        }
        String uuid = XmlUtils.generateUuid();
        File xmlFile = appConfig.getClientDocumentFile(uuid);
        FileUtils.writeStringToFile(xmlFile, String.format(REQUEST_TEMPLATE, StringEscapeUtils.escapeXml(fsrarId)), StandardCharsets.UTF_8);
        SignResult signResult;
        try {
            signResult = signService.signFile(xmlFile);
        } catch (RuntimeException e) {
            xmlFile.delete();
            throw e;
        }
        if (!signResult.getFile().renameTo(new File(signResult.getFile().getParentFile(), uuid + ".env"))) {
            xmlFile.delete();
            throw new IOException("Не удалось сохранить конверт " + uuid + ".env");
        }
        ClientDocumentEnvelope envelope = new ClientDocumentEnvelope();
        envelope.setUuid(uuid);
        envelope.setDocType(REQUEST_TYPE);
        envelope.setState(1000);
        envelope.setCertificate(signService.getCertificate().getEncoded());
        envelope.setSignature(signResult.getPlainSignature());
        envelope.setMd5(DigestUtils.md5Hex(Files.readAllBytes(xmlFile.toPath())));
        envelope.setDocDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        clientDocumentService.insert(envelope);
        log.info("Сформирован запрос статуса лицензии uuid: {}", uuid);
    }

    /**
     * Запрос отправлен: ожидается ответ на него
     */
    public void checkLicense(String uuid) {
        licenseRequestUuid = uuid;
    }

    /**
     * @return uuid отправленного запроса, ответ на который ожидается, или null
     */
    public String getLicenseRequestUuid() {
        if (licenseRequestUuid == null) {
            // после перезапуска: отправленный запрос, ответ на который не получен
            clientDocumentService.findAllByStateInPageableDesc(0, 1, PENDING).stream()
                    .findFirst().ifPresent(envelope -> licenseRequestUuid = envelope.getUuid());
        }
        return licenseRequestUuid;
    }

    /**
     * Разбор ответа ReplyClient_v2: учитываются только сведения о собственном FSRAR_ID
     */
    public void loadLicense(InputStream in) throws IOException {
        String fsrarId = tokenService.getFsrarId();
        NodeList clients;
        try (InputStream reply = in) {
            clients = ByteEncoder.newDocumentBuilder().parse(reply).getElementsByTagNameNS("*", "Client");
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Ошибка разбора ответа о лицензии", e);
        }
        for (int i = 0; i < clients.getLength(); i++) {
            Element client = (Element) clients.item(i);
            NodeList regIds = client.getElementsByTagNameNS("*", "ClientRegId");
            if (fsrarId == null || regIds.getLength() == 0 || !fsrarId.equals(regIds.item(0).getTextContent().trim())) {
                continue;
            }
            boolean valid = false;
            NodeList licenses = client.getElementsByTagNameNS("*", "License");
            for (int j = 0; j < licenses.getLength(); j++) {
                NodeList dateTo = ((Element) licenses.item(j)).getElementsByTagNameNS("*", "DateTo");
                if (dateTo.getLength() > 0
                        && !LocalDate.parse(dateTo.item(0).getTextContent().trim().substring(0, 10)).isBefore(LocalDate.now())) {
                    valid = true;
                }
            }
            licensed = valid;
            log.info("Получен статус лицензии для {}: {}", fsrarId, valid ? "действует" : "отсутствует");
        }
    }

    public boolean isLicensed() {
        return licensed;
    }
}
