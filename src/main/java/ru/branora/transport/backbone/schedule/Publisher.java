/*
 * Publisher sends pending retail tickets and wholesale client documents from the local store to
 * the remote server, then updates each stored record's state or deletes it. sendAllDocuments
 * selects ids by state, loads each envelope, and picks a route per type: a FlexDoc address, the
 * main RESTful API, or the SOAP web service. The send helpers hold keyMaster's lock, retry up to
 * maxCountTryToSend times, and share rsaStateController's error flag to decide when to
 * reinitialise SSL. Within one run, a server that fails is dropped and later items bound for it
 * are skipped untouched, so they remain for the next run.
 */
package ru.branora.transport.backbone.schedule;

import java.io.File;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;

import ru.branora.transport.backbone.http.domain.FlexDoc;
import ru.branora.transport.backbone.service.FlexDocService;
import ru.branora.transport.config.AppConfig;
import ru.branora.transport.crypto.CryptoExceptions;
import ru.branora.transport.persist.domain.document.ClientDocumentEnvelope;
import ru.branora.transport.persist.domain.document.IdAndType;
import ru.branora.transport.persist.domain.document.TicketEnvelope;
import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.persist.service.CounterService;
import ru.branora.transport.persist.service.TicketService;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.pki.state.RsaStateController;
import ru.branora.transport.rest.sender.RestSender;
import ru.branora.transport.rest.sender.fault.RestSendFault;
import ru.branora.transport.rest.sender.fault.RestResponseFault;
import ru.branora.transport.util.DelayUtil;
import ru.branora.transport.validate.BufferController;
import ru.branora.transport.validate.Documents;
import ru.branora.transport.validate.license.LicenseSupervision;
import ru.branora.transport.ws.sender.count.CountManager;
import ru.branora.transport.ws.sender.service.WebServiceSender;
import ru.branora.transport.ws.sender.service.WebServiceFault;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceAppendChunkArgumentNullExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceAppendChunkSqlExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceGetFileLastPositionArgumentNullExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceGetFileLastPositionSqlExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceMarkAsCompletedArgumentNullExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceMarkAsCompletedSqlExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceRegisterFileArgumentNullExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceRegisterFileSqlExceptionFaultFaultMessage;

@Slf4j
@Component
@RequiredArgsConstructor
public class Publisher {

    private boolean flag = false;

    /**
     * When false, tickets and documents that are neither FlexDoc nor REST types have no route:
     * tickets are skipped with a warning and documents are marked state 10.
     */
    @Value("${offline.protocol.ws:true}")
    boolean sendThroughWebServices;

    /**
     * Attempts per item in every retry loop below; with a value of 0 or less the loops never run,
     * so the send helpers do nothing and report success.
     */
    @Value("${offline.max.count.try.to.send:3}")
    int maxCountTryToSend;

    /**
     * When true, the cleanup at the end of sendAllDocuments removes documents in state 1 as well
     * as state 41.
     */
    @Value("${database.delete.posted:true}")
    boolean deletePosted;

    /**
     * Seconds to sleep before each web-service ticket and before each wholesale document; 0 or
     * less means no pause.
     */
    @Value("${delay.before.send.seconds:0}")
    int delay;

    /**
     * Caps the wholesale batch; 0 or less fetches every pending document with no cap.
     */
    @Value("${wholesale.documents.send.limit:120}")
    int limit;

    /**
     * Caps the ticket batch; the default of -1, like any value of 0 or less, fetches all tickets
     * in states 8 and 0.
     */
    @Value("${retail.documents.send.limit:-1}")
    int ticketLimit;

    private final LicenseSupervision licenseSupervision;
    private final RestSender restSender;
    private final AppConfig appConfig;
    private final ClientDocumentService clientDocumentService;
    private final CounterService counterService;
    private final TicketService ticketService;
    private final Documents documents;
    /**
     * Supplies the single WebServiceSender instance that sendWebServiceRequest readdresses before
     * each call.
     */
    private final WebServiceSenderFactory webServiceSenderFactory;
    private final CountManager countManager;
    private final KeyMaster keyMaster;
    private final RsaStateController rsaStateController;
    private final ConnectionValidator connectionValidator;
    private final FlexDocService flexDocService;

    /**
     * Выводим в лог информацию о настройках передачи
     */
    @PostConstruct
    private void logSendSettings() {
        log.info("Отсылка данных SOAP WS: {}", sendThroughWebServices);
        log.info("Отсылка данных RESTful: {}", documents.isRestEnabled());
    }


