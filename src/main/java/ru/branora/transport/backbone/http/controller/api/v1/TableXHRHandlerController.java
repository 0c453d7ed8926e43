/*
 * Serves JSON pages of documents for the front-end tables under /xhr: one endpoint for client
 * documents and one for server documents. Each loads a page of envelopes in the given state list
 * in descending order, counts all envelopes in the same states for paging, maps each envelope to a
 * table-row DTO with string id and state and a formatted timestamp, and wraps the rows with the
 * total. Responses carry no-cache headers so every table refresh goes back to the database.
 */
package ru.branora.transport.backbone.http.controller.api.v1;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.branora.transport.backbone.http.domain.v1.table.xhr.TableRowIn;
import ru.branora.transport.backbone.http.domain.v1.table.xhr.TableRowOut;
import ru.branora.transport.backbone.http.domain.v1.table.xhr.TableRowsInWrapper;
import ru.branora.transport.backbone.http.domain.v1.table.xhr.TableRowsOutWrapper;
import ru.branora.transport.persist.domain.document.ClientDocumentEnvelope;
import ru.branora.transport.persist.domain.document.ServerDocumentEnvelope;
import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.persist.service.ServerDocumentService;

/**
 * Контроллер для получения данных для таблицы, являющийся ajax (xhr) обработчиком на front-end
 * Реализует получение данных в формате json
 *
 */
@RestController
@Api(tags = "v1-api-table-xhr-handler", description = "API v1. Получение оптовых документов из базы данных для таблиц")
@ApiResponses(value = {
        @ApiResponse(code = 500, message = "Processing error")
})
@RequestMapping("/xhr")
public class TableXHRHandlerController {

    private static final Logger log = LoggerFactory.getLogger(TableXHRHandlerController.class);

    @Autowired
    private ClientDocumentService clientDocumentService;

    @Autowired
    private ServerDocumentService serverDocumentService;

    /**
     * @param offset смещение по таблице
     * @param limit  со сколькими записями работаем
     * @return строки таблицы и общее количество документов
     */
    @ApiOperation(value = "Запрос на получение клиентских документов", response = TableRowsInWrapper.class)
    @GetMapping(value = "/db/in", produces = "application/json")
    private ResponseEntity<Object> getClientDocuments(@RequestParam int offset, @RequestParam int limit) {
        // offset and limit are required; a missing or non-integer value is rejected by Spring with
        // a 400 before this method runs.
        log.debug("Запрос на получение клиентских документов, offset: {}, limit: {}", offset, limit);

        // Takes the page from offset with up to limit entries, newest first per the service's
        // "Desc" query, restricted to the listed state codes.
        List<ClientDocumentEnvelope> clientDocsList = clientDocumentService
                .findAllByStateInPageableDesc(
                        offset,
                        limit,
                        Arrays.asList(0, 18, 14, 8, 1, 9, 10, 100, 108)
                );

        // Must use the same state list as the page query above; if the two lists drift apart, the
        // total no longer matches the rows and paging breaks.
        int count = clientDocumentService.countByStateIn(Arrays.asList(0, 18, 14, 8, 1, 9, 10, 100, 108));

        // Each envelope becomes one row; id and state become strings, and the timestamp uses a
        // pattern with milliseconds and a Z offset such as +0300.
        List<TableRowIn> rows = clientDocsList.stream().map(env -> TableRowIn.builder()
                .id(String.valueOf(env.getId()))
                .type(env.getDocType())
                .state(String.valueOf(env.getState()))
                .timestamp(env.getCreateTimestamp()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")))
                .uuid(env.getUuid())
                .build()
        ).collect(Collectors.toList());

        return ResponseEntity.ok()
                .header("Pragma", "no-cache")
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .header("Expires", "0")
                .body(new TableRowsInWrapper(count, rows));
    }



    /**
     * @param offset смещение по таблице
     * @param limit  со сколькими записями работаем
     * @return строки таблицы и общее количество документов
     */
    @ApiOperation(value = "Запрос на получение серверных документов", response = TableRowsOutWrapper.class)
    @GetMapping(value = "/db/out", produces = "application/json")
    private ResponseEntity<Object> getServerDocuments(@RequestParam int offset, @RequestParam int limit) {
        // Same contract as the client endpoint: both paging parameters are required integers.
        log.debug("Запрос на получение серверных документов, offset: {}, limit: {}", offset, limit);

        // Server documents use their own state list, and their rows also carry reply and file ids.
        List<ServerDocumentEnvelope> serverDocsList = serverDocumentService
                .findAllByStateInPageableDesc(
                        offset,
                        limit,
                        Arrays.asList(0, 8, 2, 9, 10, 12)
                );

        // The count takes an array rather than a list, but its states must still equal those of
        // the page query so the total matches the pages.
        int count = serverDocumentService.countAllByStateIn(new Integer[]{0, 8, 2, 9, 10, 12});

        // Same row mapping as the client table, plus replyId and fileId in place of the uuid.
        List<TableRowOut> rows = serverDocsList.stream().map(env -> TableRowOut.builder()
                .id(String.valueOf(env.getId()))
                .type(env.getDocType())
                .state(String.valueOf(env.getState()))
                .timestamp(env.getCreateTimestamp()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")))
                .replyId(env.getReplyId())
                .fileId(env.getFileId())
                .build()
        ).collect(Collectors.toList());

        // The same no-cache headers as the client endpoint.
        return ResponseEntity.ok()
                .header("Pragma", "no-cache")
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .header("Expires", "0")
                .body(new TableRowsOutWrapper(count, rows));
    }
}
