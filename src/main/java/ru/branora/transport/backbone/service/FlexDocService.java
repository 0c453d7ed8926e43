/*
 * Routes incoming documents whose type is configured as a FlexDoc to one of two processing paths.
 * At startup loadFlexDocs parses the documents.doctypes.flex JSON array into a map from each
 * listed type to its FlexDoc, and processDocument looks types up there, throwing for unknown ones.
 * DEALER documents are signed in memory, stored as a ticket and checked synchronously against the
 * FlexDoc's XSD. EXCHANGER documents are written to a file, signed, stored as a client document
 * and checked on a separate thread. After validation countManager.recount runs; on failure the
 * ticket is deleted, while a client document is replaced by an error ticket.
 */
package ru.branora.transport.backbone.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.AutoCloseInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.http.domain.FlexDoc;
import ru.branora.transport.config.AppConfig;
import ru.branora.transport.crypto.SignResult;
import ru.branora.transport.persist.domain.document.ClientDocumentEnvelope;
import ru.branora.transport.persist.domain.document.ServerDocumentEnvelope;
import ru.branora.transport.persist.domain.document.TicketEnvelope;
import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.persist.service.ServerDocumentService;
import ru.branora.transport.persist.service.TicketService;
import ru.branora.transport.util.DataWrapper;
import ru.branora.transport.util.XmlUtils;
import ru.branora.transport.validate.DocType;
import ru.branora.transport.validate.flexdoc.FlexDocValidator;
import ru.branora.transport.ws.sender.count.CountManager;

@Component
public class FlexDocService {

    private static final Logger log = LoggerFactory.getLogger(FlexDocService.class);

    /**
     * Defaults to an empty JSON array, so without configuration no type is a FlexDoc and
     * processDocument rejects every document.
     */
    @Value("${documents.doctypes.flex:[]}")
    private String flexDocsJson;

    /**
     * Keyed by doc type: a FlexDoc listing several types appears under each of them, and if two
     * FlexDocs list the same type, whichever the set yields last wins.
     */
    private final Map<String, FlexDoc> flexDocs = new HashMap<>();
    private final AppConfig appConfig;

    private final SignService signService;
    private final TicketService ticketService;
    private final ClientDocumentService clientDocumentService;
    private final ServerDocumentService serverDocumentService;
    private final CountManager countManager;
    private final FlexDocValidator flexDocValidator;

    @PostConstruct
    @SneakyThrows
    private void loadFlexDocs() {
        ObjectMapper om = new ObjectMapper();
        Set<FlexDoc> flexDocs = Sets.newHashSet(om.readValue(this.flexDocsJson, FlexDoc[].class));
        // Clearing first makes a rerun replace the map contents rather than merge into them.
        this.flexDocs.clear();
        flexDocs.forEach(flexDoc -> flexDoc.getTypes().forEach(type -> this.flexDocs.put(type, flexDoc)));
    }

    public boolean isFlexDocType(String docType) {
        return flexDocs.containsKey(docType);
    }

    public FlexDoc getFlexDoc(String docType) {
        if (!isFlexDocType(docType)) {
            throw new IllegalArgumentException(docType + " is not FlexDoc");
        }
        return flexDocs.get(docType);
    }

    public final void processDocument(DataWrapper dataWrapper) {
        String docType = dataWrapper.getDocType();
        log.debug("Получен документ, тип документа: {}", docType);
        FlexDoc flexDoc = getFlexDoc(docType);
        dispatchDocument(dataWrapper, docType, flexDoc);
    }

    @SneakyThrows
    private void dispatchDocument(DataWrapper dataWrapper, String docType, FlexDoc flexDoc) {
        // Any service value other than DEALER or EXCHANGER matches no case, and the method returns
        // without action.
        switch (flexDoc.getService()) {
            case DEALER:
                sendSignedDocument(dataWrapper, docType, flexDoc);
                break;
            case EXCHANGER:
                prepareClientDocument(dataWrapper, docType, flexDoc);
                break;
        }
    }