    /**
     * Runs the ticket phase and then the wholesale phase, each inside its own catch of Throwable,
     * so a failure in one phase does not stop the other; the cleanup after them runs outside any
     * catch, so its exceptions reach the caller.
     */
    public final void sendAllDocuments() {
        log.info("Отправка данных на сервер ЕГАИС");

        // отсылаем чеки
        log.debug("Отправка тикетов");
        try {
            List<IdAndType> idAndTypes;
            // Tickets in states 8 and 0 are selected, either all of them or at most ticketLimit.
            if (ticketLimit <= 0) {
                idAndTypes = ticketService.getDocumentIdAndType(Arrays.asList(8, 0));
            } else {
                idAndTypes = ticketService.getDocumentIdAndTypeLimited(ticketLimit, Arrays.asList(8, 0));
            }
            if (!idAndTypes.isEmpty()) {
                log.info("Публикация списков тикетов в кол-ве: {}", idAndTypes.size());
                // Both flags start true and switch to false on the first failed send over that
                // protocol. After that, tickets for the protocol are skipped without any state
                // change. The map holds one flag per FlexDoc address, so one address failing does
                // not block the others.
                boolean restAvailable = true, wsAvailable = true;
                Map<String, Boolean> flexSendResultMap = new HashMap<>();
    
                // Запоминаем адреса сервисов для отсылки FlexDoc-тикетов
                idAndTypes
                    .stream()
                    .map(IdAndType::getType)
                    .filter(flexDocService::isFlexDocType)
                    .map(flexDocService::getFlexDoc)
                    .forEach(flexDoc -> flexSendResultMap.put(flexDoc.getAddress(), Boolean.TRUE));
                
                for (IdAndType idAndType : idAndTypes) {
                    // The loop exits early only when REST and WS have both failed and no FlexDoc
                    // address is still marked usable. If a batch holds only WS tickets,
                    // restAvailable stays true, so after a WS failure the loop keeps going and
                    // skips the rest one by one.
                    if (!restAvailable && !wsAvailable && !flexSendResultMap.containsValue(Boolean.TRUE)) {
                        // все серверы недоступны
                        log.error("Ошибка отправки чеков: все серверы недоступны");
                        break;
                    }
                    TicketEnvelope ticketEnvelope = ticketService.getTicket(idAndType.getId());
    
                    // проверяем - не отправлять ли данный тикет через FlexDoc
                    if (flexDocService.isFlexDocType(ticketEnvelope.getTicketType())) {
                        FlexDoc flexDoc = flexDocService.getFlexDoc(ticketEnvelope.getTicketType());
                        // пока сервис доступен - посылаем на него чеки
                        if (flexSendResultMap.get(flexDoc.getAddress())) {
                            // FlexDoc tickets go through the REST helper, which sends to the
                            // FlexDoc address when the ticket type is a FlexDoc type.
                            if (!sendTicketViaRest(ticketEnvelope)) {
                                // отмечаем, что не удалось отправить на адрес
                                flexSendResultMap.put(flexDoc.getAddress(), Boolean.FALSE);
                            }
                        }
                    } else if (documents.isRestEnabled() && documents.isRestType(idAndType.getType())) {
                        // отсылаем данные через RESTful API
                        if (restAvailable && !(restAvailable = sendTicketViaRest(ticketEnvelope))) {
                            // Logged only on the send that flips restAvailable to false; later
                            // REST tickets skip the send because of the short-circuit on the flag.
                            log.warn("RESTful cервер недоступен");
                        }
                    } else {
                        if (sendThroughWebServices) {
                            if (wsAvailable && !(wsAvailable = sendTicketViaWebService(ticketEnvelope))) {
                                log.warn("WS cервер недоступен");
                            }
                        } else {
                            // The ticket keeps its state and is picked up again on the next run.
                            log.warn("Не указан протокол для отправки чека");
                        }
                    }
                }
                log.info("Конец публикации данных");
            }
        } catch (Throwable e) {
            log.error("Ошибка при публикации данных", e);
        }

        try {
            // отсылаем документы
            List<IdAndType> idAndTypes;
            // With a limit, ordinary pending states are fetched first and the free places are
            // filled with states 40 and 48. With limit 120 and 100 ordinary documents, up to 20
            // are added; with 120 or more, none.
            if (limit <= 0) {
                idAndTypes = clientDocumentService.getDocumentIdAndType(Arrays.asList(8, 1008, 0, 1000, 40, 48));
            } else {
                idAndTypes = clientDocumentService.getDocumentIdAndTypeLimited(limit, Arrays.asList(8, 1008, 0, 1000));
                int count = idAndTypes.size();
                if (count > 0) {
                    log.debug("Есть документы на отправку: {}", count);
                }
                // Reached only when the limit is positive. If no documents of the ordinary states
                // were found, the whole limit goes to states 40 and 48.
                if (count < limit) {
                    List<IdAndType> proofIdAndTypes = clientDocumentService.getDocumentIdAndTypeLimited(limit - count, Arrays.asList(40, 48));
                    idAndTypes.addAll(proofIdAndTypes);
                    log.debug("Оптовые документы для отправки [{}] шт., добиваем proof-ами в количестве [{}] шт.", count, proofIdAndTypes.size());
                }
            }

            if (!idAndTypes.isEmpty()) {
                log.info("Публикация оптовых документов в кол-ве: {}", idAndTypes.size());
                sendClientDocumentBatch(idAndTypes);
                log.info("Конец публикации оптовых документов");
            }
        } catch (Throwable e) {
            log.error("Ошибка при публикации оптовых документов", e);
        }

        // Runs after both phases, whatever their outcome. Successful web-service tickets are set
        // to state 1 rather than deleted, and successful wholesale sends set state 1, 41 or 1001.
        if (deletePosted) {
            log.debug("Удаление отправленных документов.");
            clientDocumentService.deleteAllByStateIn(Arrays.asList(1, 41));
        } else {
            // State 41 records are always removed; state 1 records are kept when deletePosted is
            // false.
            clientDocumentService.deleteAllByState(41);
        }

        log.info("Завершение задачи отправки документов на сервер ЕГАИС");
    }

