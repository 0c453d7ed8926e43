/*
 * Receives retail cheque XML from cash registers over HTTP under /xml, checks it, signs it, stores
 * it for later sending and answers with a signed receipt; a GET returns the timestamp of the
 * oldest buffered cheque. A POST either runs processPost directly or, in timeout mode, runs it on
 * a pool thread and abandons it after a time limit. processPost parses the cheque with a
 * type-specific handler, locks its cashbox, starts online and filter mark checks in parallel with
 * signing, stores the ticket, moves its marks in the filter, and then writes the receipt. When the
 * client has gone or the time limit has passed, the stored ticket and the filter changes are
 * undone. The executor, the static BufferController date and the per-cashbox locks are shared by
 * all requests.
 */
package ru.branora.transport.backbone.http.controller.workflow;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.apache.derby.iapi.error.StandardException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.branora.transport.backbone.service.SignService;
import ru.branora.transport.backbone.service.TokenService;
import ru.branora.transport.crypto.CryptoExceptions;
import ru.branora.transport.crypto.SignResult;
import ru.branora.transport.persist.domain.document.TicketEnvelope;
import ru.branora.transport.persist.model.enums.TicketType;
import ru.branora.transport.persist.service.TicketService;
import ru.branora.transport.util.CashboxLocker;
import ru.branora.transport.util.CertAttributes;
import ru.branora.transport.util.XmlUtils;
import ru.branora.transport.validate.BufferController;
import ru.branora.transport.validate.bloom.FilterBroker;
import ru.branora.transport.validate.bloom.FilterMode;
import ru.branora.transport.validate.retail.ChequeAdapter;
import ru.branora.transport.validate.retail.ChequeHandler;
import ru.branora.transport.validate.retail.ChequeHandlerFactory;
import ru.branora.transport.validate.retail.ChequeResult;
import ru.branora.transport.validate.retail.FilterResult;
import ru.branora.transport.ws.sender.count.CountManager;

@RestController
@RequestMapping("/xml")
@Api(description = "Работа с розничными документами", tags = {"workflow-cheque"})
@ApiResponses({
        @ApiResponse(code = 500, message = "Processing error"),
        @ApiResponse(code = 404, message = "Not found")
})
public class WorkflowChequeController {
    private static final Logger log = LoggerFactory.getLogger(WorkflowChequeController.class);
    // A separate named logger records each request's main steps under the random hex transaction
    // ID made in processPost, so the lines of one cheque can be grepped together.
    private static final Logger transactionLog = LoggerFactory.getLogger("transactionLogger");
    // Only barcodes of exactly 150 characters take part in the filter checks and in the
    // NOT_UPDATED warning; shorter or longer barcodes are skipped there. commitFilter and
    // rollbackFilter still move every barcode, whatever its length.
    private static final int DATAMATRIX_LENGTH = 150;

    private final TicketService ticketService;
    private final FilterBroker filterBroker;
    private final CashboxLocker cashboxLocker;
    private final SignService signService;
    private final TokenService tokenService;
    private final CountManager countManager;
    private final ChequeHandlerFactory chequeHandlerFactory;

    // A cached pool that creates threads on demand and reuses idle ones. It is shared by the
    // timeout wrapper, the online barcode checks and the filter checks, so one POST can occupy up
    // to three pool threads at once.
    private ExecutorService executorService = Executors.newCachedThreadPool();

    // When true, post runs processPost on a pool thread and interrupts it after timeoutPostModeMs.
    // processPost then polls Thread.interrupted() at fixed checkpoints instead of relying on
    // writer.checkError() to notice that the client is gone.
    @Value("${timeout.post.mode.enable:false}")
    private boolean timeoutPostModeEnable;

    // The wait in milliseconds for the whole cheque in timeout mode; the default of 10000 gives
    // ten seconds.
    @Value("${timeout.post.mode.ms:10000}")
    private int timeoutPostModeMs;

    // A master switch for every mark-filter step: the pre-sign check, the NOT_UPDATED warning, and
    // the commit and rollback of the filter after storing.
    @Value("${filter.enable:true}")
    private boolean filterEnable;

    // When true, cheques with marks are sent to chequeHandler.checkBarcodes on a pool thread while
    // signing runs.
    @Value("${check.barcodes.before.sign:true}")
    private boolean checkBarcodesBeforeSign;

    // The base address of the search link that generateSearchURL puts into the receipt.
    @Value("${search.address}")
    private String searchURL;

    // Cheques with at least this many bottles wait bigCheckBarcodesFutureGetTimeoutSeconds for the
    // online check, and smaller ones wait checkBarcodesFutureGetTimeoutSeconds. With the defaults,
    // 50 bottles wait 20 s and 49 bottles wait 5 s.
    @Value("${processing.barcodes.big.cheque.threshold:50}")
    private int bigChequeThreshold;

    @Value("${processing.barcodes.future.get.timeout.seconds:5}")
    private int checkBarcodesFutureGetTimeoutSeconds;

    @Value("${processing.barcodes.big.cheque.future.get.timeout.seconds:20}")
    private int bigCheckBarcodesFutureGetTimeoutSeconds;

    // When true, a cheque that fails only the BK pattern check is rewritten by the handler into a
    // badbar cheque. That cheque is stored, but the client still receives the original validation
    // error.
    @Value("${do.badbar:true}")
    private boolean doBadbar;

    // Decides what happens when the online check result cannot be obtained in time or fails to
    // arrive. When false the cheque goes on; when true it is rejected with an error answer.
    @Value("${datamatrix.mode.enable:false}")
    boolean datamatrixModeEnable;

