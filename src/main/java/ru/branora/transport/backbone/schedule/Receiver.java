/*
 * Pulls documents from the EGAIS server, either through a SOAP upload service (downloadDocuments)
 * or a REST receiver (downloadRestDocuments), saves them locally and settles the matching local
 * cheque tickets and request counters. The SOAP path first chooses which server addresses to poll
 * from the pending tickets, the request and ASCP counters and an HTTP availability probe. For each
 * address it lists the waiting files, fetches them in chunks with resume into the download
 * directory, and classifies each one as a cheque receipt, a type A reply or a document to store.
 * It then confirms each file to the server with closeFile and decrements the counters. Calls that
 * use the key are wrapped in keyMaster.lock and unlock, and chunkSize and maxFileSize are instance
 * fields refreshed from the shared sender for every address before downloadFile reads them.
 * Afterwards processed server records are deleted by age and the counts are recomputed.
 */
package ru.branora.transport.backbone.schedule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.ws.BindingProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.datacontract.schemas._2004._07.dataexchange.ArrayOfFileInfo;
import org.datacontract.schemas._2004._07.dataexchange.FileInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.branora.transport.config.AppConfig;
import ru.branora.transport.crypto.CryptoExceptions;
import ru.branora.transport.persist.domain.document.ServerDocumentEnvelope;
import ru.branora.transport.persist.domain.document.TicketEnvelope;
import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.persist.service.CounterService;
import ru.branora.transport.persist.service.ServerDocumentService;
import ru.branora.transport.persist.service.TicketService;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.pki.state.RsaStateController;
import ru.branora.transport.rest.sender.RestReceiver;
import ru.branora.transport.rest.sender.exception.RestNotFoundException;
import ru.branora.transport.util.ByteEncoder;
import ru.branora.transport.util.DelayUtil;
import ru.branora.transport.util.HttpClient2;
import ru.branora.transport.validate.Documents;
import ru.branora.transport.validate.DocType;
import ru.branora.transport.validate.bloom.FilterDocBroker;
import ru.branora.transport.validate.license.LicenseSupervision;
import ru.branora.transport.validate.sync.DateSynchronizer;
import ru.branora.transport.ws.sender.count.CountManager;
import ru.branora.transport.ws.sender.service.WebServiceSender;
import ru.fsrar.services.dataexchange._2014._03.IUploadService;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceGetFileChunkArgumentNullExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceGetFileChunkArgumentOutOfRangeExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceGetFileChunkSqlExceptionFaultFaultMessage;

/**
 * Получение документов с сервера ЕГАИС
 */
@Component
public class Receiver {

    private static final Logger log = LoggerFactory.getLogger(Receiver.class);

    private static final String NEED_TO_RECEIVE = "1";
    /**
     * checkDocumentsAvailable skips the incoming address only when the reply is exactly one
     * character and equals this value.
     */
    private static final String DONT_NEED_TO_RECEIVE = "0";
    /**
     * 86,400,000 ms; the week value, 604,800,000, still fits in an int, and both are subtracted
     * from a long timestamp during cleanup.
     */
    private static final int ONE_DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
    private static final int ONE_WEEK_IN_MILLIS = ONE_DAY_IN_MILLIS * 7;

    @Autowired
    private AppConfig appConfig;
    @Autowired
    private LicenseSupervision licenseSupervision;
    @Autowired
    private KeyMaster keyMaster;
    @Autowired
    private WebServiceSenderFactory webServiceSenderFactory;
    @Autowired
    private RsaStateController rsaStateController;
    @Autowired
    private TicketService ticketService;
    @Autowired
    private CounterService counterService;
    @Autowired
    private ServerDocumentService serverDocumentService;
    @Autowired
    private ClientDocumentService clientDocumentService;
    @Autowired
    private Documents documents;
    @Autowired
    private FilterDocBroker filterDocBroker;
    @Autowired
    private DateSynchronizer dateSynchronizer;
    @Autowired
    private ConnectionValidator connectionValidator;
    @Autowired
    private CountManager countManager;
    @Autowired
    private RestReceiver restReceiver;

    /**
     * Base directory; deleteTempXmlFile looks for temporary cheque XML under its "xml"
     * subdirectory.
     */
    @Value("${app.home}")
    private String appHome;

    /**
     * When true, downloadDocuments ends by deleting old processed server records and recounting.
     */
    @Value("${database.delete.received:true}")
    private boolean deleteServerDocuments;

    /**
     * URL of the availability probe, called with the fsrarid query parameter in
     * checkDocumentsAvailable.
     */
    @Value("${processing.address.check.utm.incoming}")
    private String processingAddressCheckUtmIncoming;

    /**
     * Seconds to sleep before each batch of files; 0 or less disables the pause.
     */
    @Value("${delay.before.file.download.sec:0}")
    private int delay;

    /**
     * When false, storeDocument saves documents without any license handling.
     */
    @Value("${request.license.enable:true}")
    private boolean requestLicenseEnable;

    /**
     * When false, deleteDownloadedFile keeps the data files of settled cheque receipts.
     */
    @Value("${processing.ws.deleteDownloadedFiles:true}")
    private boolean deleteDownloadedFiles;