    /**
     * Отправка тикетов
     */
    private void sendTickets() {
        // Selects tickets the same way as the ticket phase of sendAllDocuments and hands them to
        // sendTicketList; any Throwable is logged and not rethrown.
        log.debug("Отправка тикетов");
        try {
            List<IdAndType> idAndTypes;
            if (ticketLimit <= 0) {
                idAndTypes = ticketService.getDocumentIdAndType(Arrays.asList(8, 0));
            } else {
                idAndTypes = ticketService.getDocumentIdAndTypeLimited(ticketLimit, Arrays.asList(8, 0));
            }
            if (!idAndTypes.isEmpty()) {
                log.info("Публикация списков тикетов в кол-ве: {}", idAndTypes.size());
                sendTicketList(idAndTypes);
                log.info("Конец публикации данных");
            }
        } catch (Throwable e) {
            log.error("Ошибка при публикации данных", e);
        }
    }

    /**
     * Отсылка списка чеков, пока доступен хотя бы один сервер
     */
    private void sendTicketList(List<IdAndType> idAndTypes) {
        // Uses the same routing and per-protocol availability rules as the ticket loop in
        // sendAllDocuments, but returns instead of breaking once every server has failed.
        boolean restAvailable = true, wsAvailable = true;
        Map<String, Boolean> flexSendResultMap = new HashMap<>();

        // Запоминаем адреса сервисов для отсылки FlexDoc-тикетов
        idAndTypes
            .stream()
            .map(IdAndType::getType)
            .filter(flexDocService::isFlexDocType)
            .map(flexDocService::getFlexDoc)
            .forEach(flexDoc -> flexSendResultMap.put(flexDoc.getAddress(), Boolean.TRUE));

        for (IdAndType idAndType : idAndTypes) {
            if (!restAvailable && !wsAvailable && !flexSendResultMap.containsValue(Boolean.TRUE)) {
                // все серверы недоступны
                log.error("Ошибка отправки чеков: все серверы недоступны");
                return;
            }

            TicketEnvelope ticketEnvelope = ticketService.getTicket(idAndType.getId());

            // проверяем - не отправлять ли данный тикет через FlexDoc
            if (flexDocService.isFlexDocType(ticketEnvelope.getTicketType())) {
                FlexDoc flexDoc = flexDocService.getFlexDoc(ticketEnvelope.getTicketType());
                // пока сервис доступен - посылаем на него чеки
                if (flexSendResultMap.get(flexDoc.getAddress())) {
                    // A failure marks this FlexDoc address as unusable, so later tickets for it
                    // are skipped during this call.
                    if (!sendTicketViaRest(ticketEnvelope)) {
                        // отмечаем, что не удалось отправить на адрес
                        flexSendResultMap.put(flexDoc.getAddress(), Boolean.FALSE);
                    }
                }
            } else if (documents.isRestEnabled() && documents.isRestType(idAndType.getType())) {
                // отсылаем данные через RESTful API
                if (restAvailable && !(restAvailable = sendTicketViaRest(ticketEnvelope))) {
                    log.warn("RESTful cервер недоступен");
                }
            } else {
                if (sendThroughWebServices) {
                    if (wsAvailable && !(wsAvailable = sendTicketViaWebService(ticketEnvelope))) {
                        log.warn("WS cервер недоступен");
                    }
                } else {
                    log.warn("Не указан протокол для отправки чека");
                }
            }
        }
    }

