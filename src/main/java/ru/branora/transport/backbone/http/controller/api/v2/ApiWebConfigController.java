/*
 * Provides create, read, update and delete of key/value pairs stored through WebConfigRepository,
 * with the key as the entity id. Each endpoint takes plain request parameters and returns only a
 * status, or a status plus a map of values. Each endpoint catches its own exceptions, so failures
 * return 500 with the exception message as the body instead of going through the global handler.
 * Create and update both end in save; only their existsById checks tell them apart (409 when the
 * key already exists, 404 when it is missing).
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.branora.transport.persist.domain.config.WebConfig;
import ru.branora.transport.persist.repository.WebConfigRepository;

/**
 * Контроллер для CRUD WEB_CONFIG
 */
@RestController
@RequestMapping("/api/webconfig")
@Api(description = "Работа с хранилищем данных для SPA")
@ApiResponses(value = {
        @ApiResponse(code = 500, message = "Processing error"),
        @ApiResponse(code = 404, message = "Not found")
})
public class ApiWebConfigController {

    private static final Logger log = LoggerFactory.getLogger(ApiWebConfigController.class);

    @Autowired
    private WebConfigRepository webConfigRepository;

    @ApiOperation("Запрос на удаление")
    @DeleteMapping
    private ResponseEntity<Object> deleteWebConfig(@RequestParam String key) {
        log.debug("Запрос на удаление из таблицы WEB_CONFIG, key: {}", key);
        try {
            webConfigRepository.deleteById(key);
        } catch (EmptyResultDataAccessException e) {
            log.error("Ошибка при удалении из таблицы WEB_CONFIG. Не найден key: {}", key, e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
        } catch (Exception e) {
            log.error("Ошибка при удалении из таблицы WEB_CONFIG. key: {}", key, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
        return ResponseEntity.ok().build();
    }

    @ApiOperation(value = "Запрос на получение всех даных", response = ExampleForGetResponse.class)
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    private ResponseEntity<Object> getWebConfig(@RequestParam(required = false) String key) {
        try {
            if (key == null) {
                log.debug("Запрос на получение всего содержимого таблицы WEB_CONFIG");
                List<WebConfig> webConfigs = webConfigRepository.findAll();
                Map<String, String> config = webConfigs.stream()
                        .collect(Collectors.toMap(WebConfig::getName, WebConfig::getValue));
                return ResponseEntity.ok(config);
            } else {
                log.debug("Запрос на получение значения Web Config по ключу, key: {}", key);
                Optional<WebConfig> webConfig = webConfigRepository.findById(key);
                if (webConfig.isPresent())
                    return ResponseEntity.ok(Collections.singletonMap(key, webConfig.get().getValue()));
                else
                    return ResponseEntity.notFound().build();
            }
        } catch (Exception e) {
            log.error("Ошибка при доступе к таблице WEB_CONFIG", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    @ApiOperation("Запрос на добавление")
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Created"),
            @ApiResponse(code = 409, message = "Already exists")
    })
    @PostMapping
    private ResponseEntity<Object> createWebConfig(@RequestParam String key, @RequestParam String value) {
        log.debug("Запрос на добавление новой пары в таблицу WEB_CONFIG, key: {}, value: {}", key, value);
        try {
            if (webConfigRepository.existsById(key))
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            webConfigRepository.save(new WebConfig(key, value));
            return ResponseEntity.status(HttpStatus.CREATED).build();
        } catch (Exception e) {
            log.error("Ошибка при попытке записи параметров Web Config", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    @ApiOperation("Запрос на изменение")
    @PutMapping
    private ResponseEntity<Object> updateWebConfig(@RequestParam String key, @RequestParam String value) {
        log.debug("Запрос на изменение существующей пары, key: {}, value: {}", key, value);
        try {
            if (!webConfigRepository.existsById(key))
                return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
            webConfigRepository.save(new WebConfig(key, value));
        } catch (Exception e) {
            log.error("Ошибка при попытке изменения параметров Web Config", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
        return ResponseEntity.ok().build();
    }

    // In the shown code this class is only named as the documented response model of the GET
    // endpoint. Its three string fields stand for the key/value object that endpoint returns.
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @EqualsAndHashCode
    @ToString
    public final class ExampleForGetResponse {
        private String key1;
        private String key2;
        private String key3;
    }
}