    @ApiOperation("Запрос получения даты самого старого чека")
    @GetMapping(produces = "text/xml")
    public String get() {
        log.debug("Запрос получения даты самого старого чека");
        //берем самую старую дату из буфера
        Date minDate = BufferController.getMinDate();
        String xml = minDate == null ?
                XmlUtils.createEmptyAnswer() :
                XmlUtils.createValueAnswer("timestamp", String.valueOf(minDate.getTime()));
        log.debug("Ответ на запрос получения даты самого старого чека [{}]", xml);
        return xml;
    }

    // The single entry point for cheques. type selects the handler, in any letter case, and
    // defaults to Cheque. The reply is always written directly to the servlet response, so the
    // method returns nothing.
    @ApiOperation(value = "Отправка розничного документа в ЕГАИС", response = String.class)
    @PostMapping(produces = "text/xml")
    public void post(@RequestParam(defaultValue = "Cheque") String type,
                     MultipartFile xml_file,
                     HttpServletResponse response) throws IOException {

        // Each request checks whether the filter settings have been updated and starts an update
        // if not. The update runs alongside this request, so processPost may still read
        // FilterMode.NOT_UPDATED.
        if (!filterBroker.isUpdated()) {
            filterBroker.startUpdate();
            log.info("Запущено обновление настроек");
        }

        // Both branches read the whole uploaded file into memory first. A request without the
        // xml_file part makes xml_file null, and getBytes then throws NullPointerException before
        // any reply is written.
        if (timeoutPostModeEnable) {
            processPostWithTimeout(type, xml_file.getBytes(), response);
        } else {
            processPost(type, xml_file.getBytes(), response);
        }

        // The counter grows only when processing returns without throwing. Cheques answered with
        // an error XML count too, because processPost turns almost every failure into a written
        // reply.
        countManager.increment();
    }

    // @SneakyThrows lets InterruptedException from done.await() leave the method unchecked. The
    // response object is shared with the pool thread, so this thread must not write to it until
    // that thread has finished.
    @SneakyThrows
    private void processPostWithTimeout(final String type,
                                        final byte[] data,
                                        HttpServletResponse response) throws IOException {
        log.debug("Timeout - Запуск обработки HTTP запроса в параллельном потоке");
        // The worker counts the latch down in a finally block, so await() returns only after
        // processPost on the pool thread has stopped touching the response. This is true whether
        // that call ends normally or throws.
        CountDownLatch done = new CountDownLatch(1);
        Future<Void> future = executorService.submit(() -> {
            try {
                processPost(type, data, response);
            } finally {
                done.countDown();
            }
            return null;
        });

        log.debug("Timeout - Начало ожидания таймаут: [{}] мс", timeoutPostModeMs);
        try {
            // Throws TimeoutException if processPost is still running after timeoutPostModeMs.
            // With the default, that means ten seconds.
            future.get(timeoutPostModeMs, TimeUnit.MILLISECONDS);
            log.debug("Timeout - Ожидание завершено успешно: [{}] мс", timeoutPostModeMs);
        } catch (TimeoutException ex) {
            log.error("Timeout - Ожидание завершено по истечении таймаута", ex);
            // прерываем параллельный поток и ждём его завершения: после него ответ больше никто не пишет
            future.cancel(true);
            done.await();
            response.sendError(HttpServletResponse.SC_REQUEST_TIMEOUT);
        } catch (InterruptedException | ExecutionException ex) {
            log.error("Timeout - Ошибка обработки HTTP запроса в параллельном потоке", ex);
            future.cancel(true);
            done.await();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            // If the task has already completed, this cancel has no effect; it only matters on
            // paths where the task is still running.
            future.cancel(true);
        }
    }