    /**
     * Отправка чеков через RESTful API
     *
     * @param ticketEnvelope чек для отсылки
     * @return результат отсылки, <code>true</code> успешно, иначе <code>false</code>
     */
    private boolean sendTicketViaRest(TicketEnvelope ticketEnvelope) {
        log.debug("[RESTful] Отправка тикета через RESTful API: {}", ticketEnvelope);
        // Stays null on success. Otherwise its type chooses the stored state below: 8 for
        // RestClientException or IOException, 10 for any other error.
        Throwable error = null;

        try {
            // A failure of the key check is an IOException, so the ticket goes to state 8 without
            // any send attempt.
            checkConnection();

            // фиксируем дату создания документа в буфере
            BufferController.setBufferDate(ticketEnvelope.getCreateTimestamp());

            // отправляем чеки
            keyMaster.lock();
            // The lock is held for the whole retry loop and released in finally, even when the
            // loop throws.
            try {
                int idx = 1;
                while (idx <= maxCountTryToSend) {
                    try {
                        if (flexDocService.isFlexDocType(ticketEnvelope.getTicketType())) {
                            FlexDoc flexDoc = flexDocService.getFlexDoc(ticketEnvelope.getTicketType());
                            restSender.sendTicketToAddress(flexDoc.getAddress(), ticketEnvelope, new HashMap<>());
                        } else {
                            restSender.sendTicket(ticketEnvelope, new HashMap<>());
                        }
                        
                        // A successful send clears the RSA error flag, so the next crypto fault is
                        // again treated as a first one.
                        rsaStateController.resetError();
                        break;
                    } catch (HttpClientErrorException.UnprocessableEntity e) {
                        // Ошибка валидации документа на сервере ЕГАИС
                        log.error("[RESTful] Тикет не прошел валидацию на сервере", e);
                        // A server validation rejection is final: the ticket is not retried, gets
                        // state 12, is kept rather than deleted, and the method still returns
                        // true.
                        ticketEnvelope.setState(12);
                        ticketService.updateStateById(ticketEnvelope.getId(), 12);
                        break;
                    } catch (Exception e) {
                        log.error("[RESTful] Ошибка отправки розничного документа", e);
    
                        // On a crypto fault with no earlier RSA error, the flag is set and the
                        // send stops at once as an IOException, so the ticket gets state 8. If the
                        // flag was already set, SSL is reinitialised and the fault counts as an
                        // ordinary retry.
                        if (CryptoExceptions.isCryptoFault(e)) {
                            if (rsaStateController.hasError()) {
                                rsaStateController.setError(e.toString());
                                log.error("[RESTful] Ошибка работы с RSA ключом. Переинициализация.");
                                connectionValidator.reinitSsl();
                            } else {
                                rsaStateController.setError(e.toString());
                                throw new IOException(e);
                            }
                        }
                        
                        // Example with maxCountTryToSend 3: failures at idx 1 and 2 retry, and a
                        // failure at idx 3 rethrows the original exception. A RestClientException
                        // then gives state 8; other types give state 10.
                        if (idx >= maxCountTryToSend) {
                            // повторные попытки отправить документ закончились,
                            // прокидываем исключение выше
                            throw e;
                        } else {
                            log.debug("[RESTful] Повторная попытка отправить розничный документ. Осталось попыток: [{}]", maxCountTryToSend - idx);
                            idx++;
                        }
                    }
                }
            } finally {
                keyMaster.unlock();
            }

            // удаляем тикет из базы; отклонённый сервером остаётся в состоянии 12
            if (ticketEnvelope.getState() != 12) {
                // Only a ticket that was accepted is deleted; one rejected in validation stays in
                // state 12.
                ticketService.deleteByUuid(ticketEnvelope.getUuid());
            }
        } catch (RestClientException | IOException e) {
            log.error("[RESTful] Ошибка при отправке тикета", e);
            error = e;
        } catch (Exception e) {
            log.error("[RESTful] Неизвестная ошибка: {}", ticketEnvelope, e);
            error = e;
        }

        if (error instanceof RestClientException || error instanceof IOException) {
            // Сбой взаимодействия (сетевой или криптографический)
            ticketService.updateStateById(ticketEnvelope.getId(), 8);
        } else if (error != null) {
            // Прочие ошибки
            ticketService.updateStateById(ticketEnvelope.getId(), 10);
        }

        // The counter advances once per attempted ticket, whether it succeeded or failed.
        countManager.tick();


        // After a success, the buffer date moves to the oldest ticket still pending in states 8 or
        // 0. After a failure, it keeps the failed ticket's creation time set before sending.
        if (error == null) {
            // фиксируем минимальную дату неотправленных тикетов
            BufferController.setBufferDate(ticketService.getMinDate(Arrays.asList(8, 0)));

        }

        log.debug("[RESTful] Отправка тикетов завершена");
        return error == null;
    }


