package ru.branora.transport.backbone.http.controller.workflow;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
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

import ru.branora.transport.backbone.schedule.Receiver;
import ru.branora.transport.backbone.service.SignService;
import ru.branora.transport.config.AppConfig;
import ru.branora.transport.crypto.SignResult;
import ru.branora.transport.persist.domain.document.ClientDocumentEnvelope;
import ru.branora.transport.persist.domain.document.ServerDocumentEnvelope;
import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.persist.service.ServerDocumentService;
import ru.branora.transport.util.XmlUtils;
import ru.branora.transport.validate.DocType;
import ru.branora.transport.validate.Documents;
import ru.branora.transport.ws.sender.count.CountManager;

/**
 * All mappings sit under /opt/out. Literal segments such as total, orderByReplyId, orderByDocType,
 * type and waybill are more specific than the /{id} and /{docType}/{id} patterns, so Spring picks
 * them first; for example GET /opt/out/total never reaches getDocumentByIdOrType.
 */
@RestController
@RequestMapping(path = "/opt/out")
@Api(description = "Работа с оптовыми входящими документами", tags = {"workflow-server-doc"})
@ApiResponses({@ApiResponse(code = 500, message = "Processing error"), @ApiResponse(code = 404, message = "Not found")})
public class WorkflowServerDocController {
    private static final Logger log = LoggerFactory.getLogger(WorkflowServerDocController.class);

    // A list request refreshes from the remote side only when its query holds refresh=true,
    // matched case-sensitively with equals, and refreshServerDocEnable is also set.
    private static final String REFRESH_DOC_LIST_PARAMETER = "refresh";
    private static final String REFRESH_DOC_LIST_PARAMETER_VALUE = "true";
    private static final String RESPONSE_URL_FMT = "http://{0}:{1}/opt/out/{2}";
    // The same name is used for the response header on downloads and deletes and for the attribute
    // on each URL in list XML.
    private static final String REPLY_ID_HEADER = "replyId";

    // Defaults to false, so the refresh parameter has no effect unless this property is set.
    @Value("${refresh.server.doc.enable:false}")
    boolean refreshServerDocEnable;

    // Defaults to true; when false, sendReadProof returns at once, with no proof and no state
    // update of its own.
    @Value("${do.proof.enable:true}")
    boolean doProof;

    @Autowired
    private AppConfig appConfig;

    @Autowired
    private ServerDocumentService serverDocumentService;

    @Autowired
    private ClientDocumentService clientDocumentService;

    @Autowired
    private Documents documents;

    @Autowired
    private Receiver receiver;

    @Autowired
    private CountManager countManager;

    @Autowired
    private SignService signService;

    @GetMapping(value = "total", produces = "text/xml")
    @ApiOperation(value = "Получение количества оптовых входящих документов")
    private ResponseEntity<String> getTotalDocCount() {
        log.debug("Запрос на получение количества серверных документов");
        // The same four states are used for paged listing in buildListXml, so the total matches
        // what paging walks through.
        int totalCount = serverDocumentService.countAllByStateIn(new Integer[]{0, 8, 2, 12});
        String xml = XmlUtils.createValueAnswer("total", String.valueOf(totalCount));
        return ResponseEntity.ok(xml);
    }

    @ApiOperation(value = "Получение списка всех оптовых входящих документов (xml v1) " +
            "или сгруппированых по replyId (xml v2)")
    @GetMapping(produces = "text/xml")
    private ResponseEntity<String> listDocuments(@RequestParam(required = false) String docType,
                                                 @RequestParam(required = false) String replyId,
                                                 @RequestParam(required = false) String offset,
                                                 @RequestParam(required = false) String limit,
                                                 HttpServletRequest httpServletRequest) {
        // Passes no orderBy, so documents stay in the order the service returns them.
        return buildListResponse(docType, replyId, offset, limit, null, httpServletRequest);
    }

