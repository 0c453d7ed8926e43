/*
 * Exposes stored documents under /dbinfo by numeric id: client documents under /in and server
 * documents under /out. Each request looks up the envelope through its service, returns 404 with
 * an empty body when it is null, and resolves the file through AppConfig, using the uuid for
 * client documents and the fileId for server documents. The plain endpoints read the whole file
 * and return it escaped inside a pre block. The attachment endpoints stream the file with a
 * download filename. Any other exception becomes 500 with its message.
 */
package ru.branora.transport.backbone.http.controller.api.v1;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.branora.transport.config.AppConfig;
import ru.branora.transport.persist.domain.document.ClientDocumentEnvelope;
import ru.branora.transport.persist.domain.document.ServerDocumentEnvelope;
import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.persist.service.ServerDocumentService;
import ru.branora.transport.util.ByteEncoder;

@RestController
@RequestMapping("/dbinfo")
@Api(description = "API v1. Работа с документами в базе данных", tags = "v1-api-db-info")
@ApiResponses(value = {@ApiResponse(code = 500, message = "Processing error")})
public class DBInfoController {

    private static final Logger log = LoggerFactory.getLogger(DBInfoController.class);

    @Autowired
    private ClientDocumentService clientDocumentService;

    @Autowired
    private ServerDocumentService serverDocumentService;

    // Maps document identifiers to files on disk; the controller never builds file paths itself.
    @Autowired
    private AppConfig appConfig;

    /**
     * Запрос на получение клиентского документа
     * @param id Идентификатор документа
     * @return Содержимое документа
     */
    @ApiOperation(value = "Запрос на получение клиентского документа")
    @GetMapping(value = "/in/{id}", produces = "application/xml")
    private ResponseEntity<String> getClientDocument(@PathVariable int id) {
        log.debug("Получаем данные клиентского документа, id: {}", id);
        try {
            // findById returning null is treated as "no such document" rather than as an error.
            ClientDocumentEnvelope env = clientDocumentService.findById(id);
            if (env == null) {
                return ResponseEntity.notFound().build();
            }
            // Client document files are located by the envelope's uuid, not by the numeric id from
            // the request.
            File file = appConfig.getClientDocumentFile(env.getUuid());
            try {
                // Reads the whole file into memory as UTF-8, so very large files can run out of
                // heap.
                String xml = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                // The text is turned back into UTF-8 bytes and passed through ByteEncoder.encode.
                // The result is XML-escaped so tags show as text inside the pre wrapper.
                String result = "<pre>" + StringEscapeUtils.escapeXml(ByteEncoder.encode(xml.getBytes(StandardCharsets.UTF_8))) +  "</pre>";
                return ResponseEntity.ok().body(result);
            } catch (OutOfMemoryError e) {
                log.warn("Недостаточно памяти", e);
                return ResponseEntity.ok().body(
                        "<pre>Размер файла слишком большой для открытия в браузере.\n" +
                        "Сохраните файл на диск и попробуйте открыть в текстовом редакторе.</pre>");
            }

        } catch (Exception e) {
            log.error("Ошибка обработки внешнего запроса", e);
            // Covers lookup and file-read failures such as a missing file, returning the exception
            // message as the body.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Запрос на получение серверного документа
     * @param id Идентификатор документа
     * @return Содержимое документа
     */
    @ApiOperation(value = "Запрос на получение серверного документа")
    @GetMapping(value = "/out/{id}", produces = "application/xml")
    private ResponseEntity<String> getServerDocument(@PathVariable int id) {
        log.debug("Получение данных серверного документа, id, {}", id);
        try {
            ServerDocumentEnvelope env = serverDocumentService.findById(id);
            if (env == null) {
                return ResponseEntity.notFound().build();
            }
            try {
                // Server document files are located by the envelope's fileId.
                String xml = FileUtils.readFileToString(appConfig.getServerDocumentFile(env.getFileId()), StandardCharsets.UTF_8);
                String result = "<pre>" + StringEscapeUtils.escapeXml(ByteEncoder.encode(xml.getBytes(StandardCharsets.UTF_8))) +  "</pre>";
                return ResponseEntity.ok().body(result);
            } catch (OutOfMemoryError e) {
                log.warn("Недостаточно памяти", e);
                return ResponseEntity.ok().body(
                        "<pre>Размер файла слишком большой для открытия в браузере.\n" +
                        "Сохраните файл на диск и попробуйте открыть в текстовом редакторе.</pre>");
            }

        } catch (Exception e) {
            log.error("Ошибка обработки внешнего запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Исходящий документ - файл
     * @param id Идентификатор документа
     * @return Содержимое документа
     */
    @ApiOperation(value = "Запрос на получение файла клиентского документа")
    @GetMapping(value = "/in/{id}/attachment", produces = "text/xml")
    private ResponseEntity<String> getClientDocumentAttachment(@PathVariable int id) {
        log.debug("Получаем клиентский документ, id: {}", id);
        try {
            ClientDocumentEnvelope env = clientDocumentService.findById(id);
            if (env == null) {
                return ResponseEntity.notFound().build();
            }

            File file = appConfig.getClientDocumentFile(env.getUuid());
            // With docType "A" and uuid "u1", the download name is "A-u1.xml".
            String fileName = env.getDocType() + "-" + env.getUuid() + ".xml";

            // Streams the file instead of loading it, so large documents avoid the memory limit of
            // the plain endpoints.
            return buildAttachmentResponse(file, fileName);
        } catch (Exception e) {
            log.error("Ошибка обработки внешнего запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Входящий документ - файл
     * @param id Идентификатор документа
     * @return Содержимое документа
     */
    @ApiOperation(value = "Запрос на получение файла серверного документа")
    @GetMapping(value = "/out/{id}/attachment", produces = "text/xml")
    private ResponseEntity<String> getServerDocumentAttachment(@PathVariable int id) {
        log.debug("Получение документа из списка входящих, id: {}", id);
        try {
            ServerDocumentEnvelope env = serverDocumentService.findById(id);
            if (env == null) {
                return ResponseEntity.notFound().build();
            }
            File file = appConfig.getServerDocumentFile(env.getFileId());
            // Server attachments use fileId both for locating the file and in the name, e.g.
            // "A-f1.xml".
            String fileName = env.getDocType() + "-" + env.getFileId() + ".xml";

            return buildAttachmentResponse(file, fileName);
        } catch (Exception e) {
            log.error("Ошибка обработки внешнего запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    // Raw ResponseEntity lets an InputStreamResource body be returned from methods declared as
    // ResponseEntity<String>. The stream is opened first, so a missing file throws
    // FileNotFoundException into the caller's catch (500) before the length is read.
    private static ResponseEntity buildAttachmentResponse(File file, String filename) throws FileNotFoundException {
        InputStreamResource inputStreamResource = new InputStreamResource(new FileInputStream(file));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentDisposition(ContentDisposition.builder("attachment").filename(filename).build());
        // Content-Length comes from the file size on disk, so the client knows the full size
        // before the streamed body arrives.
        headers.setContentLength(file.length());
        return new ResponseEntity<>(inputStreamResource, headers, HttpStatus.OK);
    }

}