    /**
     * Отсылка чеков через веб-службу
     *
     * @param ticketEnvelope оболочка тикета
     * @return результат отсылки, <code>true</code> - успешно
     */
    private boolean sendTicketViaWebService(TicketEnvelope ticketEnvelope) {
        log.debug("Отправка через веб-службу");
        Throwable error = null;

        // Follows the same lock, retry and RSA-reset pattern as the REST helper. On success,
        // though, the ticket is set to state 1 and not deleted.
        try {
            checkConnection();

            // фиксируем дату создания документа в буфере
            BufferController.setBufferDate(ticketEnvelope.getCreateTimestamp());

            if (delay > 0) {
                log.debug("Верина задержка перед отправкой [{}] сек", delay);
                DelayUtil.sleepSeconds(delay);
            }

            keyMaster.lock();
            try {
                log.debug("Отправляем чек через веб-службу");
                String uuid = ticketEnvelope.getUuid();
                // Tickets send their stored digest bytes as the payload, while wholesale documents
                // pass null.
                byte[] data = ticketEnvelope.getDigest();
                log.debug("Используем зашифрованный конверт");
                
                int idx = 1;
                while (idx <= maxCountTryToSend) {
                    try {
                        sendWebServiceRequest(uuid, ticketEnvelope.getTicketType(), data, new HashMap<>());
                        break;
                    } catch (Exception e) {
                        log.error("Ошибка отправки розничного документа через веб-сервис", e);
    
                        // A second consecutive crypto fault reinitialises SSL and is retried. A
                        // first one aborts at once as an IOException, so the ticket ends in state
                        // 8.
                        if (CryptoExceptions.isCryptoFault(e) && rsaStateController.hasError()) {
                            rsaStateController.setError(e.toString());
                            log.warn("Ошибка работы с RSA ключом. Переинициализация.");
                            connectionValidator.reinitSsl();
                        } else if (CryptoExceptions.isCryptoFault(e)) {
                            throw new IOException(e);
                        }
                        
                        // Unlike the REST helper, the last failed attempt is always wrapped in
                        // IOException, so exhausted retries give state 8.
                        if (idx >= maxCountTryToSend) {
                            // повторные попытки отправить документ закончились,
                            // прокидываем исключение выше
                            throw new IOException(e);
                        } else {
                            log.debug("Повторная попытка отправить документ. Осталось попыток: [{}]", maxCountTryToSend - idx);
                            idx++;
                        }

                    }
                }
            } finally {
                keyMaster.unlock();
            }

            // This state change also marks the ticket for removal by the cleanup in
            // sendAllDocuments when deletePosted is true.
            ticketService.updateStateById(ticketEnvelope.getId(), 1);

        } catch (IOException e) {
            log.error("Ошибка при отправке через веб-службу", e);
            error = e;
        } catch (Exception e) {
            log.error("Неизвестная ошибка: " + ticketEnvelope, e);
            error = e;
        }

        if (error instanceof IOException) {
            ticketService.updateStateById(ticketEnvelope.getId(), 8);
        } else if (error != null) {
            ticketService.updateStateById(ticketEnvelope.getId(), 10);
        }

        // The counter ticks after every attempt, whatever its outcome.
        countManager.tick();

        if (error == null) {
            // фиксируем минимальную дату неотправленных тикетов
            BufferController.setBufferDate(ticketService.getMinDate(Arrays.asList(8, 0)));
        }
        
        log.debug("Отправка через веб-службу завершена");

        return error == null;
    }


    /**
     * Applies the same selection rules as the wholesale phase of sendAllDocuments: all of states
     * 8, 1008, 0, 1000, 40 and 48, or at most limit, topped up from 40 and 48.
     */
    private void sendClientDocuments() {
        try {
            List<IdAndType> idAndTypes;
            if (limit <= 0) {
                idAndTypes = clientDocumentService.getDocumentIdAndType(Arrays.asList(8, 1008, 0, 1000, 40, 48));
            } else {
                idAndTypes = clientDocumentService.getDocumentIdAndTypeLimited(limit, Arrays.asList(8, 1008, 0, 1000));
                int count = idAndTypes.size();
                if (count > 0) {
                    log.debug("Есть документы на отправку: {}", count);
                }
                if (count < limit) {
                    List<IdAndType> proofIdAndTypes = clientDocumentService.getDocumentIdAndTypeLimited(limit - count, Arrays.asList(40, 48));
                    idAndTypes.addAll(proofIdAndTypes);
                    log.debug("Оптовые документы для отправки [{}] шт., добиваем proof-ами в количестве [{}] шт.", count, proofIdAndTypes.size());
                }
            }

            if (!idAndTypes.isEmpty()) {
                log.info("Публикация оптовых документов в кол-ве: {}", idAndTypes.size());
                sendClientDocumentBatch(idAndTypes);
                log.info("Конец публикации оптовых документов");
            }
        } catch (Throwable e) {
            log.error("Ошибка при публикации оптовых документов", e);
        }
    }


