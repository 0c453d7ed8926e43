package ru.branora.transport.backbone.http.controller.workflow;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.NodeList;

import ru.branora.transport.backbone.service.SignService;
import ru.branora.transport.backbone.service.TokenService;
import ru.branora.transport.config.AppConfig;
import ru.branora.transport.crypto.SignResult;
import ru.branora.transport.persist.domain.document.ClientDocumentEnvelope;
import ru.branora.transport.persist.domain.document.ServerDocumentEnvelope;
import ru.branora.transport.persist.domain.filter.Filters;
import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.persist.service.FilterService;
import ru.branora.transport.persist.service.ServerDocumentService;
import ru.branora.transport.util.ByteEncoder;
import ru.branora.transport.util.XmlUtils;
import ru.branora.transport.validate.BufferController;
import ru.branora.transport.validate.DocType;
import ru.branora.transport.validate.Documents;
import ru.branora.transport.validate.bloom.FilterBroker;
import ru.branora.transport.validate.bloom.FilterDocBroker;
import ru.branora.transport.validate.bloom.FilterMode;
import ru.branora.transport.validate.wholesale.WholesaleValidator;
import ru.branora.transport.ws.sender.count.CountManager;

/**
 * Accepts outgoing wholesale documents under /opt/in, signs them, queues them for a background
 * check, and lists or deletes queued client documents. Documents in states 1000, 1008 and 1001 are
 * neither listed nor deletable.
 */
@RestController
@RequestMapping(value = "/opt/in")
@Api(description = "Работа с оптовыми исходящими документами", tags = "workflow-client-doc")
@ApiResponses(value = {@ApiResponse(code = 500, message = "Processing error")})
public class WorkflowClientDocController {
    /**
     * Логер
     */
    private static final Logger log = LoggerFactory.getLogger(WorkflowClientDocController.class);
    /**
     * CRUD сервис таблицы исходящих документов
     */
    @Autowired
    private ClientDocumentService clientDocumentService;
    /**
     * CRUD сервис таблицы входящих документов
     */
    @Autowired
    private ServerDocumentService serverDocumentService;
    /**
     * Конфигурация приложения
     */
    @Autowired
    private AppConfig appConfig;
    /**
     * Доступные типы оптовых документов
     */
    @Autowired
    private Documents documents;
    /**
     * Сервис для проверки токена
     */
    @Autowired
    private TokenService tokenService;
    /**
     * Брокер фильтров по документам
     */
    @Autowired
    private FilterDocBroker filterDocBroker;
    /**
     * Фильтр
     */
    @Autowired
    private FilterBroker filterBroker;
    /**
     * Менеджер хранилища фильтров
     */
    @Autowired
    private FilterService filterService;
    /**
     * Валидатор оптовых документов
     */
    @Autowired
    private WholesaleValidator wholesaleValidator;
    /**
     * Буфер документов для валидации
     */
    @Autowired
    private BufferController bufferController;
    /**
     * Счетчик оптовых документов
     */
    @Autowired
    private CountManager countManager;
    /**
     * Сервис подписи оптовых документов
     */
    @Autowired
    private SignService signService;
    /**
     * Шаблон формирования ссылки
     */
    private static final String RESPONSE_URL_FMT = "http://{0}:{1}/opt/in/{2}";
    /**
     * Шаблон ссылки по UUID
     */
    private static final String DOC_BY_UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * Шаблон ссылки по ID
     */
    private static final String DOC_BY_ID = "\\d+";

    /**
     * Вывод списка исходящих клиентских документов из отложенной обработки
     *
     * @param request Http Servlet запрос
     * @return Ответ в виде xml, содержащий список документов
     */
    @ApiOperation(value = "Запрос на получение списка всех исходящих документов")
    @GetMapping(produces = MediaType.TEXT_XML_VALUE)
    private ResponseEntity<String> listDocuments(HttpServletRequest request) {
        // An empty addition means uuid ordering with no state attribute.
        return buildDocumentList("", request);
    }

