/*
 * Exposes declaration endpoints under /api/declaration that hand each request straight to
 * DeclaratorService. They cover a paged list, an upload of an XML file sent as the multipart field
 * xml_file, and lookups of operations and of a receipt by declaration id. No handler catches
 * exceptions, so service failures go to Spring's default error handling.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.InputStream;
import java.util.List;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.branora.transport.backbone.http.domain.v2.declarator.Declaration;
import ru.branora.transport.backbone.service.DeclaratorService;

/**
 * Контроллер для работы с декларациями
 */
@RestController
@RequestMapping("/api/declaration")
@Api(description = "Получение и отправка деклараций")
@ApiResponses({
        @ApiResponse(code = 500, message = "Processing error"),
        @ApiResponse(code = 400, message = "Bad request")
})
public class ApiDeclarationsController {

    private static final Logger log = LoggerFactory.getLogger(ApiDeclarationsController.class);

    @Autowired private DeclaratorService declaratorService;

    /**
     * Контроллер получения списка всех деклараций
     * @param offset смещение от начала списка
     * @param limit Количество документов
     * @return Cписок деклараций
     */
    @ApiOperation(value = "Запрос на получение списка всех деклараций")
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    private List<Declaration> listDeclarations(@RequestParam long offset, @RequestParam int limit) {
        // Offset is a long and limit an int, passed in that order. The controller applies no
        // bounds, so any check for negative or zero values is left to the service.
        return declaratorService.listDeclarations(offset, limit);
    }

    /**
     * Контроллер отправки декларации
     * @param multipartFile файл декларации
     */
    @SneakyThrows
    @ApiOperation(value = "Запрос на отправку деларации")
    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    private void uploadDeclaration(@RequestParam("xml_file") MultipartFile multipartFile) {

        // The client-supplied original file name and size are passed on unchanged; the name may be
        // null or empty if the client sent none.
        String declarationName = multipartFile.getOriginalFilename();
        long size = multipartFile.getSize();
        // Try-with-resources closes the stream as soon as saveDeclaration returns, so the service
        // must read everything it needs during the call. @SneakyThrows lets an IOException from
        // getInputStream or close escape without a throws clause. The void return means success
        // gives an empty body.
        try (InputStream inputStream = multipartFile.getInputStream()) {
            declaratorService.saveDeclaration(declarationName, size, inputStream);
        }
    }

    /**
     * Контроллер получения списка операций
     * @param id id декларации
     * @return Список операций
     */
    @ApiOperation(value = "Запрос на получение списка операций")
    @GetMapping(value = "/operation/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    private String listOperations(@PathVariable String id) {
        // The id is taken as a string path segment and passed on unchecked; the service's string
        // result is written as the response body as it stands.
        return declaratorService.fetchOperation(id);
    }

    /**
     * Контроллер получения квитанции
     * @param id id декларации
     * @return Квитанция декларации
     */
    @ApiOperation(value = "Запрос на получение квитанции")
    @GetMapping(value = "/ticket/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    private String getReceipt(@PathVariable String id) {
        // Same pass-through shape as listOperations, using the receipt lookup instead.
        return declaratorService.fetchTicket(id);
    }

}