    /**
     * Sends documents in list order and stops delivering to any address where an IOException or
     * RestClientException occurred. The IllegalStateException raised when no address is left
     * reaches the caller's catch.
     */
    private void sendClientDocumentBatch(List<IdAndType> idAndTypes) {
        // обрабатываем документы,
        // если все сервисы окажутся недоступны, то выходим
        Set<String> addresses = new HashSet<>();

        // Запоминаем адреса сервисов для отсылки FlexDoc-документов
        idAndTypes
            .stream()
            .map(IdAndType::getType)
            .filter(flexDocService::isFlexDocType)
            .map(flexDocService::getFlexDoc)
            .forEach(flexDoc -> addresses.add(flexDoc.getAddress()));
        
        // запоминаем серверы для каждого из документов
        idAndTypes
            .stream()
            .map(IdAndType::getType)
            .filter(type -> !flexDocService.isFlexDocType(type))
            .forEach(docType -> addresses.add(documents.getAddress(docType)));
        
        
        // The set holds every target address in this batch, FlexDoc and regular alike; an address
        // leaves it only after a communication failure.
        log.debug("Адреса для отправки документов: {}", addresses);

        // Declared outside the loop so the catch blocks can update the state of the envelope
        // loaded in the current iteration.
        ClientDocumentEnvelope clientDocumentEnvelope = null;
        log.debug("Отправка оптовых документов");
        for (IdAndType idAndType : idAndTypes) {
            // Checked before each document, so the batch ends at the first document met after the
            // last address has been removed.
            if (addresses.isEmpty()) {
                // больше некуда отсылать
                throw new IllegalStateException("Ошибка отправки документов: все серверы недоступны");
            }

            String address;
            if (flexDocService.isFlexDocType(idAndType.getType())) {
                FlexDoc flexDoc = flexDocService.getFlexDoc(idAndType.getType());
                address = flexDoc.getAddress();
            } else {
                address = documents.getAddress(idAndType.getType());
            }
            // Documents for a removed address keep their state and are retried on the next run.
            if (!addresses.contains(address)) {
                // на этот адрес уже не получается документы отсылать,
                // не трогаем сам документ
                log.warn("Ошибка отправки оптового документа id: {}, type: {}. Сервер недоступен: [{}]",
                        idAndType.getId(), idAndType.getType(), address);
                continue;
            }

            clientDocumentEnvelope = clientDocumentService.findById(idAndType.getId());
            try {
                // Runs the key check before each document; its IOException is handled as a
                // communication failure, which removes the document's address.
                checkConnection();

                if (delay > 0) {
                    log.debug("Длина задержки перед отправкой [{}] сек", delay);
                    DelayUtil.sleepSeconds(delay);
                }

                System.gc();
                System.gc();

                // Held only for the send itself. The counter and state updates after it run
                // unlocked.
                keyMaster.lock();
                try {
                    if (flexDocService.isFlexDocType(idAndType.getType())) {
                        sendDocumentViaRest(clientDocumentEnvelope);
                    } else if (documents.isRestEnabled() && documents.isRestType(idAndType.getType())) {
                        // отсылаем данные через RESTful API
                        sendDocumentViaRest(clientDocumentEnvelope);
                    } else {
                        if (sendThroughWebServices) {
                            // пытаемся отослать через WebService
                            sendDocumentViaWebService(clientDocumentEnvelope);
                        } else {
                            throw new IllegalStateException("Не указан протокол для отправки документов");
                        }
                    }
                } finally {
                    keyMaster.unlock();
                }
                
                // Success states depend on the state loaded before sending: 1000 or 1008 become
                // 1001 after a license check by UUID, 40 or 48 become 41, and any other state
                // becomes 1.
                int status = 1;
                // Request and ASCP types each increase their own named counter once per successful
                // send.
                if (documents.isRequestType(clientDocumentEnvelope.getDocType())) {
                    counterService.increment("SEND_REQUEST_COUNTER");
                } else if (documents.isAscpType(clientDocumentEnvelope.getDocType())) {
                    counterService.increment("SEND_ASCP_COUNTER");
                }

                if (clientDocumentEnvelope.getState() == 1000
                        || clientDocumentEnvelope.getState() == 1008) {
                    status = 1001;
                    licenseSupervision.checkLicense(clientDocumentEnvelope.getUuid());
                } else if (clientDocumentEnvelope.getState() == 40
                        || clientDocumentEnvelope.getState() == 48) {
                    status = 41;
                }

                clientDocumentService.updateStateById(clientDocumentEnvelope.getId(), status);

            } catch (IOException | RestClientException e) {
                log.error("Ошибка отправки оптового документа id: {}, type: {}", idAndType.getId(), idAndType.getType(), e);
                // убираем из списка данный адрес
                addresses.remove(address);
                log.warn("Сервер недоступен: [{}]", address);
                log.debug("Адреса для отправки документов: {}", addresses);
                // Failure states depend on the loaded state: 1000 or 1008 become 1008, 40 or 48
                // become 48, and any other state becomes 8. These are the same states the
                // selection queries fetch again.
                int updatable = 8;

                if (clientDocumentEnvelope.getState() == 1000
                        || clientDocumentEnvelope.getState() == 1008) {
                    updatable = 1008;
                } else if (clientDocumentEnvelope.getState() == 40
                        || clientDocumentEnvelope.getState() == 48) {
                    updatable = 48;
                }

                clientDocumentService.updateStateById(clientDocumentEnvelope.getId(), updatable);
            } catch (Exception e) {
                log.error("Необрабатываемая ошибка отправки оптового документа id: {}, type: {}: {}", idAndType.getId(), idAndType.getType(), e);
                // Other errors, including a missing protocol, set state 10, which is not among the
                // states selected for sending, and the address stays available.
                clientDocumentService.updateStateById(clientDocumentEnvelope.getId(), 10);
            }

            // Ticks once for each document that reached a send attempt. Documents skipped for an
            // unusable address do not tick.
            countManager.tick();
        }

        log.debug("Отправка оптовых документов через веб-службу завершена");
    }