    // On success it returns after writing the receipt. On silent aborts it returns without
    // writing, and the timeout wrapper then answers. Every other failure is caught by the outer
    // catches and written as an error XML with status 500.
    private void processPost(final String type,
                             byte[] data,
                             HttpServletResponse response) throws IOException {
        log.info("Получен {}", type);
        // A random 64-bit value in hex, used only to tie transaction log lines together. It is not
        // checked for uniqueness.
        final String transactionID = Long.toHexString(new Random().nextLong());
        transactionLog.info("ID: [{}] - Получен {}", transactionID, type);

        //выставляем в хэдере ответа кодировку
        response.setContentType("text/xml; charset=utf-8");
        response.setCharacterEncoding("UTF-8");
        // The status starts at 200 and is changed later only on the 403 cashbox path and on the
        // error path at the end.
        response.setStatus(HttpServletResponse.SC_OK);

        // PrintWriter does not throw on I/O errors, so a client disconnect shows up only through
        // writer.checkError(). That is why the code checks it at several points.
        PrintWriter writer = response.getWriter();

        // The mode is read once, so every later filter decision in this request uses the same
        // value even if the broker changes mode meanwhile.
        FilterMode filterMode = filterBroker.getMode();

        String answer; //xml ответ с кв или с ошибкой
        // The same UUID serves as the stored ticket uuid, the id in the search link and the key
        // passed to the online check.
        String transportId = XmlUtils.generateUuid();//генерируем уникальный идентификатор текущей транзакции
        try {

            ChequeHandler chequeHandler;
            // An unknown type becomes IllegalStateException. The outer catch writes it as an error
            // answer with status 500.
            if ((chequeHandler = chequeHandlerFactory.getHandler(type.toLowerCase())) == null) {
                throw new IllegalStateException("Неизвестный тип чека: " + type);
            }

            // These preconditions run before parsing, so a missing or mismatched RSA certificate
            // rejects every cheque, whatever its content.
            if (tokenService.isRsaCertificateMissing()) {
                throw new IllegalStateException("Отсутствует RSA сертификат");
            }

            if (!tokenService.isFsrarIdValid()) {
                throw new IllegalStateException("FSRAR_ID (CN RSA сертификата) на используемом ключе не соответствует FSRAR_ID " +
                        "первичной инициализации УТМ.");
            }

            //проверка актуальности сертификата ГОСТ
            checkGostCertificateValidity();

            // isBadbar marks a cheque rewritten after a BK pattern failure. Such cheques skip mark
            // checks, interrupt checkpoints and transaction logging. exception keeps the original
            // parse error so it can be reported to the client later.
            boolean isBadbar = false;
            Throwable exception = null;

            ChequeAdapter chequeAdapterTmp = null;
            try {
                // The handler parses and validates the raw bytes. Any failure, except the BK
                // pattern case below, becomes IllegalArgumentException and is answered as a parse
                // or validation error.
                chequeAdapterTmp = chequeHandler.parse(data);
            } catch (Exception e) {
                log.error("Ошибка разбора и валидации тикета", e);
                // Only a validator message containing this exact BK pattern text triggers the
                // badbar path, and only when doBadbar is on. Any other message, or a null one, is
                // rethrown as-is.
                if (e.getMessage() != null && doBadbar &&
                        e.getMessage().contains("is not facet-valid with respect to pattern '\\d\\d[a-zA-Z0-9]{21}\\d[0-1]\\d[0-3]\\d{10}[a-zA-Z0-9]{31}|[a-zA-Z0-9]{40}' for type 'BK'")) {
                    //обрабатываем ошибку валидации -> формируем чек с badbar
                    log.info("Создается ChequeIncident");
                    isBadbar = true;
                    exception = e;
                    try {
                        // data is replaced, so signing, logging and storage below all use the
                        // rewritten bytes rather than the bytes that were received.
                        data = chequeHandler.createBadbarCheque(data).getBytes(StandardCharsets.UTF_8);
                        chequeAdapterTmp = chequeHandler.parse(data);
                    } catch (Exception ex) {
                        log.error("Ошибка создания badbar чека", ex);
                        //хотели обработать badbar, а получили ошибку разбора xml - возвращаем исходное исключение
                        throw new IllegalArgumentException(e);
                    }
                } else {
                    throw new IllegalArgumentException(e);
                }
            }

            // An effectively final copy, needed because the lambdas submitted below capture it.
            final ChequeAdapter chequeAdapter = chequeAdapterTmp;
            // Thread.interrupted() clears the flag when it reports it, so each checkpoint consumes
            // an interrupt. Because of the && order, the flag is read and cleared only in timeout
            // mode. Returning here writes nothing; the wrapper then sends 408.
            if(timeoutPostModeEnable && Thread.interrupted() && !isBadbar) {
                log.warn("[Timeout] - Обработка чека прервана по истечении таймаута.");
                transactionLog.info("ID: [{}] - Обработка чека прервана по истечении таймаута.", transactionID);
                return;
            }

            //проверка разблокировки кассы предыдущим документом в чеке
            if (chequeAdapter.getCashbox() != null &&
                    !cashboxLocker.tryLock(chequeAdapter.getCashbox())) {
                // Another request for the same cashbox still holds its lock. This return happens
                // before the try whose finally unlocks, so a lock that this request never got is
                // not released. A cheque without a cashbox is never locked.
                log.warn("Подпись предыдущего чека не завершена.");
                transactionLog.warn("ID: [{}] - Подпись предыдущего чека не завершена.", transactionID);
                final String signIsNotFinishedYet = XmlUtils.createErrorAnswer("Подпись предыдущего чека не завершена.");
                // The refusal is answered with 403 plus an error XML rather than with the 500 used
                // for the other errors.
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                writer.write(signIsNotFinishedYet);
                transactionLog.error("ID: [{}] - Отправлена информация об ошибке: [{}]", transactionID, signIsNotFinishedYet);
                return;
            }

            // Declared outside the try so the finally block can cancel whichever futures were
            // started.
            Future<ChequeResult> onlineFuture = null;
            Future<FilterResult> filterFuture = null;
            try {
                // The online check runs in parallel with signing; its result is read only after
                // the signature exists.
                if (!isBadbar && checkBarcodesBeforeSign && chequeAdapter.hasMarks()) { //отправка на сервис валидации бутылок перед попыткой подписи
                    log.debug("Future - запуск");
                    //асинхронно валидируем items in cheque
                    onlineFuture = executorService.submit(() -> chequeHandler.checkBarcodes(chequeAdapter, transportId));
                }

                // The filter check runs only when the broker is ACTIVE; the NOT_UPDATED case is
                // handled later without a future.
                if (!isBadbar && filterEnable && filterMode == FilterMode.ACTIVE &&
                        chequeAdapter.hasMarks()) {
                    log.debug("Filter - запуск");
                    // асинхронно проверяем коды маркировки по остаткам в фильтре
                    filterFuture = executorService.submit(() -> {
                        // Stays null if the check throws. A null result is later reported as a
                        // filter failure rather than as a pass.
                        FilterResult invalidCheque = null;
                        try {
                            // For a return, marks already present in the filter are invalid; for a
                            // sale, marks missing from it are invalid. For example, a sale with
                            // two 150-character marks where only one is in the filter gives SALE
                            // with the other mark.
                            if (chequeAdapter.isReturn()) {
                                log.debug("[Filter] - Чек возврата");
                                List<String> inFilter = chequeAdapter
                                        .getBottles()
                                        .stream()
                                        .map(bottle -> bottle.getBarcode())
                                        .filter(barcode -> {
                                            if (barcode.length() == DATAMATRIX_LENGTH && filterBroker.contains(barcode)) {
                                                return true;
                                            } else {
                                                return false;
                                            }
                                        }).collect(Collectors.toList());
                                invalidCheque = new FilterResult(TicketType.RETURN, inFilter);
                            } else {
                                List<String> notInFilter = chequeAdapter
                                        .getBottles()
                                        .stream()
                                        .map(bottle -> bottle.getBarcode())
                                        .filter(barcode -> {
                                            if (barcode.length() == DATAMATRIX_LENGTH && !filterBroker.contains(barcode)) {
                                                return true;
                                            } else {
                                                return false;
                                            }
                                        }).collect(Collectors.toList());
                                invalidCheque = new FilterResult(TicketType.SALE, notInFilter);
                            }
                        } catch (Exception e) {
                            log.error("[Filter] Ошибка при проверке", e);
                        }
                        return invalidCheque;
                    });
                }

                // A second checkpoint, after both checks have started. Returning here still
                // cancels them and unlocks the cashbox in the finally block.
                if (timeoutPostModeEnable && Thread.interrupted() && !isBadbar) {
                    log.warn("[Timeout] - Обработка чека прервана по истечении таймаута.");
                    transactionLog.info("ID: [{}] - Обработка чека прервана по истечении таймаута.", transactionID);
                    return;
                }

                // A cashbox, shift, number, BillNumber or TTNNumber that is null is left out of
                // the log line rather than printed as null.
                if (!isBadbar) {
                    transactionLog.info("ID: [{}] - Подпись чека [" +
                                    ", transportId: {}" +
                                    ", type: {}" +
                                    "{}{}{}{}{}" +
                                    ", дата: {}]",
                            transactionID, transportId, chequeAdapter.getType().getName(),
                            chequeAdapter.getCashbox() != null ? ", касса: " + chequeAdapter.getCashbox() : "",
                            chequeAdapter.getShift() != null ? ", смена: " + chequeAdapter.getShift() : "",
                            chequeAdapter.getNumber() != null ? ", чек: " + chequeAdapter.getNumber() : "",
                            chequeAdapter.getBillNumber() != null ? ", BillNumber: " + chequeAdapter.getBillNumber() : "",
                            chequeAdapter.getTtnNumber() != null ? ", TTNNumber: " + chequeAdapter.getTtnNumber() : "",
                            chequeAdapter.getDate());
                }
                // Decoding with the UTF-8 name may throw UnsupportedEncodingException, which the
                // outer catch reports as a signing error.
                log.debug("Подпись чека {} [{}] ", transportId, new String(data, "UTF-8"));

                // The plain signature goes into the receipt and into the stored signature as
                // Base64. The easy signature is stored as the ticket digest.
                SignResult sign = signService.signData(data);
                byte[] plainSignData = sign.getPlainSignature(); // PLAIN подпись
                byte[] easySignData = sign.getEasySignature(); // EASY подпись
                log.debug("Подписан чек: {}", transportId);
                String plainSign = XmlUtils.encodeSignature(plainSignData);
                if (!isBadbar) {
                    transactionLog.info("ID: [{}] - Чек подписан [{}]", transactionID, plainSign);
                }

                if (timeoutPostModeEnable && Thread.interrupted() && !isBadbar) {
                    log.warn("[Timeout] - Обработка чека прервана по истечении таймаута.");
                    transactionLog.info("ID: [{}] - Обработка чека прервана по истечении таймаута.", transactionID);
                    return;
                }

                // Set when the filter finds bad marks, fails, or is not yet updated. It is thrown
                // only when the online check reports an internal error, so a filter problem on its
                // own never rejects the cheque.
                String filterFailMsg = null;
                //получаем результат проверки марок
                if (!isBadbar && filterFuture != null && filterEnable &&
                        filterMode == FilterMode.ACTIVE &&
                        chequeAdapter.hasMarks()) {
                    log.debug("Filter - Получение результата...");
                    try {
                        // Waits with no time limit, until the filter task ends or this thread is
                        // interrupted.
                        final FilterResult invalidCheque = filterFuture.get();
                        final List<String> invalidMarks = invalidCheque == null ? null : invalidCheque.getInvalidMarks();
                        // The result is null when the filter task caught an exception, since it
                        // then returned null.
                        if (invalidMarks == null) {
                            filterFailMsg = "Filter - Ошибка проверки invalidMarks == null";
                            log.warn(filterFailMsg);
                            log.error("Filter - Ошибка проверки: invalidMarks == null");
                        } else if (!invalidMarks.isEmpty()) {
                            log.warn("Filter - Найдены невалидные марки");
                            // There is no default branch; a result of any other type leaves
                            // filterFailMsg unset even though marks were flagged.
                            switch (invalidCheque.getType()) {
                                case SALE:
                                    filterFailMsg =
                                            String.format("Filter - [Продажа] Данные марки отсутствуют на остатках: %s",
                                                    invalidMarks.toString());
                                    break;
                                case RETURN:
                                    filterFailMsg =
                                            String.format("Filter - [Возврат] Данные марки присутствуют на остатках: %s",
                                                    invalidMarks.toString());
                                    break;

                            }
                            log.warn(filterFailMsg);
                        }
                        log.debug("Filter - Проверка завершена");
                    } catch (InterruptedException | ExecutionException ex) {
                        filterFailMsg = "Filter - Ошибка получения результата проверки марок";
                        log.error(filterFailMsg, ex);
                        if (ex instanceof InterruptedException) {
                            //восстанавливаем состояние прерванности потока
                            Thread.currentThread().interrupt();
                        }
                    }
                }

                // The filter settings have not been loaded yet. Any 150-character mark on the
                // cheque means the filter could not vouch for it, which is recorded as a filter
                // problem.
                if (!isBadbar && filterEnable && filterMode == FilterMode.NOT_UPDATED) {
                    final List<String> resultingMarks = chequeAdapter
                            .getBottles()
                            .stream()
                            .map(bottle -> bottle.getBarcode())
                            .filter(barcode -> {
                                if (barcode.length() == DATAMATRIX_LENGTH) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }).collect(Collectors.toList());
                    if (!resultingMarks.isEmpty()) {
                        filterFailMsg = "Filter - Настройки еще не обновлены";
                        log.warn(filterFailMsg);
                    } else {
                        log.debug("Filter - Новые марки отсутствуют");
                    }
                }

                // onlineFuture is non-null only when the check was started above, so this branch
                // waits only for checks that exist.
                if (!isBadbar && onlineFuture != null && chequeAdapter.hasMarks()) {
                    //получаем результат future
                    //сроки ожидания результата валидации
                    final int checkBarcodesTimeout = (chequeAdapter.getBottles().size() >= bigChequeThreshold) ?
                            bigCheckBarcodesFutureGetTimeoutSeconds :
                            checkBarcodesFutureGetTimeoutSeconds;
                    log.debug("Future - Лимит ожидания проверки позиций чека: {} сек", checkBarcodesTimeout);
                    try {
                        log.debug("Future - Получение результата...");
                        // The wait depends on the number of bottles, as set by bigChequeThreshold.
                        final ChequeResult result = onlineFuture.get(checkBarcodesTimeout, TimeUnit.SECONDS);
                        //обрабатываем результат валидации
                        if (result.isError()) {
                            log.error("Future - Ошибка проверки позиций чека: {}", result.getMessage());
                            throw (IllegalStateException) result.getException();
                        }
                        //если проблема внутренняя - мы не можем проверить чек на валидность
                        if (result.isInternalError()) {
                            log.warn("Future - Внутренняя ошибка проверки позиций чека: {}", result.getMessage());
                            if (filterFailMsg != null) {
                                //проблема с фильтром, обрабатываем
                                throw new IllegalStateException(filterFailMsg);
                            }
                        }
                        log.debug("Future - завершено: {}", result.getMessage());
                    } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                        log.error("Future - Ошибка получения результата проверки позиций чека.", ex);
                        if (ex instanceof InterruptedException) {
                            //восстанавливаем состояние прерванности потока
                            Thread.currentThread().interrupt();
                        }

                        if (!datamatrixModeEnable) {
                            //если не смогли дождаться ответа -> пропускаем
                        } else {
                            //если не смогли дождаться ответа -> ошибка
                            throw new IllegalStateException("Ошибка получения результата проверки позиций чека.");
                        }
                    }
                }

                //обрабатываем сигнал об обрыве соединения (прерывание процесса)
                if (timeoutPostModeEnable && Thread.interrupted() && !isBadbar) {
                    log.warn("[Timeout] - Обработка чека прервана по истечении таймаута.");
                    transactionLog.info("ID: [{}] - Обработка чека прервана по истечении таймаута.", transactionID);
                    return;
                }

                // Outside timeout mode, a broken client connection at this point aborts before
                // anything is stored. AbortException is caught below and ends the request without
                // writing a reply.
                if(!timeoutPostModeEnable && !isBadbar && writer.checkError()) {
                    log.warn("Касса разорвала соединение. Отправка чека на сервер ЕГАИС отменена.");
                    transactionLog.warn("ID: [{}] - Касса разорвала соединение. Отправка чека на сервер ЕГАИС отменена.", transactionID);
                    throw new AbortException();
                }

                //сохраняем данные в БД
                TicketEnvelope ticketEnvelope = new TicketEnvelope();
                // The ticket is stored with state 30 and attempt 0. State 0 is set only after the
                // first receipt byte reaches the client, and the failure paths below delete the
                // row.
                ticketEnvelope.setAttempt(0);
                ticketEnvelope.setContent(data);
                ticketEnvelope.setUuid(transportId);
                ticketEnvelope.setDigest(easySignData);
                ticketEnvelope.setCreateTimestamp(chequeAdapter.getTimestamp());
                // getEncoded returns the DER form of the signing certificate, which is stored as
                // Base64 next to the Base64 plain signature.
                ticketEnvelope.setCertificate(Base64.getEncoder().encodeToString(signService.getCertificate().getEncoded()));
                ticketEnvelope.setSignature(Base64.getEncoder().encodeToString(plainSignData));//сохраняем подпись plain
                // The document date is formatted from the cheque timestamp in the JVM default time
                // zone, for example 2000-01-31.
                ticketEnvelope.setDocDate(new SimpleDateFormat("yyyy-MM-dd").format(chequeAdapter.getTimestamp()));
                ticketEnvelope.setState(30);
                ticketEnvelope.setTicketType(type);

                if (isBadbar) {
                    log.debug("Сохранение данных для последующей отправки: {}", chequeAdapter);
                } else {
                    log.info("Сохранение данных для последующей отправки: {}", chequeAdapter);
                }

                //сохраняем
                ticketEnvelope = ticketService.insert(ticketEnvelope);

                // The shared oldest date is set only when the buffer is empty, so the value
                // returned by GET is never moved forward by newer cheques.
                if (BufferController.getMinDate() == null) {
                    //если список пуст обновляем
                    BufferController.setBufferDate(chequeAdapter.getTimestamp());
                }
                log.debug("Результат сохранения данных: {}", ticketEnvelope);

                // Marks are moved only after the ticket row exists. If that move fails, the row is
                // deleted and the partial filter changes are reversed before the FilterException
                // goes on to the error answer.
                if (filterEnable && filterMode == FilterMode.ACTIVE) {
                    //выполняем перемещение марок в фильтре
                    try {

                        commitFilter(chequeAdapter);

                    } catch (FilterException filterException) {
                        log.error("Ошибка работы фильтра");
                        log.warn("Будет произведена отмена сохранения чека в БД.");
                        deleteTicket(ticketEnvelope);
                        log.warn("Отправка чека на сервер ЕГАИС отменена.");
                        transactionLog.warn("ID: [{}] - Ошибка работы фильтра. Отправка чека на сервер ЕГАИС отменена.", transactionID);
                        log.warn("Будет произведена отмена изменений в фильтре.");
                        rollbackFilter(chequeAdapter);
                        throw filterException;
                    }
                }

                // This inner try handles only a lost client or a timeout after storing. Those two
                // cases undo the ticket and the filter; other failures go on to the general error
                // handling.
                try {
                    //в случае badbar чека кинуть исключение в catch с сообщением исключения, вызванного ошибкой валидации
                    if (isBadbar) {
                        // A badbar cheque stays stored with state 30 and its filter moves kept.
                        // The client receives the original validation error as an
                        // IllegalArgumentException answer.
                        throw new IllegalArgumentException(exception);
                    }

                    // The search link and the plain signature make up the receipt XML.
                    String searchUrl = generateSearchURL(transportId, chequeAdapter.getDate());
                    answer = XmlUtils.createTicketAnswer(plainSign, searchUrl, false);

                    // A late timeout after storing undoes both the row and the filter moves, so
                    // the server never keeps a cheque whose receipt did not reach the client.
                    if (timeoutPostModeEnable && Thread.interrupted()) {
                        log.warn("[Timeout] - Обработка чека прервана по истечении таймаута.");
                        transactionLog.info("ID: [{}] - Обработка чека прервана по истечении таймаута.", transactionID);
                        log.warn("Будет произведена отмена сохранения чека в БД.");
                        deleteTicket(ticketEnvelope);
                        log.warn("Отправка чека на сервер ЕГАИС отменена.");
                        transactionLog.warn("ID: [{}] - Таймаут соединения с кассой истек. Отправка чека на сервер ЕГАИС отменена.", transactionID);
                        if (filterEnable && filterMode == FilterMode.ACTIVE) {
                            log.warn("Будет произведена отмена изменений в фильтре.");
                            rollbackFilter(chequeAdapter);
                        }
                        return;
                    }

                    //проверка связи с кассой перед отправкой чека на сервер ЕГАИС
                    writer.write("<");
                    // Only "<" has been written at this point. checkError() flushes it, so a
                    // failure here means the client is gone before the receipt could be sent. That
                    // reaches the rollback catch below.
                    if(!timeoutPostModeEnable && writer.checkError()) {
                        throw new IllegalStateException("Касса разорвала соединение.");
                    }

                    try {
                        //меняем статус записи чека
                        ticketEnvelope.setState(0);
                        // An interrupted Derby call shows up as a root StandardException with
                        // SQLState 08000. Here it is treated as a timeout, and the ticket and
                        // filter changes are rolled back.
                        ticketService.updateStateById(ticketEnvelope.getId(), ticketEnvelope.getState());
                    } catch (Exception e) {
                        Throwable t;
                        if ((t = CryptoExceptions.getRootCause(e)) instanceof StandardException && "08000".equals(((StandardException) t).getSQLState())) {
                            log.warn("[Timeout] - Обработка чека прервана по истечении таймаута.");
                            transactionLog.info("ID: [{}] - Обработка чека прервана по истечении таймаута.", transactionID);
                            log.debug("Ошибка изменения статуса из-за прерванного потока: isInterrupt={}", Thread.currentThread().isInterrupted());
                            log.warn("Будет произведена отмена сохранения чека в БД.");
                            deleteTicket(ticketEnvelope);
                            log.warn("Отправка чека на сервер ЕГАИС отменена.");
                            if (filterEnable && filterMode == FilterMode.ACTIVE) {
                                log.warn("Будет произведена отмена изменений в фильтре.");
                                rollbackFilter(chequeAdapter);
                            }
                            return;
                        } else {
                            throw e;
                        }
                    }

                    log.debug("Сформирован ответ внешнему источнику: {}", answer);
                    //первый символ ответа уже отправлен, дописываем остаток
                    writer.write(StringUtils.substringAfter(answer, "<"));

                    // A failure here, after the state was already set to 0, still rolls back. The
                    // message says timeout only if the interrupt flag is set in timeout mode.
                    if(writer.checkError()) {
                        if(timeoutPostModeEnable && Thread.interrupted()) {
                            log.warn("[Timeout] - Обработка чека прервана по истечении таймаута.");
                            transactionLog.info("ID: [{}] - Обработка чека прервана по истечении таймаута.", transactionID);
                            throw new IllegalStateException("Обработка чека прервана по истечении таймаута.");
                        } else {
                            throw new IllegalStateException("Касса разорвала соединение.");
                        }
                    }
                    transactionLog.info("ID: [{}] - Отправлена квитанция.", transactionID);

                    //меняем статус записи чека
                    ticketEnvelope.setState(0);
                    // changeStatesOnDB repeats the state-0 update and retries it once if it was
                    // broken by an interrupt.
                    changeStatesOnDB(ticketEnvelope);
                } catch (IllegalStateException e) {
                    // Rollback happens only for these two exact messages. Any other
                    // IllegalStateException is rethrown and answered as an error without deleting
                    // the ticket.
                    if (!"Касса разорвала соединение.".equals(e.getMessage()) &&
                            !"Обработка чека прервана по истечении таймаута.".equals(e.getMessage())) {
                        throw e;
                    }
                    log.error(e.getMessage());

                    log.warn("Будет произведена отмена изменений.");
                    deleteTicket(ticketEnvelope);
                    log.warn("Отправка чека на сервер ЕГАИС отменена.");
                    transactionLog.warn("ID: [{}] - {} Отправка чека на сервер ЕГАИС отменена.", transactionID, e.getMessage());
                    if (filterEnable && filterMode == FilterMode.ACTIVE) {
                        log.warn("Будет произведена отмена изменений в фильтре.");
                        rollbackFilter(chequeAdapter);
                    }
                    // The client is assumed gone, so no error XML is written; the request just
                    // ends.
                    throw new AbortException();
                }

            } catch (AbortException t) {
                return;
            } catch (Throwable t) {
                // Rethrown unchanged so the outer catches can map the type to a log line and an
                // error answer.
                throw t;
            } finally {
                // The futures are cancelled on every exit, including early returns, so checks
                // still running stop holding pool threads.
                if (onlineFuture != null) {
                    //в любом случае принудительно отменяем future
                    onlineFuture.cancel(true);
                }
                if (filterFuture != null) {
                    //в любом случае принудительно отменяем future
                    filterFuture.cancel(true);
                }

                //разблокируем кассу
                if (chequeAdapter.getCashbox() != null) {
                    cashboxLocker.unlock(chequeAdapter.getCashbox());
                    log.debug("Касса {} заблокирована: {}", chequeAdapter.getCashbox(), cashboxLocker.isLocked(chequeAdapter.getCashbox()));
                }
            }
            // Reached only after a full success or a silent abort; the code after the catches is
            // for error replies.
            return;
        } catch (ParserConfigurationException | TransformerException e) {
            log.error("Ошибка формирования ответа", e);
            transactionLog.error("ID: [{}] - Ошибка формирования ответа.", transactionID);
            answer = XmlUtils.createErrorAnswer(e.getMessage());
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            log.error("Ошибка подписи тикета", e);
            transactionLog.error("ID: [{}] - Ошибка подписи тикета.", transactionID);
            answer = XmlUtils.createErrorAnswer(e.getMessage());
        } catch (IllegalArgumentException e) {
            log.error("Ошибка разбора и валидации тикета", e);
            transactionLog.error("ID: [{}] - Ошибка разбора и валидации тикета.", transactionID);
            answer = XmlUtils.createErrorAnswer(e.getMessage());
        } catch (IllegalStateException e) {
            log.error("Некорректное состояние транспортного терминала", e);
            transactionLog.error("ID: [{}] - Некорректное состояние транспортного терминала.", transactionID);
            answer = XmlUtils.createErrorAnswer(e.getMessage());
        } catch (FilterException e) {
            log.error("Ошибка работы фильтра", e);
            transactionLog.error("ID: [{}] - Ошибка работы фильтра.", transactionID);
            answer = XmlUtils.createErrorAnswer(e.getMessage());
        } catch (Throwable e) {
            log.error("Ошибка обработки тикета", e);
            transactionLog.error("ID: [{}] - Ошибка обработки тикета.", transactionID);
            answer = XmlUtils.createErrorAnswer(e.getMessage());
        }
        log.debug("Сформирован ответ с информацией об ошибке внешнему источнику: {}", answer);
        // Each caught failure ends here: status 500 and an error XML built from the exception
        // message.
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        writer.write(answer);