    /**
     * Default chunk length for getFileChunk. Both download loops overwrite it from the
     * WebServiceSender for each address before any chunk is fetched, and downloadFile reads this
     * field instead of taking a parameter.
     */
    private int chunkSize = 16381;
    /**
     * Per-file byte limit, reassigned per address together with chunkSize; downloadFile only logs
     * an error when its running byte count passes it.
     */
    private long maxFileSize = 2147483648L;

    /**
     * Получение документов с сервера ЕГАИС
     */
    public final void downloadDocuments() {
        log.info("Получение документов с сервера ЕГАИС");
        List<String> addresses = new ArrayList<>();
        log.debug("Используется несколько адресов для получения документов");

        // Each address is polled only when there is a reason: open cheque tickets, unanswered
        // requests, the availability probe, or unanswered ASCP submissions. The list keeps this
        // order.
        if (hasPendingTickets()) {
            addresses.add(documents.getTicketAddress());
        }
        if (hasPendingRequests()) {
            addresses.add(documents.getRequestAddress());
        }
        if (checkDocumentsAvailable()) {
            addresses.add(documents.getIncomingAddress());
        }
        if (hasPendingAscp()) {
            addresses.add(documents.getAscpAddress());
        }

        boolean alreadySync = false;
        boolean alreadySyncAfterError = false;

        // With no address chosen no service call is made, so the clock is synced from its default
        // source instead.
        if (addresses.isEmpty()) {
            dateSynchronizer.syncByDefault();
        }

        // A failure for one address is caught at the bottom of the loop body, so the remaining
        // addresses are still tried.
        for (String address : addresses) {
            try {
                connectionValidator.checkKey();

                // Chunk size and size limit are read from the shared sender on every pass and
                // stored in fields, because downloadFile uses the instance chunkSize.
                WebServiceSender webServiceSender = webServiceSenderFactory.webServiceSender;
                chunkSize = webServiceSender.getChunkSize();
                long maxFileSize = webServiceSender.getMaxFileSize();
                this.maxFileSize = maxFileSize;
                log.debug("Receive properties: chunkSize [{}], maxFileSize [{}]", chunkSize, maxFileSize);

                log.debug("Установка адреса для получения документов [{}]", address);
                // The address is set on the shared sender before the service is created from it.
                webServiceSender.setAddress(address);
                IUploadService service = webServiceSender.createService(new HashMap<>());
                log.info("Запрос документов с сервера");
                // The lock is released in finally, so a throwing getFilesToDownload does not keep
                // it held; on that path fileInfoList stays null, but the exception leaves this
                // block before the list is used.
                keyMaster.lock();
                List<FileInfo> fileInfoList = null;
                try {
                    ArrayOfFileInfo filesToDownload = service.getFilesToDownload();
                    fileInfoList = filesToDownload.getFileInfo();

                } finally {
                    keyMaster.unlock();
                }

                // The service-based sync is tried until one call succeeds. A success also marks
                // the after-error sync as done, so later failures do not fall back to
                // syncByDefault. A false result lets the next address try again.
                if (!alreadySync) {
                    alreadySyncAfterError = alreadySync = dateSynchronizer.syncByService((BindingProvider) service);
                }
                // Batches repeat until the server reports an empty list. The list is fetched again
                // at the end of each pass, after the batch's files were closed.
                while (!fileInfoList.isEmpty()) {
                    int fileCount = fileInfoList.size();
                    // errorCount is per batch and the check runs after each failure, so the
                    // exception is thrown only when every file failed. With 3 files and 3 failures
                    // the address is abandoned; with 2 failures the batch ends normally and the
                    // list is requested again.
                    int errorCount = 0;
                    log.debug("Документов для скачивания на сервере: [{}]", fileCount);

                    if (delay > 0) {
                        log.debug("Задержка перед началом закачки файлов с сервера");
                        DelayUtil.sleepSeconds(delay);
                    }

                    for (FileInfo fileInfo : fileInfoList) {
                        try {
                            keyMaster.lock();
                            try {
                                // The key is checked before each file, under the same lock used
                                // for the transfers.
                                connectionValidator.checkKey();
                            } finally {
                                keyMaster.unlock();
                            }
                            String replyIdValue = fileInfo.getReplyId().getValue();
                            String fileIdValue = fileInfo.getFileId().getValue();
                            int fileSize = fileInfo.getFileSize();
                            String docTypeValue = fileInfo.getReplyDocType().getValue();
                            log.debug("Получение документа с сервера с параметрами: fileId:[{}], replyId:[{}], fileSize:[{}], replyDocType:[{}]",
                                    fileIdValue, replyIdValue, fileSize, docTypeValue);

                            // An oversized file is rejected before any byte is written. The
                            // exception is counted like any other per-file failure.
                            if (fileSize > maxFileSize) {
                                log.error("Файл обрабатываться не будет. Размер превышает максимально допустимый fileId:[{}], replyId:[{}], fileSize:[{}] байт, replyDocType:[{}]",
                                        fileIdValue, replyIdValue, fileSize, docTypeValue);
                                throw new IllegalStateException("Размер файла превышает максимально допустимый: " + fileIdValue);
                            }

                            // Partial files stay in the download directory between attempts. If
                            // the local length already equals the advertised size, the transfer is
                            // skipped. Otherwise downloadFile appends from the current length; for
                            // example, 10,000 of 40,000 bytes on disk resume at offset 10,000.
                            final File file = new File(webServiceSender.getDownloadDir(), fileIdValue);
                            long dataFileSize = file.length();
                            if (dataFileSize != fileSize) {
                                keyMaster.lock();
                                try {
                                    downloadFile(file, fileSize, fileIdValue, service);
                                } finally {
                                    keyMaster.unlock();
                                }
                            }

                            log.debug("Получен документ с сервера. Отправитель:{} Размер файла: {}", fileInfo.getSenderId().getValue(), file.length());
                            // File content is traced only for files under 5 MiB (5,242,880 bytes),
                            // so large files are never read into a string.
                            if (fileSize < 5 * 1024 * 1024) {
                                log.trace("Полученный файл: {}", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
                            }
                            // The envelope holds only server metadata. The later steps read the
                            // content again by fileId through appConfig.getDataFile.
                            ServerDocumentEnvelope doc = new ServerDocumentEnvelope();
                            doc.setFileId(fileIdValue);
                            doc.setReplyId(replyIdValue);
                            doc.setDocType(docTypeValue);

                            log.info("Анализ содержимого документа type: {}, fileId: {}, path: [{}]",
                                    doc.getDocType(),
                                    doc.getFileId(),
                                    file.toPath());
                            String uuidReplyId = doc.getReplyId();
                            // A local ticket whose UUID equals the reply id marks the server's
                            // receipt for a cheque. Its state is settled first, then the temporary
                            // XML and the downloaded data file are removed.
                            TicketEnvelope ticketEnvelope = ticketService.getTicket(uuidReplyId);
                            if (ticketEnvelope != null) {
                                log.info("Тип документа - квитанция на чек [{}] с UUID [{}]", ticketEnvelope.getTicketType(), uuidReplyId);
                                processTicketReply(ticketEnvelope, doc);
                                deleteTempXmlFile(doc.getReplyId());
                                deleteDownloadedFile(appConfig.getDataFile(doc.getFileId()));

                            } else if ("A".equalsIgnoreCase(doc.getDocType())) {
                                log.debug("Чек ReplyId: [{}] уже был обработан и удален", doc.getReplyId());

                            } else {
                                log.info("Получен оптовый документ. ReplyId: [{}] FileId: [{}]", doc.getReplyId(), doc.getFileId());
                                storeDocument(doc);
                            }

                            // closeFile confirms receipt to the server. It runs after local
                            // processing, so a processing failure leaves the file unconfirmed and
                            // both counters unchanged.
                            service.closeFile(fileIdValue);
                            log.debug("На сервер отправлено уведомление о том, что файл [{}] скачан", fileIdValue);

                            //если это ответ на запрос, уменьшаем счетчик запросов
                            decrementRequestCounter(docTypeValue);

                            //если это тикет на документ АСКП, уменьшаем счетчик АСКП
                            decrementAscpCounter(doc);

                            // The RSA error flag is cleared only after the whole per-file
                            // sequence, including the counter updates, has succeeded.
                            rsaStateController.resetError();
                        } catch (Exception e) {
                            log.error("Ошибка при получении и чтении документа", e);
                            // On a crypto fault the error is recorded and SSL is reinitialised. An
                            // IOException from reinitSsl escapes this catch and ends the whole
                            // address in the outer handler.
                            if (CryptoExceptions.isCryptoFault(e)) {
                                rsaStateController.setError(e.toString());
                                log.warn("Ошибка работы с RSA ключом. Переинициализация.");
                                connectionValidator.reinitSsl();
                            }
                            errorCount++;
                            if (errorCount == fileCount) {
                                throw new IllegalStateException("Не удалось скачать ни одного файла.");
                            }
                        }
                    }

                    keyMaster.lock();
                    try {
                        // Fetched under the lock again; an empty result ends the while loop for
                        // this address.
                        ArrayOfFileInfo filesToDownload = service.getFilesToDownload();
                        fileInfoList = filesToDownload.getFileInfo();
                    } finally {
                        keyMaster.unlock();
                    }
                }

            } catch (Throwable e) {
                // Throwable is caught so that even errors stop only the current address, never the
                // loop over addresses or the cleanup below.
                log.error("Ошибка при получении и чтении документов с сервера ЕГАИС", e);
                if (CryptoExceptions.isCryptoFault(e)) {
                    rsaStateController.setError(e.toString());
                    log.warn("Ошибка работы с RSA ключом. Переинициализация.");
                    try {
                        connectionValidator.reinitSsl();
                    } catch (IOException e1) {
                        log.error("Ошибка переинициализации RSA", e1);
                    }
                }
                // The default sync runs at most once per run after an error, and not at all if
                // syncByService has already succeeded.
                if (!alreadySyncAfterError) {
                    dateSynchronizer.syncByDefault();
                    alreadySyncAfterError = true;
                }
            }
        }

        // Cleanup runs after all addresses, whatever their outcome. State 2 records older than one
        // day are deleted except long-lived types, then every state 2 record older than one week
        // is deleted. Example: a long-lived type created 3 days ago stays; the same type created 8
        // days ago is removed.
        if (deleteServerDocuments) {
            log.debug("Удаление входящих документов.");

            long now = new Date().getTime();
            Integer[] states = {2};
            Timestamp timestamp = new Timestamp(now - ONE_DAY_IN_MILLIS);
            serverDocumentService.deleteAllByCreateTimestampBeforeAndStateInAndDocTypeNotIn(timestamp, states, documents.getLongLivedDocTypes());

            timestamp = new Timestamp(now - ONE_WEEK_IN_MILLIS);
            serverDocumentService.deleteAllByCreateTimestampBeforeAndStateInAndDocTypeNotIn(timestamp, states, new String[0]);

            // Counts are recomputed because records may have been deleted.
            countManager.recount();
        }
        log.info("Завершение задачи получения документов с сервера ЕГАИС");
    }

    /**
     * Проверяет наличие необработанных тикетов по чекам
     *
     * @return true - если есть непогашенные чеки
     * false - если непогашенных чеков нет
     */
    private boolean hasPendingTickets() {
        // Only tickets in state 1 are counted; any non-zero count adds the ticket address.
        boolean pendingTickets = false;

        int count = ticketService.countAllByStateIn(Arrays.asList(1));
        log.info("Счетчик непогашенных чеков: [{}]", count);
        if (count != 0) {
            pendingTickets = true;
        }

        return pendingTickets;
    }

    /**
     * Any non-zero value of SEND_REQUEST_COUNTER counts as pending, a negative one included;
     * decrementRequestCounter lowers it as replies arrive.
     */
    private boolean hasPendingRequests() {
        boolean countRequests = false;

        long count = counterService.getCount("SEND_REQUEST_COUNTER");
        log.info("Счетчик непогашенных запросов: [{}]", count);
        if (count != 0) {
            countRequests = true;
        }

        return countRequests;
    }

    /**
     * Same rule for SEND_ASCP_COUNTER, which decrementAscpCounter lowers when an ASCP ticket
     * arrives.
     */
    private boolean hasPendingAscp() {
        boolean countAscp = false;

        long count = counterService.getCount("SEND_ASCP_COUNTER");
        log.info("Счетчик непогашенных АСКП: [{}]", count);
        if (count != 0) {
            countAscp = true;
        }

        return countAscp;
    }

    /**
     * Проверка наличия документов для получения
     */
    private boolean checkDocumentsAvailable() {
        // Answers false only for an exact "0"; every other outcome, an error included, polls the
        // incoming address.
        try {
            log.debug("Запрос наличия документов на сервере для получения");
            byte[] response = HttpClient2.request(processingAddressCheckUtmIncoming, Collections.singletonMap("fsrarid", keyMaster.getFsrarId()));
            String code = new String(response, StandardCharsets.UTF_8);
            log.debug("Ответ на запрос наличия документов на сервере для получения: [{}]", code);
            // Examples: "0" gives false and "1" gives true. A reply of "0" followed by a newline
            // has length 2, so it also gives true without trimming.
            if (code.length() == 1) {
                return !DONT_NEED_TO_RECEIVE.equals(code.trim());
            } else {//на случай, если придет что-то странное
                return true;
            }
        } catch (Throwable e) {
            log.warn("Ошибка проверки наличия документов для получения", e);
        }
        // Reached only after the probe threw, so a failed probe still polls the incoming address.
        return true;
    }

    /**
     * Получение документов с сервера ЕГАИС
     */
    private void downloadFromAddresses() {
        // Same address selection and batch loop as downloadDocuments, but the sender's existing
        // service is taken with getService instead of being created, classification is delegated
        // to processDocument, and no server records are cleaned up afterwards.
        List<String> addresses = new ArrayList<>();
        log.debug("Используется несколько адресов для получения документов");

        if (hasPendingTickets()) {
            addresses.add(documents.getTicketAddress());
        }
        if (hasPendingRequests()) {
            addresses.add(documents.getRequestAddress());
        }
        if (checkDocumentsAvailable()) {
            addresses.add(documents.getIncomingAddress());
        }
        if (hasPendingAscp()) {
            addresses.add(documents.getAscpAddress());
        }

        boolean alreadySync = false;
        boolean alreadySyncAfterError = false;

        if (addresses.isEmpty()) {
            dateSynchronizer.syncByDefault();
        }

        for (String address : addresses) {
            try {
                connectionValidator.checkKey();

                WebServiceSender webServiceSender = webServiceSenderFactory.webServiceSender;
                chunkSize = webServiceSender.getChunkSize();
                long maxFileSize = webServiceSender.getMaxFileSize();
                this.maxFileSize = maxFileSize;
                log.debug("Receive properties: chunkSize [{}], maxFileSize [{}]", chunkSize, maxFileSize);

                log.debug("Установка адреса для получения документов [{}]", address);
                webServiceSender.setAddress(address);
                // getService returns the sender's service rather than building a new one from a
                // property map as createService does above.
                IUploadService service = webServiceSender.getService();
                log.info("Запрос документов с сервера");
                keyMaster.lock();
                List<FileInfo> fileInfoList = null;
                try {
                    ArrayOfFileInfo filesToDownload = service.getFilesToDownload();
                    fileInfoList = filesToDownload.getFileInfo();

                } finally {
                    keyMaster.unlock();
                }

                if (!alreadySync) {
                    // Same sync rule as in downloadDocuments: a success also prevents the later
                    // fallback to syncByDefault.
                    alreadySyncAfterError = alreadySync = dateSynchronizer.syncByService((BindingProvider) service);
                }
                while (!fileInfoList.isEmpty()) {
                    int fileCount = fileInfoList.size();
                    int errorCount = 0;
                    log.debug("Документов для скачивания на сервере: [{}]", fileCount);

                    if (delay > 0) {
                        log.debug("Задержка перед началом закачки файлов с сервера");
                        DelayUtil.sleepSeconds(delay);
                    }

                    for (FileInfo fileInfo : fileInfoList) {
                        try {
                            keyMaster.lock();
                            try {
                                connectionValidator.checkKey();
                            } finally {
                                keyMaster.unlock();
                            }
                            String replyIdValue = fileInfo.getReplyId().getValue();
                            String fileIdValue = fileInfo.getFileId().getValue();
                            int fileSize = fileInfo.getFileSize();
                            String docTypeValue = fileInfo.getReplyDocType().getValue();
                            log.debug("Получение документа с сервера с параметрами: fileId:[{}], replyId:[{}], fileSize:[{}], replyDocType:[{}]",
                                    fileIdValue, replyIdValue, fileSize, docTypeValue);

                            if (fileSize > maxFileSize) {
                                log.error("Файл обрабатываться не будет. Размер превышает максимально допустимый fileId:[{}], replyId:[{}], fileSize:[{}] байт, replyDocType:[{}]",
                                        fileIdValue, replyIdValue, fileSize, docTypeValue);
                                throw new IllegalStateException("Размер файла превышает максимально допустимый: " + fileIdValue);
                            }

                            final File file = new File(webServiceSender.getDownloadDir(), fileIdValue);
                            long dataFileSize = file.length();
                            // Resume rule as above: download only when the local length differs
                            // from the advertised size.
                            if (dataFileSize != fileSize) {
                                keyMaster.lock();
                                try {
                                    downloadFile(file, fileSize, fileIdValue, service);
                                } finally {
                                    keyMaster.unlock();
                                }
                            }

                            log.debug("Получен документ с сервера. Отправитель:{} Размер файла: {}", fileInfo.getSenderId().getValue(), file.length());
                            if (fileSize < 5 * 1024 * 1024) {
                                log.trace("Полученный файл: {}", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
                            }
                            ServerDocumentEnvelope doc = new ServerDocumentEnvelope();
                            doc.setFileId(fileIdValue);
                            doc.setReplyId(replyIdValue);
                            doc.setDocType(docTypeValue);

                            log.info("Анализ содержимого документа type: {}, fileId: {}, path: [{}]",
                                    doc.getDocType(),
                                    doc.getFileId(),
                                    file.toPath());
                            // processDocument applies the same three-way choice as the inline
                            // branch in downloadDocuments: cheque receipt, type A, or stored
                            // document.
                            processDocument(doc);

                            service.closeFile(fileIdValue);
                            log.debug("На сервер отправлено уведомление о том, что файл [{}] скачан", fileIdValue);

                            //если это ответ на запрос, уменьшаем счетчик запросов
                            decrementRequestCounter(docTypeValue);

                            //если это тикет на документ АСКП, уменьшаем счетчик АСКП
                            decrementAscpCounter(doc);

                            rsaStateController.resetError();
                        } catch (Exception e) {
                            log.error("Ошибка при получении и чтении документа", e);
                            if (CryptoExceptions.isCryptoFault(e)) {
                                rsaStateController.setError(e.toString());
                                log.warn("Ошибка работы с RSA ключом. Переинициализация.");
                                connectionValidator.reinitSsl();
                            }
                            errorCount++;
                            // The address is abandoned only when all files of the batch failed;
                            // partial failures lead to another listing.
                            if (errorCount == fileCount) {
                                throw new IllegalStateException("Не удалось скачать ни одного файла.");
                            }
                        }
                    }

                    keyMaster.lock();
                    try {
                        ArrayOfFileInfo filesToDownload = service.getFilesToDownload();
                        fileInfoList = filesToDownload.getFileInfo();
                    } finally {
                        keyMaster.unlock();
                    }
                }

            } catch (Throwable e) {
                log.error("Ошибка при получении и чтении документов с сервера ЕГАИС", e);
                if (CryptoExceptions.isCryptoFault(e)) {
                    rsaStateController.setError(e.toString());
                    log.warn("Ошибка работы с RSA ключом. Переинициализация.");
                    try {
                        connectionValidator.reinitSsl();
                    } catch (IOException e1) {
                        log.error("Ошибка переинициализации RSA", e1);
                    }
                }
                if (!alreadySyncAfterError) {
                    dateSynchronizer.syncByDefault();
                    alreadySyncAfterError = true;
                }
            }
        }
    }

    /**
     * The same two-step retention as the end of downloadDocuments (one day for non-long-lived
     * types, one week for all, state 2 only), followed by a recount, but without checking
     * deleteServerDocuments.
     */
    private void deleteOldDocuments() {
        long now = new Date().getTime();
        Integer[] states = {2};
        Timestamp timestamp = new Timestamp(now - ONE_DAY_IN_MILLIS);
        serverDocumentService.deleteAllByCreateTimestampBeforeAndStateInAndDocTypeNotIn(timestamp, states, documents.getLongLivedDocTypes());

        timestamp = new Timestamp(now - ONE_WEEK_IN_MILLIS);
        serverDocumentService.deleteAllByCreateTimestampBeforeAndStateInAndDocTypeNotIn(timestamp, states, new String[0]);

        countManager.recount();
    }

    /**
     * Appends chunks until the offset reaches fileSize, asking for chunkSize bytes at each offset
     * and advancing by the bytes actually returned. Example: 10,000 bytes present, 40,000
     * expected, chunkSize 16,381: the first request is at 10,000, and if a full chunk comes back
     * the next is at 26,381. A null or empty chunk aborts with IllegalStateException, and the
     * bytes written so far remain for the next resume.
     */
    private void downloadFile(File file, int fileSize, String fileIdValue, IUploadService service) throws
            IUploadServiceGetFileChunkArgumentNullExceptionFaultFaultMessage,
            IUploadServiceGetFileChunkArgumentOutOfRangeExceptionFaultFaultMessage,
            IUploadServiceGetFileChunkSqlExceptionFaultFaultMessage, IOException {

        // Opened in append mode so existing bytes are kept and new chunks go after them.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            // Starting from the length on disk continues a partial file. If the file is already at
            // or beyond fileSize, the loop does not run and nothing is written.
            int i = (int) file.length();
            log.trace("Начинаем скачивать/докачивать файл. FileId: [{}] FileSize: [{}] StartPosition: [{}]", fileIdValue, fileSize, i);

            int paranoicFileSizeCounter = i;

            while (i < fileSize) {
                byte[] bytes = service.getFileChunk(fileIdValue, i, chunkSize);
                if (bytes != null && bytes.length > 0) {
                    out.write(bytes);
                } else {
                    throw new IllegalStateException("Web Service getFileChunk method return null");
                }
                i += bytes.length;

                // This second counter only feeds the log and the size check below.
                paranoicFileSizeCounter += bytes.length;
                log.trace("FileId: [{}] FileSize: [{}] Dowloaded : [{}]",
                        fileIdValue, fileSize, paranoicFileSizeCounter);

                // Passing the limit is only logged; the loop keeps downloading until fileSize is
                // reached.
                if (paranoicFileSizeCounter > maxFileSize) {
                    log.error("Incorrect file size. Max size is reached: {}", paranoicFileSizeCounter);
                }
            }
        }
    }

    /**
     * A fileId that already has a record is skipped. A file fetched again, because a previous
     * attempt failed before closeFile, is therefore not inserted twice.
     */
    private void storeDocument(ServerDocumentEnvelope doc) throws IOException {
        String uuidReplyId = doc.getReplyId();
        String fileId = doc.getFileId();
        String replyDocType = doc.getDocType();
        if (serverDocumentService.findByFileId(fileId) != null) {
            log.debug("Файл уже сохранен. fileId: [{}]", fileId);
        } else {
            // The file is registered with the filter broker before its database record is
            // inserted.
            filterDocBroker.register(appConfig.getDataFile(doc.getFileId()), doc.getReplyId(), doc.getDocType());

            int recordId = serverDocumentService.insert(doc);
            countManager.recount();

            // License handling applies only to newly inserted documents, and only when enabled.
            if (requestLicenseEnable) {
                String uuidLicenseRequest = licenseSupervision.getLicenseRequestUuid();
                // The match against the pending license request UUID is case-insensitive. On a
                // match, records already in state 1002 are deleted, this record is moved to 1002,
                // the license is loaded from its content, and client documents in state 1001 are
                // deleted.
                if (uuidLicenseRequest != null && uuidLicenseRequest.equalsIgnoreCase(uuidReplyId)) {
                    //Это ответ на наш запрос лицензии
                    serverDocumentService.deleteAllByState(1002);
                    serverDocumentService.updateStateById(recordId, 1002);

                    ServerDocumentEnvelope doc1 = serverDocumentService.findById(recordId);
                    licenseSupervision.loadLicense(serverDocumentService.getInputStream(doc1.getFileId()));
                    clientDocumentService.deleteAllByState(1001);

                } else if (replyDocType.equalsIgnoreCase("ReplyClient_v2")) {
                    // A ReplyClient_v2 document also loads a license, but its content is copied
                    // into the records in state 1002 instead of changing their state.
                    ServerDocumentEnvelope doc1 = serverDocumentService.findById(recordId);
                    licenseSupervision.loadLicense(serverDocumentService.getInputStream(doc1.getFileId()));
                    serverDocumentService.setContentWhereState(serverDocumentService.getContent(doc1), 1002);
                }
            }
            log.info("Документ ReplyId: [{}] FileId: [{}] сохранен в БД", doc.getReplyId(), doc.getFileId());
        }
    }

    /**
     * Only replies that Documents classifies as request replies are counted. Example: a count of 3
     * becomes 2, a count of 0 is left as is with a warning, and -1 is reset to 0.
     */
    private void decrementRequestCounter(String docTypeValue) {
        if (documents.isRequestReply(docTypeValue)) {
            long count = counterService.getCount("SEND_REQUEST_COUNTER");
            if (count > 0) {
                counterService.decrement("SEND_REQUEST_COUNTER");
            } else {
                if (count == 0) {
                    log.warn("Пришел тикет, но счетчик ответов на запросы равен нулю");
                } else {
                    log.warn("Счетчик ответов на запросы меньше нуля");
                    counterService.update(0L, "SEND_REQUEST_COUNTER");
                }
            }
        }
    }

    /**
     * Applies only to documents whose type, upper-cased, equals the TICKET constant. The file is
     * parsed to find out which document type the ticket answers.
     */
    private void decrementAscpCounter(ServerDocumentEnvelope doc) throws ParserConfigurationException, IOException, SAXException {
        if (DocType.TICKET.toString().equals(doc.getDocType().toUpperCase())) {
            DocumentBuilder docBuilder = ByteEncoder.newDocumentBuilder();
            File file = appConfig.getDataFile(doc.getFileId());
            Document document = docBuilder.parse(file);
            // The DocType element is looked up in the Ticket namespace. Unless there is exactly
            // one match, docType stays empty and no counter changes.
            NodeList nodeList = document.getElementsByTagNameNS("http://fsrar.ru/WEGAIS/Ticket", "DocType");
            String docType = "";
            if (nodeList.getLength() == 1) {
                docType = nodeList.item(0).getTextContent();
            }
            log.debug("Ticket для DocType: [{}]", docType);

            // Same rules as the request counter: decrement when positive, warn at 0, reset a
            // negative value to 0.
            if (DocType.ASCP.toString().equals(docType.toUpperCase())) {
                long count = counterService.getCount("SEND_ASCP_COUNTER");
                if (count > 0) {
                    counterService.decrement("SEND_ASCP_COUNTER");
                } else {
                    if (count == 0) {
                        log.warn("Пришел тикет, но счетчик ответов АСКП равен нулю");
                    } else {
                        log.warn("Счетчик ответов АСКП меньше нуля");
                        counterService.update(0L, "SEND_ASCP_COUNTER");
                    }
                }
            }
        }
    }

    /**
     * Reads the whole data file as UTF-8 and derives the ticket state from it. Success (state 2)
     * deletes the ticket and recounts. Any other state is saved on the ticket, and the reply is
     * copied to Error_ plus the UUID in the same directory as the data file.
     */
    private void processTicketReply(TicketEnvelope ticketEnvelope, ServerDocumentEnvelope doc) throws
            IOException, ParserConfigurationException, SAXException {
        File dataFile = appConfig.getDataFile(doc.getFileId());
        final byte[] bytes = FileUtils.readFileToByteArray(dataFile);
        String receipt = new String(bytes, StandardCharsets.UTF_8);
        log.info("Содержимое документа: [{}]", receipt);
        // parseReplyState returns only 2 or 12, so the else branch always writes 12.
        int newState = parseReplyState(receipt);

        String uuid = ticketEnvelope.getUuid();
        if (newState == 2) {
            log.info("Документ Cheque c UUID: [{}] - успешная фиксация на сервере ЕГАИС", uuid);
            ticketService.deleteByUuid(uuid);
            countManager.recount();
        } else {
            log.info("Документ Cheque c UUID: [{}] - ошибка фиксации на сервере ЕГАИС", uuid);
            ticketService.updateStateById(ticketEnvelope.getId(), newState);
            String nameErrorFile = "Error_" + uuid;
            File dataFileWithError = FileUtils.getFile(dataFile.getParentFile(), nameErrorFile);
            FileUtils.copyFile(dataFile, dataFileWithError);
            log.info("Ответ сервера сохранен в файл: [{}]", dataFileWithError.getAbsolutePath());
        }
    }

    /**
     * State 2 requires no "error" elements and exactly one "a" element anywhere in the document;
     * every other combination gives 12. Example: one a and zero error gives 2, two a gives 12, one
     * a with one error gives 12.
     */
    private int parseReplyState(String reciept) throws ParserConfigurationException, SAXException, IOException {
        int newState;
        Document document = parseXml(reciept);
        NodeList errors = document.getElementsByTagName("error");
        int err_amount = errors.getLength();
        NodeList a = document.getElementsByTagName("a");
        int carrier_amount = a.getLength();

        if (err_amount == 0 && carrier_amount == 1) {
            newState = 2;
        } else {
            newState = 12;
        }

        return newState;
    }

    /**
     * Anything before the first '<' is dropped before parsing. If the text has no '<', indexOf
     * returns -1 and substring(-1) throws StringIndexOutOfBoundsException, which the per-file
     * catch counts as a failure.
     */
    private static Document parseXml(String xml) throws ParserConfigurationException, SAXException, IOException {
        int i = xml.indexOf('<');
        if (i != 0) {
            xml = xml.substring(i);
        }

        InputSource inputSource = new InputSource(new StringReader(xml));
        return ByteEncoder.newDocumentBuilder().parse(inputSource);
    }

    /**
     * Removes appHome/xml/<uuid> if it is a regular file. An empty UUID, a missing path or a
     * directory is ignored, and a failed delete is only logged.
     */
    private void deleteTempXmlFile(String uuid) {
        if (uuid.isEmpty()) {
            return;
        }
        File xmlFileDir = new File(appHome, "xml");
        File xmlFile = new File(xmlFileDir, uuid);

        if (!xmlFile.exists()) {
            return;
        }
        if (xmlFile.isDirectory()) {
            return;
        }
        log.info("Удаление временного файла: {}", xmlFile.getPath());
        try {
            Files.delete(xmlFile.toPath());
        } catch (Exception e) {
            log.warn("Не удалось удалить файл: {}", xmlFile.getAbsolutePath(), e);
        }
    }

    /**
     * Chooses between a cheque receipt (local ticket with the reply id), a type A reply with no
     * ticket (ignored), and anything else (stored through storeDocument). Exceptions propagate to
     * the per-file handler.
     */
    private void processDocument(ServerDocumentEnvelope doc) throws
            ParserConfigurationException, SAXException, IOException {

        String uuidReplyId = doc.getReplyId();
        TicketEnvelope ticketEnvelope = ticketService.getTicket(uuidReplyId);
        if (ticketEnvelope != null) {
            log.info("Тип документа - квитанция на чек [{}] с UUID [{}]", ticketEnvelope.getTicketType(), uuidReplyId);
            processTicketReply(ticketEnvelope, doc);
            deleteTempXmlFile(doc.getReplyId());
            deleteDownloadedFile(appConfig.getDataFile(doc.getFileId()));

        } else if ("A".equalsIgnoreCase(doc.getDocType())) {
            log.debug("Чек ReplyId: [{}] уже был обработан и удален", doc.getReplyId());

        } else {
            log.info("Получен оптовый документ. ReplyId: [{}] FileId: [{}]", doc.getReplyId(), doc.getFileId());
            storeDocument(doc);
        }
    }

    /**
     * A missing file returns quietly. Deletion depends on deleteDownloadedFiles, and a failure is
     * only logged.
     */
    private void deleteDownloadedFile(File file) {
        if (!file.exists()) {
            return;
        }
        if (deleteDownloadedFiles) {
            log.info("Удаление временного файла: {}", file.getAbsolutePath());
            try {
                Files.delete(file.toPath());
            } catch (Exception e) {
                log.warn("Не удалось удалить файл: {}", file.getAbsolutePath(), e);
            }

        } else {
            log.debug("Удаление временных файлов, полученных с сервера ЕГАИС, отключено");
        }
    }

    /**
     * Получение документов с сервера ЕГАИС c использованием RESTful Web-service
     */
    public final void downloadRestDocuments() {
        log.info("[RESTful] Получение документов с сервера ЕГАИС");

        // Every REST call is wrapped in keyMaster.lock and an unlock in finally. The key is
        // checked only once, before the first listing.
        try {
            keyMaster.lock();
            String[] docs;
            try {
                connectionValidator.checkKey();
                docs = restReceiver.getDocumentUrls();
                // A successful listing clears any previous RSA error.
                rsaStateController.resetError();
            } finally {
                keyMaster.unlock();
            }

            // Batches repeat until the listing is empty, as in the SOAP loop.
            while (docs.length != 0) {
                // 404 responses are counted per batch to detect a listing whose documents are all
                // gone.
                int rest404Count = 0;
                log.info("[RESTful] Найдено документов для получения: {}", docs.length);

                for (String doc : docs) {
                    keyMaster.lock();
                    try {
                        restReceiver.download(doc);
                        // The confirmation id is the text after the last '/'; a URL ending in /42
                        // confirms id 42.
                        String id = StringUtils.substringAfterLast(doc, "/");
                        restReceiver.confirm(id);
                        log.debug("[RESTful] На сервер отправлено уведомление о том, что файл [{}] загружен", doc);
                        rsaStateController.resetError();
                    } catch (RestNotFoundException notFound) {
                        rest404Count++;
                        log.warn("[RESTful] Не найдено документов на сервере: {}", rest404Count);
                    } catch (Exception e) {
                        // A crypto fault is absorbed only when no RSA error is recorded yet. The
                        // error is then recorded, SSL is reinitialised and the next document is
                        // tried. A second fault, or any other exception, is rethrown and ends the
                        // whole run.
                        if (CryptoExceptions.isCryptoFault(e) && !rsaStateController.hasError()) {
                            rsaStateController.setError(e.toString());
                            connectionValidator.reinitSsl();
                            // continue still runs the finally block, so the lock is released
                            // before the next document.
                            continue;
                        }
                        throw e;
                    } finally {
                        keyMaster.unlock();
                    }
                }

                // If every document in the batch returned 404, the run stops instead of listing
                // again. Example: 5 URLs and 5 not-found responses.
                if (rest404Count == docs.length) {
                    throw new IllegalStateException("[RESTful] На сервере не найдено [" + rest404Count + "] документов из [" + docs.length + "] в списке для загрузки");
                }

                keyMaster.lock();
                try {
                    docs = restReceiver.getDocumentUrls();
                    rsaStateController.resetError();
                } finally {
                    keyMaster.unlock();
                }
            }
        } catch (Throwable e) {
            // Throwable is caught so that the scheduled task ends normally; only crypto faults are
            // recorded in the RSA state.
            log.error("[RESTful] Ошибка при получении документов с сервера", e);
            if (CryptoExceptions.isCryptoFault(e)) {
                rsaStateController.setError(e.toString());
            }
        }
    }
}