    /**
     * Отсылка документа через RESTful API
     *
     * @param envelope оболочка документа
     * @throws IOException ошибка для повторной попытки отсылки
     */
    private void sendDocumentViaRest(ClientDocumentEnvelope envelope) throws IOException, RestSendFault {
        log.info("[RESTful] Отправка документа, Type: {}, UUID: {}", envelope.getDocType(), envelope.getUuid());

        String hash = envelope.getMd5();
        // The transport id combines the key's FSRAR id and the document UUID with a hyphen. The
        // same id is used for the post and for the confirm.
        String transportId = keyMaster.getFsrarId() + "-" + envelope.getUuid();
        byte[] signature = envelope.getSignature();
        // The signature and certificate bytes are sent as standard Base64 text.
        String signatureEncoded = Base64.getEncoder().encodeToString(signature);
        byte[] certificate = envelope.getCertificate();
        String certEncoded = Base64.getEncoder().encodeToString(certificate);
        String docType = envelope.getDocType();
        String docDate = envelope.getDocDate();

        File xmlFile = appConfig.getXmlFile(envelope.getUuid());

        // Each attempt repeats all three steps from the start: post the metadata to get an upload
        // location, upload the XML file with its MD5, then confirm.
        int idx = 1;
        while (idx <= maxCountTryToSend) {
            log.debug("[RESTful] Попытка отправки {}/{}", idx, maxCountTryToSend);
            try {
                String location;
                if (flexDocService.isFlexDocType(docType)) {
                    FlexDoc flexDoc = flexDocService.getFlexDoc(docType);
                    location = restSender.postDocumentToAddress(flexDoc.getAddress(), transportId, signatureEncoded, certEncoded, docType, docDate);
                } else {
                    location = restSender.postDocument(transportId, signatureEncoded, certEncoded, docType, docDate);
                }
                restSender.uploadDocumentFile(location, xmlFile, hash);
                if (flexDocService.isFlexDocType(docType)) {
                    FlexDoc flexDoc = flexDocService.getFlexDoc(docType);
                    restSender.confirmDocumentToAddress(flexDoc.getAddress(), transportId);
                } else {
                    // подтверждаем отправку документа
                    restSender.confirmDocument(transportId);
                }
                rsaStateController.resetError();
                break;
            } catch (RestSendFault | RestResponseFault e) {
                // These send and response faults propagate at once, with no further attempts.
                throw e;
            } catch (Exception e) {
                log.error("[RESTful] Ошибка при попытке отправки оптового документа", e);
                // A first crypto fault aborts at once. Unlike the ticket helper, this branch does
                // not set the RSA flag, so it is only marked by the web-service paths or by the
                // ticket REST helper.
                if (CryptoExceptions.isCryptoFault(e)) {
                    if (rsaStateController.hasError()) {
                        rsaStateController.setError(e.toString());
                        log.warn("[RESTful] Ошибка работы с RSA ключом. Переинициализация");
                        connectionValidator.reinitSsl();
                    } else {
                        throw new IOException(e);
                    }
                }
                
                // Exhausted retries always come out as IOException, so the batch removes the
                // document's address and applies its failure state.
                if (idx >= maxCountTryToSend) {
                    throw new IOException(e);
                } else {
                    log.debug("[RESTful] Повторная попытка отправить оптовый документ. Осталось попыток: [{}]", maxCountTryToSend - idx);
                    idx++;
                }
            }
        }
    }