    @SneakyThrows
    private void sendSignedDocument(DataWrapper dataWrapper, String docType, FlexDoc flexDoc) {
        // This UUID identifies the ticket row and is what validateTicket deletes by when
        // validation fails.
        String uuid = XmlUtils.generateUuid();
        byte[] data = dataWrapper.getData();
        log.debug("Подпись документа {} [{}] ", uuid, new String(data, "UTF-8"));
        SignResult signResult = signService.signData(data);
        // The plain signature is stored Base64-encoded as the signature, while the easy signature
        // goes into the digest field.
        byte[] signature = signResult.getPlainSignature();
        byte[] digest = signResult.getEasySignature();
        log.debug("Подписан документ: {}", uuid);

        Date now = new Date();

        TicketEnvelope ticketEnvelope = new TicketEnvelope();
        ticketEnvelope.setAttempt(0);
        ticketEnvelope.setContent(data);
        ticketEnvelope.setUuid(uuid);
        ticketEnvelope.setDigest(digest);
        ticketEnvelope.setCreateTimestamp(now);
        ticketEnvelope.setCertificate(Base64.getEncoder().encodeToString(signService.cryptographerWrapper.getCertificate().getEncoded()));
        ticketEnvelope.setSignature(Base64.getEncoder().encodeToString(signature));
        // docDate is the creation day as yyyy-MM-dd in the JVM default time zone.
        ticketEnvelope.setDocDate(new SimpleDateFormat("yyyy-MM-dd").format(now));
        // State 30 holds while validation is pending; validateTicket moves it to 0 on success or
        // deletes the row.
        ticketEnvelope.setState(30);
        ticketEnvelope.setTicketType(docType);
        // insert returns the saved envelope, whose generated id validateTicket needs.
        ticketEnvelope = ticketService.insert(ticketEnvelope);
        validateTicket(ticketEnvelope.getId(), uuid, data, flexDoc.getXsd());

        countManager.recount();
    }

    @SneakyThrows
    private void prepareClientDocument(DataWrapper dataWrapper, String docType, FlexDoc flexDoc) {
        String uuid = XmlUtils.generateUuid();
        File envelope = appConfig.getClientDocumentFile(uuid);

        dataWrapper.saveTo(envelope);

        // The MD5 is taken over the bytes as written, before signing; AutoCloseInputStream closes
        // the file once it has been read to the end.
        String md5Hex = DigestUtils.md5Hex(new AutoCloseInputStream(new FileInputStream(envelope)));

        log.debug("Подпись данных для последующей отправки");
        SignResult signResult = signService.signFile(envelope);
        // The signed output is renamed to <uuid>.env in its own folder. If the rename fails, the
        // method throws before any database record is inserted.
        if (!signResult.getFile().renameTo(new File(signResult.getFile().getParentFile(), uuid + ".env"))) {
            throw new IllegalStateException("Не удалось подготовить документ " + docType + " для отправки");
        }
        byte[] signature = signResult.getPlainSignature();
        log.debug("Данные для последующей отправки подписаны");

        ClientDocumentEnvelope clientDocumentEnvelope = new ClientDocumentEnvelope();
        clientDocumentEnvelope.setUuid(uuid);
        clientDocumentEnvelope.setDocType(docType);
        // State 18 holds until the background validator sets 0 on success.
        clientDocumentEnvelope.setState(18);
        clientDocumentEnvelope.setCertificate(signService.cryptographerWrapper.getCertificate().getEncoded());
        clientDocumentEnvelope.setSignature(signature);
        clientDocumentEnvelope.setMd5(md5Hex);
        clientDocumentEnvelope.setDocDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        clientDocumentEnvelope = clientDocumentService.insert(clientDocumentEnvelope);
        log.debug("Данные для последующей подготовлены");

        // Validation starts only after the record exists, so the background thread can update or
        // delete it by id; this method returns without waiting for the result.
        validateClientDocument(clientDocumentEnvelope.getId(), uuid, docType, envelope, flexDoc.getXsd());
    }