    /**
     * Вывод списка исходящих клиентских документов из отложенной обработки отсортированных по uuid
     *
     * @param request Http Servlet запрос
     * @return Ответ в виде xml, содержащий список документов
     */
    @ApiOperation(value = "Запрос на получение списка всех исходящих документов отсортированных по uuid")
    @GetMapping(value = "orderByUUID", produces = MediaType.TEXT_XML_VALUE)
    private ResponseEntity<String> listDocumentsByUuid(HttpServletRequest request) {
        return buildDocumentList("orderByUUID", request);
    }

    /**
     * Вывод списка исходящих клиентских документов из отложенной обработки отсортированных по docType
     *
     * @param request Http Servlet запрос
     * @return Ответ в виде xml, содержащий список документов
     */
    @ApiOperation(value = "Запрос на получение списка всех исходящих документов отсортированных по docType")
    @GetMapping(value = "orderByDocType", produces = MediaType.TEXT_XML_VALUE)
    private ResponseEntity<String> listDocumentsByDocType(HttpServletRequest request) {
        return buildDocumentList("orderByDocType", request);
    }

    /**
     * Вывод списка исходящих клиентских документов из отложенной обработки с указанием статуса
     *
     * @param request Http Servlet запрос
     * @return Ответ в виде xml, содержащий список документов
     */
    @ApiOperation(value = "Запрос на получение списка всех исходящих документов с указанием статусов")
    @GetMapping(value = "state", produces = MediaType.TEXT_XML_VALUE)
    private ResponseEntity<String> listDocumentsByState(HttpServletRequest request) {
        return buildDocumentList("state", request);
    }

    /**
     * Вывод списка исходящих клиентских документов из отложенной обработки, в соответствии с фильтром
     *
     * @param addition фильтр исходящих документов (уточнение содержимого)
     * @param request  Http Servlet запрос
     * @return Ответ в виде xml, содержащий список документов
     */
    private ResponseEntity<String> buildDocumentList(String addition, HttpServletRequest request) {
        log.debug("Запрос на получение списка всех клиентских документов");
        // Only "orderByDocType" sorts by docType then uuid. Every other addition, including "" and
        // "state", sorts by uuid then docType. The LinkedHashMap below keeps that order in the
        // response.
        List<ClientDocumentEnvelope> list = clientDocumentService.findAll("orderByDocType".equals(addition)
                ? Sort.by("docType", "uuid") : Sort.by("uuid", "docType"));
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        String serverName = request.getServerName();
        String serverPort = String.valueOf(request.getServerPort());
        for (ClientDocumentEnvelope envelope : list) {
            // Документы в этих состояниях в список не попадают
            if (envelope.getState() == 1000
                    || envelope.getState() == 1008
                    || envelope.getState() == 1001) {
                continue;
            }
            String uuid = envelope.getUuid();
            String path = envelope.getDocType() + "/" + envelope.getId();
            String url = MessageFormat.format(RESPONSE_URL_FMT, serverName, serverPort, path);
            Map<String, String> attrs = new HashMap<>();
            // When the uuid is blank, the entry has no attributes, so the state is not shown even
            // for the "state" listing.
            if (!StringUtils.isBlank(uuid)) {
                attrs.put("replyId", uuid);
                if ("state".equalsIgnoreCase(addition)) {
                    attrs.put("state", Integer.toString(envelope.getState()));
                }
            }
            entries.put(url, attrs);
        }
        try {
            return ResponseEntity.ok(XmlUtils.buildUrlListXml(entries, true));
        } catch (ParserConfigurationException | TransformerException e) {
            log.error("Ошибка формирования ответа", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.toString());
        }
    }

