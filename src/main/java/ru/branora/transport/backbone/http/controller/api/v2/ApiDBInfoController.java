/*
 * Exposes read-only HTTP endpoints under /api/db for two document stores, client and server. They
 * give paged lists filtered by a fixed set of states, a view of one document's XML file as text,
 * and a download of that file as an attachment. Each handler looks up the envelope through its
 * service, then finds the file on disk through AppConfig (client files by UUID, server files by
 * file id) and builds the response itself. A missing envelope gives 404. Any exception in a
 * handler is logged and returned as a 500 whose body is the exception message. The two download
 * handlers share buildAttachmentResponse.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.branora.transport.backbone.http.domain.v2.db.info.ClientDocumentsList;
import ru.branora.transport.backbone.http.domain.v2.db.info.ServerDocumentsList;
import ru.branora.transport.config.AppConfig;
import ru.branora.transport.persist.domain.document.ClientDocumentEnvelope;
import ru.branora.transport.persist.domain.document.ServerDocumentEnvelope;
import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.persist.service.ServerDocumentService;
import ru.branora.transport.util.ByteEncoder;

/**
 * Контроллер для различной информации из базы данных
 */
@SuppressWarnings("unchecked")
@RestController
@RequestMapping("/api/db")
@Api(description = "Работа с документами в базе данных")
@ApiResponses({
        // Advertises 500 for every handler; each handler's catch block returns that status with
        // the exception message as the body.
        @ApiResponse(code = 500, message = "Processing error")
})
public class ApiDBInfoController {

    private static final Logger log = LoggerFactory.getLogger(ApiDBInfoController.class);

    @Autowired private ClientDocumentService clientDocumentService;
    @Autowired private ServerDocumentService serverDocumentService;
    // AppConfig maps a document key to its file on disk: getClientDocumentFile takes a UUID, and
    // getServerDocumentFile takes a file id.
    @Autowired private AppConfig appConfig;