    /**
     * Copies the map values into a set, so a FlexDoc registered under several types appears once.
     */
    private Set<FlexDoc> getAllFlexDocs() {
        return Sets.newHashSet(flexDocs.values());
    }

    /**
     * Runs on the caller's thread. Success sets state 0, while any failure deletes the ticket by
     * UUID and rethrows wrapped; the count is recomputed either way.
     */
    private void validateTicket(int ticketId, String ticketUUID, byte[] body, String xsd) {
        try {
            flexDocValidator.validate(body, xsd);
            ticketService.updateStateById(ticketId, 0);
        } catch (Throwable e) {
            ticketService.deleteByUuid(ticketUUID);
            throw new RuntimeException("Ошибка валидации XML - схемой", e);
        } finally {
            countManager.recount();
        }
    }

    private void validateClientDocument(int clientDocumentId, String clientDocumentUUID,
                                        String docType, File envelope, String xsd) {
        // No code here joins this thread, so the caller learns of a failure only through the error
        // ticket; the RuntimeException thrown afterwards ends just this thread.
        Thread t = new Thread(() -> {
            try {
                flexDocValidator.validate(envelope, xsd);
                clientDocumentService.updateStateById(clientDocumentId, 0);
            } catch (Throwable e) {
                String errorMessage = e.getMessage();
                saveErrorTicket(clientDocumentId, clientDocumentUUID, docType, errorMessage);
                throw new RuntimeException("Ошибка валидации XML - схемой", e);
            } finally {
                countManager.recount();
            }
        });
        t.start();
    }

    /**
     * Builds an error ticket answering the failed client document and writes it as a server
     * document file named NODOCID-<uuid>. It records that file with type ERROR and the original
     * UUID as reply id, then removes the client document from the send queue.
     */
    private void saveErrorTicket(int clientDocumentId, String clientDocumentUUID, String docType, String errorMessage) {
        //формирование тикета об ошибке
        String errorTicket = XmlUtils.buildErrorTicket(clientDocumentUUID, docType, errorMessage);
        byte[] errorTicketBody = errorTicket.getBytes(StandardCharsets.UTF_8);
        log.debug("[OptFuture] Тикет об ошибке сформирован");

        String serverDocId = "NODOCID-" + clientDocumentUUID;
        try {
            // If the write fails, the method throws before inserting the envelope or deleting the
            // client document, so the invalid document stays queued in state 18.
            FileUtils.writeByteArrayToFile(appConfig.getServerDocumentFile(serverDocId), errorTicketBody);
        } catch (IOException e) {
            log.error("Ошибка при записи серверного документа на диск", e);
            throw new RuntimeException("Ошибка при записи серверного документа на диск");
        }

        ServerDocumentEnvelope envelope = new ServerDocumentEnvelope();
        envelope.setReplyId(clientDocumentUUID);
        envelope.setFileId(serverDocId);
        envelope.setDocType(DocType.ERROR.getType());
        serverDocumentService.insert(envelope, errorTicketBody);
        log.debug("[OptFuture] Тикет об ошибке сохранен в БД");

        //удаление невалидного документа
        clientDocumentService.deleteById(clientDocumentId);
        log.debug("[OptFuture] Документ удален из очереди на отправку");
    }

    public FlexDocService(AppConfig appConfig, SignService signService, TicketService ticketService,
                          ClientDocumentService clientDocumentService, ServerDocumentService serverDocumentService,
                          CountManager countManager, FlexDocValidator flexDocValidator) {
        this.appConfig = appConfig;
        this.signService = signService;
        this.ticketService = ticketService;
        this.clientDocumentService = clientDocumentService;
        this.serverDocumentService = serverDocumentService;
        this.countManager = countManager;
        this.flexDocValidator = flexDocValidator;
    }

}