    @ApiOperation(value = "Получение списка всех оптовых входящих документов (xml v1) " +
            "или сгруппированых по replyId (xml v2)," +
            " упорядоченных по replyId")
    @GetMapping(value = "orderByReplyId", produces = "text/xml")
    private ResponseEntity<String> listDocumentsOrderByReplyId(@RequestParam(required = false) String docType,
                                                               @RequestParam(required = false) String replyId,
                                                               @RequestParam(required = false) String offset,
                                                               @RequestParam(required = false) String limit,
                                                               HttpServletRequest httpServletRequest) {
        return buildListResponse(docType, replyId, offset, limit, "orderByReplyId", httpServletRequest);
    }

    @ApiOperation(value = "Получение списка всех оптовых входящих документов (xml v1) " +
            "или сгруппированых по replyId  (xml v2)," +
            " упорядоченных по типу документа")
    @GetMapping(value = "orderByDocType", produces = "text/xml")
    private ResponseEntity<String> listDocumentsOrderByDocType(@RequestParam(required = false) String docType,
                                                               @RequestParam(required = false) String replyId,
                                                               @RequestParam(required = false) String offset,
                                                               @RequestParam(required = false) String limit,
                                                               HttpServletRequest httpServletRequest) {
        return buildListResponse(docType, replyId, offset, limit, "orderByDocType", httpServletRequest);
    }

    @ApiOperation(value = "Получение списка оптовых входящих документов по docType (xml v2)")
    @GetMapping(value = "/type/{docType}", produces = "text/xml")
    private ResponseEntity<String> listDocumentsByDocType(@PathVariable String docType,
                                                          HttpServletRequest httpServletRequest) {
        try {
            log.debug("Запрос на получение списка оптовых входящих документов, docType: [{}]", docType);
            // Uses xml version 2 with no offset or limit, so findDocuments filters by docType and
            // each URL also carries fileId and timestamp attributes.
            String xml = buildListXml(docType, null, null, null, null, 2,
                    httpServletRequest);
            return ResponseEntity.ok(xml);
        } catch (Exception e) {
            log.error("Ошибка обработки запроса списка оптовых документов", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.toString());
        }
    }

    @ApiOperation(value = "Получение списка всех оптовых входящих документов или сгруппированых по replyId (xml v1)")
    @GetMapping(value = "/waybill/{replyId}", produces = "text/xml")
    private ResponseEntity<String> listDocumentsByReplyId(@PathVariable String replyId,
                                                          HttpServletRequest httpServletRequest) {
        try {
            log.debug("Запрос на получение списка оптовых входящих документов, replyId: [{}]", replyId);
            // Version 1 XML: each URL carries only the replyId attribute, and fileId and timestamp
            // are left out.
            String xml = buildListXml(null, replyId, null, null, null, 1, httpServletRequest);
            return ResponseEntity.ok(xml);
        } catch (Exception e) {
            log.error("Ошибка обработки запроса списка оптовых документов", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.toString());
        }
    }

    @ApiOperation(value = "Получение оптового входящего документа по id")
    @GetMapping(value = "/{id}", produces = "text/xml")
    private ResponseEntity<String> getDocumentByIdOrType(@PathVariable String id,
                                                         HttpServletRequest httpServletRequest) {
        // isNumeric accepts digits only, so "-3" or "12a" fall through to the doc type listing. A
        // digit string beyond int range passes this check and then makes parseInt throw, and this
        // method has no catch of its own.
        if (StringUtils.isNumeric(id)) {
            log.debug("Запрос на получение оптового входящего документа, id: [{}]", id);
            ServerDocumentEnvelope serverDocumentEnvelope = serverDocumentService.findById(Integer.parseInt(id));
            return toDownloadResponse(serverDocumentEnvelope);
        } else {
            // A non-numeric segment is treated as a doc type and gives the same XML as
            // /type/{docType}.
            return listDocumentsByDocType(id, httpServletRequest);
        }
    }