    /**
     * Отсылка данных через Web-Services
     *
     * @param envelope оболочка документа
     * @throws IOException ошибка отправки
     */
    private void sendDocumentViaWebService(ClientDocumentEnvelope envelope) throws IOException {
        log.info("Отправка документа через веб-сервис, Type: " + envelope.getDocType());

        String uuid = envelope.getUuid();
        String type = envelope.getDocType();

        OffsetDateTime createDate = envelope.getCreateTimestamp();
        // The creation time is sent as a header; pattern Z writes the offset without a colon, such
        // as +0300.
        String formattedDate = createDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z"));
        Map<String, String> headers = new HashMap<>();
        headers.put("Document-Create-Timestamp", formattedDate);

        int idx = 1;
        while (idx <= maxCountTryToSend) {
            try {
                sendWebServiceRequest(uuid, type, null, headers);
                break;
            } catch (WebServiceFault de) {
                log.error("Ошибка отправки докvмента", de);
                // WebServiceFault is not retried; the caller's handling depends on its type.
                throw de;
            } catch (Exception e) {
                log.error("Ошибка отправки оптового документа через веб-сервис", e);

                // A second consecutive crypto fault reinitialises SSL and retries; a first one
                // aborts as an IOException.
                if (CryptoExceptions.isCryptoFault(e) && rsaStateController.hasError()) {
                    rsaStateController.setError(e.toString());
                    log.warn("Ошибка работы с RSA ключом. Переинициализация.");
                    connectionValidator.reinitSsl();
                } else if (CryptoExceptions.isCryptoFault(e)) {
                    throw new IOException(e);
                }

                // Example with maxCountTryToSend 3: the third failure is wrapped in IOException
                // and no fourth attempt is made.
                if (idx >= maxCountTryToSend) {
                    throw new IOException(e);
                }

                log.debug("Повторная попытка отправить документ. Осталось попыток: [{}]", maxCountTryToSend - idx);
                idx++;
            }
        }
    }


    /**
     * Shared by the ticket and document web-service paths. The RSA error flag is cleared only when
     * send returns normally.
     */
    private void sendWebServiceRequest(String uuid, String type, byte[] data, Map<String, String> headers) throws IOException,
            IUploadServiceRegisterFileSqlExceptionFaultFaultMessage,
            IUploadServiceRegisterFileArgumentNullExceptionFaultFaultMessage,
            IUploadServiceGetFileLastPositionSqlExceptionFaultFaultMessage,
            IUploadServiceGetFileLastPositionArgumentNullExceptionFaultFaultMessage,
            IUploadServiceMarkAsCompletedArgumentNullExceptionFaultFaultMessage,
            IUploadServiceAppendChunkArgumentNullExceptionFaultFaultMessage,
            IUploadServiceMarkAsCompletedSqlExceptionFaultFaultMessage,
            IUploadServiceAppendChunkSqlExceptionFaultFaultMessage {

        log.debug("Отправка документа через веб-сервис");

        // определяем адрес отсылки сообщения
        WebServiceSender webServiceSender = webServiceSenderFactory.webServiceSender;
        String address = documents.getAddress(type);
        // The single shared sender is readdressed on every call, so the address is set just before
        // send and depends on the type of the current item.
        webServiceSender.setAddress(address);
        log.debug("Документ [{}] будет отправлен на адрес [{}]", type, address);

        // отправка сообщения - здесь метод может выкинуть ошибку,
        // будет проведена повторная попытка отправить документ
        webServiceSender.send(uuid, type, data, headers);

        // при удачной отправке данных помечаем состояние как рабочее
        rsaStateController.resetError();
    }


    /**
     * @see ConnectionValidator#checkKey()
     */
    private void checkConnection() throws IOException {
        // The key check runs under the same lock as the sends; finally releases it even when
        // checkKey throws IOException.
        keyMaster.lock();
        try {
            connectionValidator.checkKey();
        } finally {
            keyMaster.unlock();
        }
    }
}