    /**
     * Контроллер получения списка клиентских документов
     * @return Список клиентских документов
     */
    @SuppressWarnings("Duplicates")
    @ApiOperation(value = "Запрос на получение списка клиентских документов", response = ClientDocumentsList.class)
    @GetMapping(value = "/in/list", produces = "application/json")
    private ResponseEntity<Object> listClientDocuments(@RequestParam int limit, @RequestParam int offset) {

        log.debug("[API] - Запрос на получение списка исходящих документов limit: {}, offset: {}", limit, offset);

        // Only envelopes whose state is in this list are listed and counted. Both calls below use
        // this array, so editing it changes the page and the total together.
        Integer[] states = {0, 18, 14, 8, 1, 9, 10, 100, 108};

        try {
            // Note the argument order: offset comes first and limit second, the reverse of how the
            // request parameters are declared.
            List<ClientDocumentEnvelope> clientDocsList =
                    clientDocumentService.findAllByStateInPageableDesc(offset, limit, Arrays.asList(states));
            // The count is the total of all matching envelopes, not the size of this page, so a
            // client can work out paging. For example, limit 20 with count 45 gives three pages.
            int count = clientDocumentService.countByStateIn(Arrays.asList(states));

            // The three headers stop browsers and proxies from caching the list, so repeated
            // requests see state changes.
            return ResponseEntity
                    .ok()
                    .header("Cache-Control", "no-cache, no-store, must-revalidate")
                    .header("Pragma", "no-cache")
                    .header("Expires", "0")
                    .body(new ClientDocumentsList(count, clientDocsList));

        } catch (Exception e) {
            // Logged at error level with the stack trace; only the message reaches the client, and
            // a null message gives an empty 500 body.
            log.error("[API] - Ошибка обработки внешнего запроса", e);
            // The return type is Object so that the same method can return either the list wrapper
            // or the error message string.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Контроллер получения списка серверных документов
     * @return Список серверных документов
     */
    @SuppressWarnings("Duplicates")
    @ApiOperation(value = "Запрос на получение списка серверных документов", response = ServerDocumentsList.class)
    @GetMapping(value = "/out/list", produces = "application/json")
    private ResponseEntity<Object> listServerDocuments(@RequestParam int limit, @RequestParam int offset) {

        log.debug("[API] - Запрос на получение списка входящих документов limit: {}, offset: {}", limit, offset);

        // Server documents use a different state set from client documents. The page and the count
        // both use this one array, so they stay in step.
        Integer[] states = {0, 8, 2, 9, 10, 12};

        try {
            // Same offset-then-limit order as the client list.
            List<ServerDocumentEnvelope> serverDocsList =
                    serverDocumentService.findAllByStateInPageableDesc(offset, limit, Arrays.asList(states));
            // Unlike the client handler, this count takes the array directly rather than a List.
            int count = serverDocumentService.countAllByStateIn(states);

            return ResponseEntity
                    .ok()
                    .header("Cache-Control", "no-cache, no-store, must-revalidate")
                    .header("Pragma", "no-cache")
                    .header("Expires", "0")
                    .body(new ServerDocumentsList(count, serverDocsList));
        } catch (Exception e) {
            log.error("[API] - Ошибка обработки внешнего запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Контроллер получения клиентского документа
     * @param id id документа
     * @return Клиентский документ
     */
    @SuppressWarnings("Duplicates")
    @ApiOperation(value = "Запрос на получение клиентского документа")
    @GetMapping(value = "/in/{id}", produces = MediaType.TEXT_XML_VALUE)
    private ResponseEntity<String> getClientDocument(@PathVariable int id) {

        String body;

        try {

            ClientDocumentEnvelope env = clientDocumentService.findById(id);

            // A missing id yields 404 with an empty body, before any file is touched.
            if(env == null) {
                return ResponseEntity.notFound().build();
            }

            String xmlString;

            try {
                // The whole file is read into memory as a UTF-8 string, turned back into UTF-8
                // bytes, and passed to ByteEncoder.encode, whose result becomes the body. A
                // missing or unreadable file throws IOException, which the outer catch turns into
                // a 500.
                xmlString = FileUtils.readFileToString(appConfig.getClientDocumentFile(env.getUuid()), StandardCharsets.UTF_8);
                body = ByteEncoder.encode(xmlString.getBytes(StandardCharsets.UTF_8));

            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, not an Exception, so the outer catch would not see
                // it. This inner catch keeps a very large file from escaping the handler and
                // answers 200 with a notice instead of the content.
                log.warn("[API] - Недостаточно памяти", e);
                body = "Размер файла слишком большой для открытия в браузере.\n" +
                        "Сохраните файл на диск и попробуйте открыть в текстовом редакторе.";
            }
            // The body is either the encoded content or the notice, and both go out as text/xml
            // with status 200.
            return ResponseEntity.ok().body(body);

        } catch (Exception e) {
            log.error("[API] - Ошибка обработки внешнего запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Контроллер получения серверного документа
     * @param id id документа
     * @return серверный документ
     */
    @SuppressWarnings("Duplicates")
    @ApiOperation(value = "Запрос на получение серверного документа")
    @GetMapping(value = "/out/{id}", produces = MediaType.TEXT_XML_VALUE)
    private ResponseEntity<String> getServerDocument(@PathVariable int id) {

        log.debug("[API] - Запрос на получение входящего документа по id: {}", id);

        String body;

        try {

            ServerDocumentEnvelope env = serverDocumentService.findById(id);

            if(env == null) {
                return ResponseEntity.notFound().build();
            }

            String xmlString;

            try {
                // Mirrors getClientDocument, except that the file is located by the envelope's
                // file id rather than its UUID.
                xmlString = FileUtils.readFileToString(appConfig.getServerDocumentFile(env.getFileId()), StandardCharsets.UTF_8);
                body = ByteEncoder.encode(xmlString.getBytes(StandardCharsets.UTF_8));

            } catch (OutOfMemoryError e) {
                log.warn("[API] - Недостаточно памяти", e);
                body = "Размер файла слишком большой для открытия в браузере.\n" +
                        "Сохраните файл на диск и попробуйте открыть в текстовом редакторе.";
            }

            return ResponseEntity.ok().body(body);

        } catch (Exception e) {
            log.error("[API] - Ошибка обработки внешнего запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Контроллер получения xml файла клиентского документа
     * @param id id документа
     * @return xml файл клиентского документа
     */
    @SuppressWarnings("Duplicates")
    @ApiOperation(value = "Запрос на получение файла клиентского документа")
    @GetMapping(value = "/in/download/{id}", produces = MediaType.TEXT_XML_VALUE)
    private ResponseEntity<String> downloadClientDocument(@PathVariable int id) {

        log.debug("[API] - Запрос на загрузку клиентского документа, id: {}", id);

        try {

            ClientDocumentEnvelope env = clientDocumentService.findById(id);

            if(env == null) {
                return ResponseEntity.notFound().build();
            }

            // The same UUID locates the file on disk and appears in the offered file name.
            File file = appConfig.getClientDocumentFile(env.getUuid());

            // The offered name is docType-uuid.xml; for example, type X and uuid 42ab give
            // X-42ab.xml.
            String filename = env.getDocType() + "-" + env.getUuid() + ".xml";

            // A FileNotFoundException from buildAttachmentResponse lands in the catch below, so an
            // absent file gives 500, not 404.
            return buildAttachmentResponse(file, filename);

        } catch (Exception e) {
            log.error("[API] - Ошибка обработки внешнего запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Контроллер получения xml файла серверного документа
     * @param id id документа
     * @return xml файл серверного документа
     */
    @ApiOperation(value = "Запрос на получение файла серверного документа")
    @GetMapping(value = "/out/download/{id}", produces = MediaType.TEXT_XML_VALUE)
    private ResponseEntity<String> downloadServerDocument(@PathVariable int id) {

        log.debug("[API] - Запрос на загрузку серверного документа, id: {}", id);

        try {

            ServerDocumentEnvelope envelope = serverDocumentService.findById(id);

            if(envelope == null) {
                return ResponseEntity.notFound().build();
            }

            // Server files are keyed by file id, which also replaces the UUID in the offered name.
            File file = appConfig.getServerDocumentFile(envelope.getFileId());
            String filename = envelope.getDocType() + "-" + envelope.getFileId() + ".xml";

            return buildAttachmentResponse(file, filename);

        } catch (Exception e) {
            log.error("[API] - Ошибка обработки внешнего запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Построение и отправка файла
     * @param file Файл вложения
     * @throws FileNotFoundException Файл не найден
     */
    @SuppressWarnings("SameParameterValue")
	private static ResponseEntity buildAttachmentResponse(File file, String filename) throws FileNotFoundException {
        // Opening the stream here throws FileNotFoundException when the file is absent; the
        // exception propagates to the calling handler.
        InputStreamResource resource = new InputStreamResource(new FileInputStream(file));
        HttpHeaders headers = new HttpHeaders();
        // Content-Length is taken from the file on disk, so the file must not change between this
        // call and the time the stream is written.
        headers.setContentLength(file.length());
        // An attachment disposition makes browsers save the file under this name instead of
        // rendering it, unlike the /in/{id} and /out/{id} views.
        ContentDisposition disposition = ContentDisposition.builder("attachment").filename(filename).build();
        headers.setContentDisposition(disposition);

        // A raw ResponseEntity is built so that the stream resource can be returned from handlers
        // typed ResponseEntity<String>.
        return new ResponseEntity(resource, headers, HttpStatus.OK);
    }

}