    @ApiOperation(value = "Получение оптового входящего документа по типу документа и id")
    @GetMapping(value = "/{docType}/{id}", produces = "text/xml")
    private ResponseEntity<String> getDocumentByDocTypeAndId(@PathVariable String docType, @PathVariable int id) {
        try {
            log.debug("Запрос на получение оптового входящего документа type: [{}], id: [{}]", docType, id);
            ServerDocumentEnvelope serverDocumentEnvelope = serverDocumentService.findById(id);
            // A record whose type differs, compared case-insensitively ("abc" matches "ABC"),
            // becomes null and so gets the same 404 as a missing id.
            serverDocumentEnvelope = (serverDocumentEnvelope == null || docType.equalsIgnoreCase(
                    serverDocumentEnvelope.getDocType())) ? serverDocumentEnvelope : null;
            return toDownloadResponse(serverDocumentEnvelope);
        } catch (Exception e) {
            log.error("Ошибка обработки DELETE запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.toString());
        }
    }

    @ApiOperation(value = "Получение оптового входящего документа по типу документа и replyId")
    @GetMapping(value = "/{docType}/{replyId}/doc", produces = "text/xml")
    private ResponseEntity<String> getDocumentByDocTypeAndReplyId(@PathVariable String docType,
                                                                  @PathVariable String replyId) {
        log.debug("Запрос на получение оптового входящего документа, type: [{}], replyId: [{}]", docType, replyId);
        return toDownloadResponse(serverDocumentService.findByReplyIdAndDocType(replyId, docType));
    }

    @ApiOperation(value = "Получение оптового входящего документа по id с удалением после загрузки документа")
    @PostMapping(value = "/{id}", produces = "text/xml")
    private ResponseEntity<String> consumeDocumentById(@PathVariable int id) {
        log.debug("Запрос на получение оптового входящего документа с удалением, id: [{}]", id);
        ServerDocumentEnvelope serverDocumentEnvelope = serverDocumentService.findById(id);
        // The record and file are deleted only when the body stream is closed. If getFile or
        // opening the file fails, the caught exception gives 500, but sendReadProof and markAsRead
        // have already run and the record stays.
        return toConsumeResponse(serverDocumentEnvelope);
    }

    @ApiOperation(value = "Получение оптового входящего документа по типу документа и id с " +
            "удалением после загрузки документа")
    @PostMapping(value = "/{docType}/{id}", produces = "text/xml")
    private ResponseEntity<String> consumeDocumentByDocTypeAndId(@PathVariable String docType, @PathVariable int id) {
        try {
            log.debug("Запрос на получение оптового входящего документа с удалением, type: [{}], id: [{}]",
                    docType, id);
            ServerDocumentEnvelope serverDocumentEnvelope = serverDocumentService.findById(id);
            // Same case-insensitive type check as the GET variant: a mismatch gives 404 and
            // nothing is deleted.
            serverDocumentEnvelope = (serverDocumentEnvelope == null || docType.equalsIgnoreCase(
                    serverDocumentEnvelope.getDocType())) ? serverDocumentEnvelope : null;
            return toConsumeResponse(serverDocumentEnvelope);
        } catch (Exception e) {
            log.error("Ошибка обработки DELETE запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.toString());
        }
    }

    @ApiOperation(value = "Получение оптового входящего документа по типу документа и replyId " +
            "с удалением после загрузки документа")
    @PostMapping(value = "/{docType}/{replyId}/doc", produces = "text/xml")
    private ResponseEntity<String> consumeDocumentByDocTypeAndReplyId(@PathVariable String docType,
                                                                      @PathVariable String replyId) {
        log.debug("Запрос на получение оптового входящего документа с удалением, type: [{}], replyId: [{}]",
                docType, replyId);
        // The lookup result goes straight to toConsumeResponse, which handles null.
        return toConsumeResponse(serverDocumentService.findByReplyIdAndDocType(replyId, docType));
    }

    @ApiOperation(value = "Удаление оптового входящего документа по id")
    @DeleteMapping(value = "/{id}", produces = "text/plain")
    private ResponseEntity<String> deleteDocumentById(@PathVariable int id) {
        log.debug("Запрос на удаление серверного документа, id: [{}]", id);
        ServerDocumentEnvelope serverDocumentEnvelope = serverDocumentService.findById(id);
        // Deletion sends no read proof and changes no state first; the record is removed at once.
        return toDeleteResponse(serverDocumentEnvelope);
    }

    @ApiOperation(value = "Удаление оптового входящего документа по типу документа и id")
    @DeleteMapping(value = "/{docType}/{id}", produces = "text/plain")
    private ResponseEntity<String> deleteDocumentByDocTypeAndId(@PathVariable String docType, @PathVariable int id) {
        try {
            log.debug("Запрос на удаление серверного документа, type: [{}], id: [{}]", docType, id);
            ServerDocumentEnvelope serverDocumentEnvelope = serverDocumentService.findById(id);
            serverDocumentEnvelope = (serverDocumentEnvelope == null || docType.equalsIgnoreCase(
                    serverDocumentEnvelope.getDocType())) ? serverDocumentEnvelope : null;
            return toDeleteResponse(serverDocumentEnvelope);
        } catch (Exception e) {
            log.error("Ошибка обработки DELETE запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.toString());
        }
    }

    @ApiOperation(value = "Удаление оптового входящего документа по типу документа и replyId")
    @DeleteMapping(value = "/{docType}/{replyId}/doc", produces = "text/plain")
    private ResponseEntity<String> deleteDocumentByDocTypeAndReplyId(@PathVariable String docType,
                                                                     @PathVariable String replyId) {
        log.debug("Запрос на удаление серверного документа, type: [{}], replyId: [{}]", docType, replyId);
        // A null lookup result yields 404 and nothing is deleted.
        return toDeleteResponse(serverDocumentService.findByReplyIdAndDocType(replyId, docType));
    }

    private ResponseEntity buildListResponse(String docType,
                                             String replyId,
                                             String offset,
                                             String limit,
                                             String orderBy,
                                             HttpServletRequest httpServletRequest) {
        try {
            // Runs before any lookup, so documents fetched by the receiver are already stored when
            // the list is built.
            if (refreshServerDocEnable && REFRESH_DOC_LIST_PARAMETER_VALUE.equals(
                    httpServletRequest.getParameter(REFRESH_DOC_LIST_PARAMETER))) {
                log.debug("Отправка запроса к серверу ЕГАИС для получения документов");
                // Both receiver downloads are called in this order, and an exception from either
                // skips the listing and answers 500 through the catch below.
                receiver.downloadRestDocuments();
                receiver.downloadDocuments();
                log.debug("Отправка запроса к серверу ЕГАИС завершена");
            }
            String xml;
            // With neither filter given, version 1 XML is built and paging applies. Once any
            // filter is given, version 2 is built and offset and limit are dropped.
            if ((replyId == null) && (docType == null)) {
                log.debug("Запрос на получение списка всех оптовых входящих документов");
                xml = buildListXml(null, null, offset, limit, orderBy, 1,
                        httpServletRequest);
            } else {
                log.debug("Запрос на получение списка оптовых входящих документов, replyId: [{}]", replyId);
                xml = buildListXml(docType, replyId, null, null, orderBy, 2,
                        httpServletRequest);
            }
            return ResponseEntity.ok(xml);
        } catch (Exception e) {
            log.error("Ошибка обработки запроса списка оптовых документов", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.toString());
        }
    }

    private String buildListXml(String docType,
                                String replyId,
                                String offset,
                                String limit,
                                String orderBy,
                                int xmlVersion,
                                HttpServletRequest httpServletRequest)
            throws TransformerException, ParserConfigurationException {
        List<ServerDocumentEnvelope> serverDocs;
        // Paging needs both values; with only one given, the full findDocuments path runs. A
        // non-numeric value throws NumberFormatException, which the callers turn into 500.
        if ((offset != null) && (limit != null)) {
            serverDocs = findPageByStates(
                    Integer.parseInt(offset),
                    Integer.parseInt(limit),
                    Arrays.asList(0, 8, 2, 12));
        } else {
            serverDocs = findDocuments(docType, replyId);
        }
        log.debug("Получен список запрошенных документов, всего: {}", serverDocs.size());
        // Only one orderBy value is ever passed in, so at most one of the two sorts runs, in
        // place, on the fetched list.
        if ("orderByReplyId".equalsIgnoreCase(orderBy)) {
            sortByReplyId(serverDocs);
        }
        if ("orderByDocType".equalsIgnoreCase(orderBy)) {
            sortByDocType(serverDocs);
        }
        // LinkedHashMap keeps the sorted order in the XML. Keys are URLs, which hold the id, so
        // each document gets its own entry.
        Map<String, Map<String, String>> urls = new LinkedHashMap<>();
        String serverName = httpServletRequest.getServerName();
        // The port is turned into a String first, because MessageFormat would format a number
        // argument with locale grouping (8080 as "8,080").
        String serverPort = String.valueOf(httpServletRequest.getServerPort());
        log.debug("Cервер для возврата списка документов: {}, порт: {}", serverName, serverPort);
        for (ServerDocumentEnvelope serverDocumentEnvelope : serverDocs) {
            // Records in state 1002 are left out here, just as the single-document endpoints
            // answer 404 for them.
            if (serverDocumentEnvelope.getState() != 1002) {
                String replyIdHeader = serverDocumentEnvelope.getReplyId();
                String docTypeStr = serverDocumentEnvelope.getDocType();
                long id = serverDocumentEnvelope.getId();
                String fileId = serverDocumentEnvelope.getFileId();
                // The creation time is formatted with milliseconds and a numeric zone offset.
                String timestamp = serverDocumentEnvelope.getCreateTimestamp()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
                String docUrl = MessageFormat.format(RESPONSE_URL_FMT, serverName, serverPort,
                        (docTypeStr + "/" + id));
                Map<String, String> urlAttributes = new HashMap<>();
                // The replyId attribute is added in both XML versions, but only when it is not
                // blank.
                if (!StringUtils.isBlank(replyIdHeader)) {
                    urlAttributes.put(REPLY_ID_HEADER, replyIdHeader);
                }
                // Version 2 adds fileId and timestamp, each only when not blank.
                if (xmlVersion == 2 && StringUtils.isNotBlank(fileId)) {
                    urlAttributes.put("fileId", fileId);
                }
                if (xmlVersion == 2 && StringUtils.isNotBlank(timestamp)) {
                    urlAttributes.put("timestamp", timestamp);
                }
                urls.put(docUrl, urlAttributes);
            }
        }
        String xml = XmlUtils.buildUrlListXml(urls, true);
        log.debug("Сформирован xml со списком документов");
        return xml;
    }

    private static void sortByReplyId(List<ServerDocumentEnvelope> serverDocs) {
        // Null replyIds sort first, and the rest follow String.compareTo, which is case-sensitive:
        // [null, "b", "A"] becomes [null, "A", "b"]. Collections.sort is stable, so equal replyIds
        // keep their fetched order.
        Collections.sort(serverDocs, (doc1, doc2) -> {
            if ((doc1.getReplyId() == null) && (doc2.getReplyId() == null)) {
                return 0;
            } else if ((doc1.getReplyId() == null) && (doc2.getReplyId() != null)) {
                return -1;
            } else if ((doc1.getReplyId() != null) && (doc2.getReplyId() == null)) {
                return 1;
            } else {
                return doc1.getReplyId().compareTo(doc2.getReplyId());
            }
        });
    }

    private static void sortByDocType(List<ServerDocumentEnvelope> serverDocs) {
        // Same ordering as sortByReplyId, applied to docType: nulls first, then case-sensitive
        // natural order, stable for equal types.
        Collections.sort(serverDocs, (doc1, doc2) -> {
            if ((doc1.getDocType() == null) && (doc2.getDocType() == null)) {
                return 0;
            } else if ((doc1.getDocType() == null) && (doc2.getDocType() != null)) {
                return -1;
            } else if ((doc1.getDocType() != null) && (doc2.getDocType() == null)) {
                return 1;
            } else {
                return doc1.getDocType().compareTo(doc2.getDocType());
            }
        });
    }

    private ResponseEntity toDownloadResponse(ServerDocumentEnvelope serverDocumentEnvelope) {
        try {
            // The same not-found rule as toConsumeResponse and toDeleteResponse: null or state
            // 1002 gives 404.
            if (serverDocumentEnvelope != null &&
                    serverDocumentEnvelope.getState() != 1002) {
                // sendReadProof is called before markAsRead, because it decides from the
                // envelope's state and skips documents already in state 2.
                sendReadProof(serverDocumentEnvelope);
                markAsRead(serverDocumentEnvelope);
                String replyIdHeader = serverDocumentEnvelope.getReplyId();
                // A null replyId is sent as an empty header value, so the header is always
                // present.
                replyIdHeader = replyIdHeader == null ? StringUtils.EMPTY : replyIdHeader;
                HttpHeaders httpHeaders = new HttpHeaders();
                httpHeaders.add(REPLY_ID_HEADER, replyIdHeader);
                // Any failure from here on is caught and gives 500, even though the proof and
                // state update above have already happened.
                File downloadFile = serverDocumentService.getFile(serverDocumentEnvelope.getFileId());
                return buildFileResponse(downloadFile, downloadFile.getName(), httpHeaders);
            }
            return ResponseEntity.notFound().build();
        } catch (Exception e) {
            log.error("Ошибка обработки GET запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.toString());
        }
    }

    private ResponseEntity toConsumeResponse(ServerDocumentEnvelope serverDocumentEnvelope) {
        try {
            if (serverDocumentEnvelope != null &&
                    serverDocumentEnvelope.getState() != 1002) {
                sendReadProof(serverDocumentEnvelope);
                markAsRead(serverDocumentEnvelope);
                String replyIdHeader = serverDocumentEnvelope.getReplyId();
                replyIdHeader = replyIdHeader == null ? StringUtils.EMPTY : replyIdHeader;
                HttpHeaders httpHeaders = new HttpHeaders();
                httpHeaders.add(REPLY_ID_HEADER, replyIdHeader);
                File downloadFile = serverDocumentService.getFile(serverDocumentEnvelope.getFileId());
                // Passes the id and fileId so that DeletingFileResource can remove the record once
                // the body stream closes.
                return buildDeletingFileResponse(downloadFile, downloadFile.getName(), serverDocumentEnvelope.getId(),
                        serverDocumentEnvelope.getFileId(), httpHeaders);
            }
            return ResponseEntity.notFound().build();
        } catch (Exception e) {
            log.error("Ошибка обработки POST запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.toString());
        }
    }

    private void markAsRead(ServerDocumentEnvelope serverDocumentEnvelope) {
        // The state is written only when the envelope does not already hold state 2, but the
        // counters are refreshed on every call.
        if (serverDocumentEnvelope.getState() != 2) {
            log.debug("Помечаем как прочитанный, id: {}, fileId: {}, replyId: {}",
                    serverDocumentEnvelope.getId(),
                    serverDocumentEnvelope.getFileId(),
                    serverDocumentEnvelope.getReplyId());
            serverDocumentService.updateStateById(serverDocumentEnvelope.getId(), 2);
        }
        countManager.refresh();
    }

    private static ResponseEntity buildFileResponse(File file, String filename, HttpHeaders httpHeaders)
            throws FileNotFoundException {
        // The stream is opened here and left for the response writer to close after the body is
        // copied.
        InputStreamResource resource = new InputStreamResource(new FileInputStream(file));
        httpHeaders.setContentLength(file.length());
        httpHeaders.setContentType(MediaType.parseMediaType("text/xml;charset=UTF-8"));
        httpHeaders.setContentDisposition(
                ContentDisposition.builder("attachment").filename(filename + ".xml").build());
        return new ResponseEntity<>(resource, httpHeaders, HttpStatus.OK);
    }

    private ResponseEntity buildDeletingFileResponse(File file, String filename, int id, String fileId,
                                                     HttpHeaders httpHeaders)
            throws FileNotFoundException {
        // Same headers as buildFileResponse; only the stream differs, and closing it deletes the
        // document.
        InputStreamResource resource = new DeletingFileResource(file, id, fileId);
        httpHeaders.setContentLength(file.length());
        httpHeaders.setContentType(MediaType.parseMediaType("text/xml;charset=UTF-8"));
        httpHeaders.setContentDisposition(
                ContentDisposition.builder("attachment").filename(filename + ".xml").build());
        return new ResponseEntity<>(resource, httpHeaders, HttpStatus.OK);
    }

    // An inner, non-static class, so the stream's close method can reach serverDocumentService and
    // countManager of the controller.
    public final class DeletingFileResource extends InputStreamResource {
        /**
         * Create a new InputStreamResource.
         *
         * @param file   the File to load content from
         * @param fileId the file id
         * @throws FileNotFoundException if the file could not be found
         */
        public DeletingFileResource(File file, int id, String fileId) throws FileNotFoundException {
            // The file is opened when the resource is built, so a missing file throws
            // FileNotFoundException before any response exists.
            super(new FileInputStream(file) {
                @Override
                public final void close() throws IOException {
                    // The stream is closed before the delete, so the open handle is released
                    // before the record and its file are removed.
                    super.close();
                    serverDocumentService.delete(id, fileId);
                    countManager.refresh();
                }
            });
        }
    }

    private ResponseEntity toDeleteResponse(ServerDocumentEnvelope serverDocumentEnvelope) {
        try {
            if (serverDocumentEnvelope != null &&
                    serverDocumentEnvelope.getState() != 1002) {
                // Deletes the record and file immediately, then refreshes the counters so that
                // totals drop at once.
                serverDocumentService.delete(serverDocumentEnvelope.getId(), serverDocumentEnvelope.getFileId());
                countManager.refresh();
                String replyIdHeader = serverDocumentEnvelope.getReplyId();
                replyIdHeader = replyIdHeader == null ? StringUtils.EMPTY : replyIdHeader;
                // Returns 200 with an empty body; only the replyId header identifies the deleted
                // document.
                return ResponseEntity
                        .ok()
                        .header(REPLY_ID_HEADER, replyIdHeader)
                        .build();
            }
            return ResponseEntity.notFound().build();
        } catch (Exception e) {
            log.error("Ошибка обработки DELETE запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.toString());
        }
    }

    private void sendReadProof(ServerDocumentEnvelope serverDocumentEnvelope) {
        String docType = serverDocumentEnvelope.getDocType();
        // Proofs are made only when enabled and when Documents says this doc type needs one;
        // otherwise the method returns without touching state.
        if (doProof && this.documents.needsProof(docType)) {
            try {
                int state = serverDocumentEnvelope.getState();
                String fileId = serverDocumentEnvelope.getFileId();
                log.debug("Был прочитан документ {} fileid: {} в статусе {}", docType, fileId, state);
                // A record already in state 2 returns here before signing, so one document never
                // gets a second proof from this path.
                if (state == 2) {
                    return;
                }
                log.debug("На документ {} fileid: {} будет создано подтверждение о прочтении", docType, fileId);
                // A new SimpleDateFormat is made on each call because that class is not
                // thread-safe to share; the pattern has milliseconds and a numeric zone offset.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
                String timestamp = simpleDateFormat.format(new Date());
                // The proof XML holds only the source fileId and the time; the source document's
                // own contents are not included.
                String proof = buildProofXml(fileId, timestamp);
                byte[] data = proof.getBytes(StandardCharsets.UTF_8);
                log.debug("Подтверждение: {}", proof);
                String uuid = XmlUtils.generateUuid();
                log.debug("Подпись данных (PROOF) для последующей отправки");
                // The source docType is passed only for the debug log in signDocumentData; what
                // gets signed is the proof bytes.
                SignResult signResult = signDocumentData(uuid, docType, data);
                byte[] easySignData = signResult.getEasySignature();
                byte[] plainSignData = signResult.getPlainSignature();
                String type = DocType.READ_PROOF.getType();
                String md5 = DigestUtils.md5Hex(data);
                byte[] currentCert = this.signService.getCertificate().getEncoded();
                // The unsigned proof is written under the uuid and the easy signature under uuid
                // plus ".env". The plain signature, the encoded certificate and the MD5 of the
                // unsigned bytes go into the envelope.
                FileUtils.writeByteArrayToFile(this.appConfig.getClientDocumentFile(uuid), data);
                FileUtils.writeByteArrayToFile(this.appConfig.getClientDocumentFile(uuid + ".env"), easySignData);
                ClientDocumentEnvelope clientDocumentEnvelope = new ClientDocumentEnvelope();
                clientDocumentEnvelope.setUuid(uuid);
                clientDocumentEnvelope.setDocType(type);
                // The proof envelope is stored as a READ_PROOF document in state 40 through
                // ClientDocumentService.
                clientDocumentEnvelope.setState(40);
                clientDocumentEnvelope.setCertificate(currentCert);
                clientDocumentEnvelope.setSignature(plainSignData);
                clientDocumentEnvelope.setMd5(md5);
                this.clientDocumentService.insert(clientDocumentEnvelope);
                log.debug("Документ для подтверждения сохранен в БД");
            } catch (IOException | GeneralSecurityException e) {
                log.error("Не удалось создать подтверждение прочтения документа");
                return;
            }
        } else {
            return;
        }
        // Reached only after the proof has been stored; markAsRead then sees the envelope's
        // earlier state and may write state 2 again.
        serverDocumentService.updateStateById(serverDocumentEnvelope.getId(), 2);
        countManager.refresh();
    }

    private List<ServerDocumentEnvelope> findPageByStates(int offset, int limit, List<Integer> states) {
        // Offset and limit are passed unchanged; paging is done by the service.
        return serverDocumentService.findAllByStateInPageableDesc(offset, limit, states);
    }

    private List<ServerDocumentEnvelope> findDocuments(String docType, String replyId) {
        // replyId takes precedence, so when both are given the docType is ignored.
        if (replyId != null) {
            return serverDocumentService.findAllByReplyId(replyId);
        } else if (docType != null) {
            // Passes an empty state array along with the doc type.
            return serverDocumentService.findAllByDocTypeAndStateIn(docType, new Integer[]{});
        } else {
            return serverDocumentService.findAll();
        }
    }

    private static String buildProofXml(String fileId, String timestamp) {
        // Both values are placed into the XML as they are; fileId "F1" with timestamp T gives
        // <proof><fileid>F1</fileid><timestamp>T</timestamp></proof>.
        return MessageFormat.format("<proof><fileid>{0}</fileid><timestamp>{1}</timestamp></proof>", fileId, timestamp);
    }

    private SignResult signDocumentData(String uuid, String type, byte[] data) throws IOException, GeneralSecurityException {
        log.debug("Подпись данных для последующей отправки");
        // The check keeps the full payload from being decoded into a String unless debug logging
        // is on.
        if (log.isDebugEnabled()) {
            log.debug("Начало формирования подписи для документа: {}:{} [{}] ", type, uuid, new String(data, "UTF-8"));
        }
        // Returns the SignResult unchanged; sendReadProof uses both its easy and plain signatures.
        SignResult signResult = signService.signData(data);
        log.debug("Формирование подписи завершено");
        return signResult;
    }
}