    /**
     * Удаление из очереди обработки исходящего клиентского документа
     *
     * @param id ID или UUID клиентского документа
     * @return Предусмотрены следующие коды ответа:
     * <ul>
     *  <li>OK - документ удален
     * <li>NOT_FOUND - документ не найден
     * <li>BAD_REQUEST - некорректное имя запроса
     * <li>FORBIDDEN - документ в текущем состоянии не удаляется
     * </ul>
     * <p>
     * Контент пустой
     */
    @ApiOperation(value = "Запрос на удаление исходящего документа")
    @DeleteMapping("/{id}")
    @ApiResponses(value = @ApiResponse(code = 404, message = "Not found"))
    private ResponseEntity<String> deleteDocument(@PathVariable String id) {
        ClientDocumentEnvelope envelope;
        // The UUID pattern accepts lower-case hex only. An upper-case UUID matches neither pattern
        // and gets BAD_REQUEST.
        if (id.matches(DOC_BY_UUID)) {
            log.debug("Запрос на удаление исходящего документа с UUID:[{}]", id);
            envelope = clientDocumentService.findByUuid(id);
            if (envelope == null) {
                log.error("Документ с UUID:[{}] не найден", id);
                return ResponseEntity.notFound().build();
            }
        } else if (id.matches(DOC_BY_ID)) {
            log.debug("Запрос на удаление исходящего документа с ID:[{}]", id);
            // A digit string beyond the int range makes parseInt throw NumberFormatException.
            envelope = clientDocumentService.findById(Integer.parseInt(id));
            if (envelope == null) {
                log.error("Документ с ID:[{}] не найден", id);
                return ResponseEntity.notFound().build();
            }
        } else {
            log.warn("Удаление не выполненно. Непонятный запрос: {}", id);
            return ResponseEntity.badRequest().build();
        }
        // States 1000, 1008 and 1001 are the same ones hidden from the list, so a listed document
        // is never refused for its state. Cases 0, 18, 8 and 14 fall through and leave the switch,
        // so unsent non-proof documents are deleted like any other state.
        switch (envelope.getState()) {
            case 1000:
            case 1008:
            case 1001: {
                log.debug("Документ не будет удален: {}", envelope);
                return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
            }
            case 0:
            case 18:
            case 8:
            case 14: {
                log.warn("Внимание, удаляем еще не отправленный документ: {}", envelope);
                // An unsent proof document is kept. A proof in any state not named in this switch
                // is deleted.
                if ("proof".equalsIgnoreCase(envelope.getDocType())) {
                    log.debug("Не отправленный документ [proof] - не удаляем");
                    return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
                }
            }
        }
        try {
            if (filterBroker.getMode() == FilterMode.ACTIVE
                    && Arrays.stream(DocType.values()).anyMatch(t -> t.name().equals(envelope.getDocType().toUpperCase()))) {
                switch (DocType.valueOf(envelope.getDocType().toUpperCase())) {
                    case WAYBILL_V4:
                    case ACTWRITEOFF_V3: {
                        Filters fs = filterService.findByFiltersDocUuid(envelope.getUuid());
                        if (fs != null) {
                            filterBroker.removeFilter(fs.getFilter());
                            filterService.delete(fs.getId());
                        }
                        break;
                    }
                    case REQUESTREPEALAWO: {
                        try {
                            File xmlFile = appConfig.getClientDocumentFile(envelope.getUuid());
                            Document document = ByteEncoder.readDocument(xmlFile);
                            String regId = document.selectSingleNode("//*[local-name()='RegID']").getText();
                            Filters documentFilter = filterService.findByFiltersDocRegIdAndFiltersDocDocType(regId, DocType.ACTWRITEOFF_V3.getType());
                            if (documentFilter != null) {
                                filterService.setState(documentFilter.getId(), FilterDocBroker.CANCEL_DROPPED);
                                // This reads the state of the filter object loaded before setState
                                // was called with its id. The repeal filter is removed only when
                                // that loaded object was CANCEL_PENDING.
                                if (documentFilter.getState() == FilterDocBroker.CANCEL_PENDING) {
                                    Filters repealFilter = filterService.findByFiltersDocRegIdAndFiltersDocDocType(regId, DocType.REQUESTREPEALAWO.getType());
                                    if (repealFilter != null) {
                                        filterService.delete(repealFilter.getId());
                                    }
                                }
                            }
                        } catch (DocumentException e) {
                            log.warn("Удаление не выполненно. Ошибка обработки фильтра", e);
                            filterDocBroker.handleError(e);
                        }
                        break;
                    }
                    case REQUESTREPEALWB: {
                        try {
                            File xmlFile = appConfig.getClientDocumentFile(envelope.getUuid());
                            Document document = ByteEncoder.readDocument(xmlFile);
                            String regId = document.selectSingleNode("//*[local-name()='RegID']").getText();
                            Filters documentFilter = filterService.findByFiltersDocRegIdAndFiltersDocDocType(regId, DocType.WAYBILL_V4.getType());
                            if (documentFilter != null) {
                                filterService.setState(documentFilter.getId(), FilterDocBroker.CANCEL_DROPPED);
                                if (documentFilter.getState() == FilterDocBroker.CANCEL_PENDING) {
                                    Filters repealFilter = filterService.findByFiltersDocRegIdAndFiltersDocDocType(regId, DocType.REQUESTREPEALWB.getType());
                                    if (repealFilter != null) {
                                        filterService.delete(repealFilter.getId());
                                    }
                                }
                            }
                        } catch (DocumentException e) {
                            log.warn("Удаление не выполненно. Ошибка обработки фильтра", e);
                            filterDocBroker.handleError(e);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            log.warn("Ошибка обработки фильтра", t);
            filterDocBroker.handleError(t);
        }
        // Runs whether or not filter cleanup succeeded.
        clientDocumentService.deleteById(envelope.getId());
        return ResponseEntity.ok().build();
    }

    /**
     * Отправка оптового документа в ЕГАИС
     *
     * @param docType       Тип документа
     * @param multipartFile Файл, содержащий документ
     * @return Предусмотрены следующие коды ответа:
     * <ul>
     *  <li>OK - документ принят к обработке, либо сформирован ответ на запрос проверки фильтром
     * <li>INTERNAL_SERVER_ERROR - ошибка обработки
     * </ul>
     * <p>
     * Формат тела запроса - multipart/form-data.
     * <p>
     * Параметр "xml_file" (обязательный) - отправляемый файл, содержащий XML документ.
     */
    @ApiOperation(value = "Отправка оптового документа в ЕГАИС")
    @PostMapping(value = "/{docType}", produces = MediaType.TEXT_XML_VALUE)
    private ResponseEntity<String> receiveDocument(@PathVariable String docType,
                                                   @RequestParam(name = "xml_file") MultipartFile multipartFile) throws Exception {
        System.gc();
        System.gc();
        log.debug("Получен оптовый документ, тип документа: {}", docType);
        String answer;
        // Проверяется наличие RSA сертификата
        if (tokenService.isRsaCertificateMissing()) {
            answer = XmlUtils.createErrorAnswer("Отсутствует RSA сертификат");
        // Проверяется соответствие FSRAR_ID сертификата
        } else if (!tokenService.isFsrarIdValid()) {
            answer = XmlUtils.createErrorAnswer("FSRAR_ID (CN RSA сертификата) на используемом ключе не соответствует FSRAR_ID первичной инициализации УТМ.");
        // Проверяется соответствие типа документа списку доступных
        } else if ((documents.isSupported(docType)
                && !DocType.a.getType().equalsIgnoreCase(docType)
                && !DocType.B.getType().equalsIgnoreCase(docType))
                || DocType.I.getType().equalsIgnoreCase(docType)) {
            String uuid = XmlUtils.generateUuid();
            try {
                File xmlFile = appConfig.getClientDocumentFile(uuid);
                // Поступивший документ сохраняется в файл
                FileUtils.copyInputStreamToFile(multipartFile.getInputStream(), xmlFile);
                String response;
                // Запрос проверки фильтром
                if (DocType.I.getType().equalsIgnoreCase(docType)) {
                    response = validateQueryFilter(xmlFile);
                    log.debug("Сформирован ответ на запрос проверки фильтром: {}", response);
                } else {
                    // Расчитывается MD5 документа
                    String md5;
                    // The MD5 is taken from the saved bytes before signing and is stored with the
                    // row.
                    try (InputStream fis = new FileInputStream(xmlFile)) {
                        md5 = DigestUtils.md5Hex(fis);
                    }
                    SignResult signResult = null;
                    byte[] signData;
                    // Производиться подпись документа
                    try {
                        // If acquire or signing throws, signResult is still null, and only the
                        // saved request file is removed.
                        bufferController.acquire(docType);
                        log.debug("Подпись данных для последующей отправки");
                        signResult = signDocument(uuid, docType, xmlFile);
                        // The signed file is renamed to "<uuid>.env" beside it. The rename result
                        // is not checked, so the cleanup below deletes both the original and the
                        // renamed name.
                        signResult.getFile().renameTo(new File(signResult.getFile().getParentFile(), uuid + ".env"));
                        // Данные для следующей отправки подписаны
                        signData = signResult.getPlainSignature();
                        log.debug("Данные для последующей отправки подписаны");
                        log.debug("Сохраняем данные для последующей проверки марок и отправки docType: {} uuid: {} state: {}", docType, uuid, 18);
                        ClientDocumentEnvelope envelope = new ClientDocumentEnvelope();
                        envelope.setUuid(uuid);
                        envelope.setDocType(docType);
                        // State 18 marks a document still waiting for the offline check.
                        // processOfflineDocument moves it to 0 on success, or deletes it and
                        // stores an error ticket on failure.
                        envelope.setState(18);
                        envelope.setCertificate(signService.getCertificate().getEncoded());
                        envelope.setSignature(signResult.getPlainSignature());
                        envelope.setMd5(md5);
                        envelope.setDocDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                        // Возвращаем сохраненную сущность
                        envelope = clientDocumentService.insert(envelope);
                        // Проинформировали в лог о сохранении
                        log.debug("Данные сохранены id: {} docType: {} uuid: {} state: {}", envelope.getId(), docType, uuid, 18);
                        // Получаем идентификатор документа
                        int docId = envelope.getId();
                        // Завершаем отложенной обработкой
                        scheduleOfflineProcessing(xmlFile, docType, docId, uuid);
                    } catch (Throwable e) {
                        // Удаление временных файлов
                        xmlFile.delete();
                        if (signResult != null && signResult.getFile() != null) {
                            signResult.getFile().delete();
                            new File(signResult.getFile().getParentFile(), uuid + ".env").delete();
                        }
                        // The rethrow reaches the outer catches, which turn the listed exception
                        // types into a 500 error answer. Anything else leaves the method.
                        throw e;
                    }
                    // Вводная строка для xml ответа
                    response = XmlUtils.createTicketAnswer(XmlUtils.encodeSignature(signData), uuid, false);
                }
                log.debug("Сформирован ответ внешнему источнику: {}", response);
                return ResponseEntity.ok(response);
            } catch (ParserConfigurationException | TransformerException e) {
                log.error("Ошибка формирования ответа", e);
                answer = XmlUtils.createErrorAnswer(e.getMessage());
            } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                log.error("Ошибка подписи накладной", e);
                answer = XmlUtils.createErrorAnswer(e.getMessage());
            } catch (IllegalArgumentException e) {
                log.error("Ошибка разбора и валидации накладной", e);
                answer = XmlUtils.createErrorAnswer(e.getMessage());
            } catch (IllegalStateException e) {
                log.error("Некорректное состояние транспортного терминала", e);
                answer = XmlUtils.createErrorAnswer(e.getMessage());
            } catch (IOException | RuntimeException e) {
                log.error("Ошибка обработки принимаемого документа", e);
                answer = XmlUtils.createErrorAnswer(e.getMessage());
            }
        } else {
            log.error("Некорректный тип документа: [{}]", docType);
            answer = XmlUtils.createErrorAnswer("Некорректный тип документа: " + docType);
        }
        log.debug("Сформирован ответ с информацией об ошибке внешнему источнику");
        // Every failure path, including an unsupported type, returns 500 with an error XML body.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(answer);
    }

    /**
     * Формирование подписи документа
     *
     * @param uuid    идентификатор документа
     * @param docType тип документа
     * @param xmlFile файл с документом
     * @return результат подписи
     */
    private SignResult signDocument(String uuid, String docType, File xmlFile) {
        log.debug("Начало формирования подписи для документа: {}:{}", docType, uuid);
        return signService.signFile(xmlFile);
    }

    private void scheduleOfflineProcessing(File xmlFile, String docType, int docId, String uuid) {
        // This runs on a new thread. The caller gets the signed ticket before validation finishes,
        // and the outcome is visible only as state 0 or as an error ticket stored under the same
        // uuid.
        new Thread(() -> processOfflineDocument(docType, xmlFile, docId, uuid)).start();
    }

    /**
     * Сохранение тикета об ошибке
     *
     * @param docId    идентификатор документа
     * @param uuid     идентификатор документа
     * @param docType  тип документа
     * @param template текст сообщения об ошибке
     */
    private void saveErrorTicket(int docId, String uuid, String docType, String template) {
        try {
            // Формируется текст тикета об ошибке
            String info = XmlUtils.buildErrorTicket(uuid, docType, template);
            // Текст об ошибке преобразуется в byte []
            byte[] ticket = info.getBytes(StandardCharsets.UTF_8);
            log.debug("[OptFuture] Тикет об ошибке сформирован");
            // Фиктивное имя файла тикета об ошибке
            String fileId = "NODOCID-" + uuid;
            try {
                // Создается файл для сохранения, его имя и путь создается в классе AppConfig
                FileUtils.writeByteArrayToFile(appConfig.getServerDocumentFile(fileId), ticket);
            } catch (IOException e) {
                log.error("[OptFuture] Ошибка при записи серверного документа на диск", e);
                throw new RuntimeException("[OptFuture] Ошибка при записи серверного документа на диск");
            }
            // Создается новая квитанция
            ServerDocumentEnvelope serverDocument = new ServerDocumentEnvelope();
            // Ему присваивается UUID
            serverDocument.setReplyId(uuid);
            // Ему присваивается фиктивное имя
            serverDocument.setFileId(fileId);
            // Ему присваивается тип Серверного docType
            serverDocument.setDocType(DocType.r.getType());
            // Текст об ошибке сохраняется в БД
            serverDocumentService.insert(serverDocument, ticket);
            log.debug("[OptFuture] Тикет об ошибке сохранен в БД");
            // Документ удаляется из очереди на отправку
            clientDocumentService.deleteById(docId);
            log.debug("[OptFuture] Документ удален из очереди на отправку");
            // Обновляется счетчик документов
            countManager.refresh();
        } catch (Throwable t) {
            log.error("[OptFuture] Ошибка в момент обработки невалидного клиентского документа id:{}, uuid:{}, docType:{}", docId, uuid, docType, t);
        }
    }

    /**
     * Проверка штрихкодов запроса QueryFilter фильтром. Файл запроса удаляется после проверки.
     *
     * @param xmlFile файл с запросом
     * @return Ответ в виде xml с результатом проверки
     */
    private String validateQueryFilter(File xmlFile) throws Exception {
        // FSRAR_ID
        String regId = "";
        String response = "Проверка пройдена";
        List<String> barcodes = Collections.emptyList();
        try {
            // Разбор XML документа
            DocumentBuilder docBuilder = ByteEncoder.newDocumentBuilder();
            org.w3c.dom.Document document;
            try (InputStream xmlIn = new FileInputStream(xmlFile)) {
                document = docBuilder.parse(xmlIn);
            }
            // Валидация XML - схемой
            log.debug("Валидация XML - схемой");
            wholesaleValidator.validate(document);
            regId = tokenService.getFsrarId();
            // Проверка ШК документа фильтром
            if (filterBroker.getMode() == FilterMode.ACTIVE) {
                // Получение ШК запроса, отсутствующих в фильтре
                NodeList nodeList = document.getElementsByTagNameNS("http://fsrar.ru/WEGAIS/QueryFilter", "bc");
                // Only barcodes absent from the filter are kept. Example: bc values "A" and "B"
                // with only "A" in the filter give ["B"] and the not-found message.
                barcodes = IntStream.range(0, nodeList.getLength()).mapToObj(index -> nodeList.item(index).getTextContent()).filter(barcode -> !filterBroker.contains(barcode)).collect(Collectors.toList());
                response = !barcodes.isEmpty() ? "Штрихкод не найден" : response;
            } else {
                response = "Отсутствует фильтр";
            }
        } catch (Exception e) {
            log.error("Ошибка обработки QueryFilter", e);
            // On error the response text is the exception string, and barcodes keeps its last
            // value, which is empty unless the failure came after collection.
            response = e.toString();
        } finally {
            // The request file is deleted on every path, because QueryFilter requests are never
            // stored as client documents.
            xmlFile.delete();
        }
        // Вводная строка для xml ответа
        return XmlUtils.buildFilterResponse(regId, response, barcodes);
    }

    /**
     * Отложенная проверка документа. При ошибке сохраняется тикет об ошибке,
     * а документ удаляется из очереди на отправку.
     *
     * @param docType  тип документа
     * @param xmlFile  файл с документом
     * @param docId    идентификатор документа
     * @param uuid     идентификатор документа
     */
    private void processOfflineDocument(String docType, File xmlFile, int docId, String uuid) {
        // type starts as the requested docType, so if content detection throws, the error ticket
        // carries the requested type.
        String type = docType;
        try {
            log.debug("[OptFuture] Начало офлайн обработки");
            // For types d, e and f, content detection takes the place of schema validation. Only f
            // writes the detected type back to the stored row.
            boolean typeFromContent = DocType.d.getType().equalsIgnoreCase(docType)
                    || DocType.e.getType().equalsIgnoreCase(docType)
                    || DocType.f.getType().equalsIgnoreCase(docType);
            if (typeFromContent) {
                // Определяется фактический тип документа
                type = wholesaleValidator.detectDocType(Files.readAllBytes(xmlFile.toPath()), docType);
                if (DocType.f.getType().equalsIgnoreCase(docType)) {
                    // Обновляется docType в client_document на основе полученного docType
                    clientDocumentService.updateDocTypeById(docId, type);
                }
            } else {
                // Type H is validated without a docType argument. Every other type is validated
                // against its own docType.
                if (DocType.H.getType().equalsIgnoreCase(docType)) {
                    wholesaleValidator.validate(xmlFile);
                } else {
                    wholesaleValidator.validate(xmlFile, docType);
                }
            }
            // Обновление фильтра по документу
            filterDocBroker.updateFilter(xmlFile, uuid, type);
            // Документ переводится в состояние готовности к отправке
            clientDocumentService.updateStateById(docId, 0);
            log.debug("[OptFuture] Статус документа изменен для отправки на сервер");
            // Обновляется счетчик документов
            countManager.refresh();
        } catch (Throwable t) {
            log.error("[OptFuture] Ошибка офлайн обработки", t);
            saveErrorTicket(docId, uuid, type, t.getMessage());
        }
    }

}
