/*
 * Exposes organization details taken from the certificate as JSON at /api/gost/orginfo. It hands
 * the lookup to the shared certificate bean and turns any failure into an HTTP 500 with a small
 * JSON error body.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.branora.transport.backbone.http.domain.v2.org.info.OrgInfo;
import ru.branora.transport.backbone.info.CertificateInfo;

@Slf4j
@RestController
@RequestMapping("/api/gost")
@Api(description = "Служебная информация об организации")
@ApiResponses(value = @ApiResponse(code = 500, message = "Processing error"))
public class ApiGostController {

    @Autowired
    CertificateInfo certificateInfo;
    /**
     * Used only to build the error body when the lookup fails.
     */
    @Autowired
    ObjectMapper mapper;

    @ApiOperation(value = "Запрос на получение информации об организации", response = OrgInfo.class)
    @GetMapping(value = "orginfo", produces = MediaType.APPLICATION_JSON_VALUE)
    private ResponseEntity<Object> getOrgInfo() {
        log.debug("Запрос на получение информации об организации");
        try {
            // The returned object is serialized to JSON as it is, with status 200.
            return ResponseEntity.ok().body(certificateInfo.getOrgInfo());
        } catch (Throwable e) {
            // Failures are logged at debug level here, unlike the certificate errors in the info
            // controller, which are logged at error level.
            log.debug("Ошибка при попытке получения информации из сертификата", e);
            // The body sets success to false and error to the exception message; a Throwable
            // without a message gives a null error field.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(mapper.createObjectNode().put("success", false).put("error", e.getMessage()));
        }
    }
}