        // Reports whether the error reply reached the client; the two branches differ only in
        // wording, depending on timeout mode.
        if(writer.checkError()) {
            if(timeoutPostModeEnable) {
                log.warn("Cоединение с кассой отсутствует. Информация об ошибке не доставлена.");
                transactionLog.warn("ID: [{}] - Cоединение с кассой отсутствует. Информация об ошибке не доставлена: [{}]", transactionID, answer);
            } else {
                log.warn("Касса разорвала соединение. Информация об ошибке не доставлена.");
                transactionLog.warn("ID: [{}] - Касса разорвала соединение. Информация об ошибке не доставлена: [{}]", transactionID, answer);
            }
        } else {
            transactionLog.error("ID: [{}] - Отправлена информация об ошибке: [{}]", transactionID, answer);
        }
    }

    // Uses the signing certificate. An invalid one rejects the cheque with its serial number in
    // hex in the message.
    private void checkGostCertificateValidity() {
        X509Certificate cert = signService.getCertificate();
        log.debug("Проверяем период действия сертификата");
        if (!CertAttributes.isValid(cert)) {
            throw new IllegalStateException("Сертификат SN:["
                    + cert.getSerialNumber().toString(16)
                    + "] недействительный");
        }
    }

    // For example, with searchURL S, transportId T, date D and FSRAR id C, the result is
    // S?id=T&dt=D&cn=C. The values are inserted as they are, with no URL encoding.
    private String generateSearchURL(String transportId, String date) {
        MessageFormat mf = new MessageFormat("{0}?id={1}&dt={2}&cn={3}");
        String cn = tokenService.getFsrarId();
        String url = mf.format(new String[]{searchURL, transportId, date, cn});
        log.debug("Сформирован адрес для получения информации о приобретенном алкоголе");
        return url;
    }

    // A return puts its marks into the filter, and a sale moves them out to the database. Every
    // barcode on the cheque is moved, whatever its length, and any failure becomes
    // FilterException.
    private void commitFilter(final ChequeAdapter chequeAdapter) {
        try {
            final List<String> barcodes = chequeAdapter
                    .getBottles()
                    .stream()
                    .map(bottle -> bottle.getBarcode())
                    .collect(Collectors.toList());
            if (chequeAdapter.isReturn()) {
                log.debug("Filter - запись марок возврата в фильтр и удаление из БД");
                filterBroker.moveToFilter(barcodes);
            } else {
                log.debug("Filter - перемещение проданых марок из фильтра в БД");
                filterBroker.moveToDb(barcodes);
            }
        } catch (Throwable e) {
            log.error("Filter - Ошибка перемещения марок", e);
            throw new FilterException("Ошибка перемещения марок", e);
        }
    }

    // Performs the reverse of commitFilter for the same barcodes: a return moves them back to the
    // database, and a sale puts them back into the filter.
    private void rollbackFilter(ChequeAdapter chequeAdapter) {
        final List<String> barcodes = chequeAdapter
                .getBottles()
                .stream()
                .map(bottle -> bottle.getBarcode())
                .collect(Collectors.toList());
        try {
            if (chequeAdapter.isReturn()) {
                log.debug("Filter - откат изменений: перемещение возвратных марок из фильтра обратно в БД");
                filterBroker.moveToDb(barcodes);
            } else {
                log.debug("Filter - откат изменений: запись проданных марок обратно в фильтр и удаление из БД");
                filterBroker.moveToFilter(barcodes);
            }
        } catch (Throwable e) {
            log.error("Filter - Ошибка отката изменений", e);
            Throwable t;
            // A failure caused by an interrupted Derby call, seen as root SQLState 08000, gets one
            // retry.
            if ((t = CryptoExceptions.getRootCause(e)) instanceof StandardException && "08000".equals(((StandardException) t).getSQLState())) {
                log.debug("Filter - Ошибка отката изменений из-за прерванного потока: isInterrupt={}", Thread.currentThread().isInterrupted());
                // Clearing the flag lets the retry reach the database. As a result, later
                // checkpoints in this request no longer see the interrupt.
                Thread.interrupted();
                log.debug("Filter - Флаг прерывания снят: isInterrupt={}", Thread.currentThread().isInterrupted());
                log.debug("Filter - Вторая попытка отката изменений");
                try {
                    if (chequeAdapter.isReturn()) {
                        log.debug("Filter - повторный откат изменений: перемещение возвратных марок из фильтра обратно в БД");
                        filterBroker.moveToDb(barcodes);
                    } else {
                        log.debug("Filter - повторный откат изменений: запись проданных марок обратно в фильтр и удаление из БД");
                        filterBroker.moveToFilter(barcodes);
                    }
                } catch (IOException ex) {
                    log.error("Filter - Ошибка повторного отката изменений", e);
                    throw new FilterException("Ошибка отката изменений", ex);
                }
            } else {
                throw new FilterException("Ошибка отката изменений", e);
            }
        }
    }

    // Deletes by uuid. A failure caused by an interrupt is retried once with the interrupt flag
    // cleared, and any other failure is rethrown. @SneakyThrows allows checked exceptions to pass
    // through.
    @SneakyThrows
    private void deleteTicket(TicketEnvelope ticketEnvelope) {
        try {
            ticketService.deleteByUuid(ticketEnvelope.getUuid());
        } catch (Exception e) {
            Throwable t;
            if ((t = CryptoExceptions.getRootCause(e)) instanceof StandardException && "08000".equals(((StandardException) t).getSQLState())) {
                log.debug("Ошибка удаления из-за прерванного потока: isInterrupt={}", Thread.currentThread().isInterrupted());
                Thread.interrupted();
                log.debug("Флаг прерывания снят: isInterrupt={}", Thread.currentThread().isInterrupted());
                log.debug("Вторая попытка удалить чек");
                ticketService.deleteByUuid(ticketEnvelope.getUuid());
            } else {
                throw e;
            }
        }
    }

    // Sets the ticket state to 0 by id, using the same single-retry-after-interrupt pattern as
    // deleteTicket.
    @SneakyThrows
    private void changeStatesOnDB(TicketEnvelope ticketEnvelope) {
        try {
            ticketService.updateStateById(ticketEnvelope.getId(), 0);
        } catch (Exception e) {
            Throwable t;
            if ((t = CryptoExceptions.getRootCause(e)) instanceof StandardException && "08000".equals(((StandardException) t).getSQLState())) {
                log.debug("Ошибка изменения статуса из-за прерванного потока: isInterrupt={}", Thread.currentThread().isInterrupted());
                Thread.interrupted();
                log.debug("Флаг прерывания снят: isInterrupt={}", Thread.currentThread().isInterrupted());
                log.debug("Вторая попытка изменения статуса");
                ticketService.updateStateById(ticketEnvelope.getId(), 0);
            } else {
                throw e;
            }
        }
    }

    // This is the only constructor, so Spring uses it to inject all seven services.
    public WorkflowChequeController(TicketService ticketService,
                                    FilterBroker filterBroker,
                                    CashboxLocker cashboxLocker,
                                    SignService signService,
                                    TokenService tokenService,
                                    CountManager countManager,
                                    ChequeHandlerFactory chequeHandlerFactory) {
        this.ticketService = ticketService;
        this.filterBroker = filterBroker;
        this.cashboxLocker = cashboxLocker;
        this.signService = signService;
        this.tokenService = tokenService;
        this.countManager = countManager;
        this.chequeHandlerFactory = chequeHandlerFactory;
    }
}
