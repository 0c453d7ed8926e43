/*
 * Serves certificates from CertificateInfo over HTTP under /certinfo, selected by the algorithm
 * path variable. One endpoint returns the encoded certificate as a downloadable .crt file, and the
 * other returns the certificate's text form, HTML-escaped inside a pre block. Both use only the
 * first entry of the map that the lookup returns. An IllegalArgumentException becomes 404 and any
 * other exception becomes 500, each with the exception message as the body.
 */
package ru.branora.transport.backbone.http.controller.api.v1;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.branora.transport.backbone.info.CertificateInfo;

@RestController
@RequestMapping("/certinfo")
@Api(description = "API v1. Информация о сертификатах", tags = "v1-api-cert-info")
@ApiResponses(value = {@ApiResponse(code = 500, message = "Processing error")})
public class CertInfoController {

    private static final Logger log = LoggerFactory.getLogger(CertInfoController.class);

    // Field-injected, package-private; both endpoints read certificates only through it.
    @Autowired
    CertificateInfo certificateInfo;

    /**
     * Запрос на получение сертификата
     * @param algorithm Тип алгоритма
     * @return Файл сертификата
     */
    @ApiOperation(value = "Запрос на получение файла сертификата")
    @GetMapping(value = "/certificate/{algorithm}/attachment",
            produces = "application/x-x509-user-cert")
    private ResponseEntity<Object> downloadCertificate(@PathVariable String algorithm) {
        try {
            // An IllegalArgumentException thrown anywhere in this try block, not only by the
            // lookup, is reported as 404.
            Map<String, X509Certificate> certs = certificateInfo.getCertificates(algorithm);
            // The filename is the lowercased algorithm, so "GOST" gives "gost.crt". If the map is
            // empty, iterator().next() throws NoSuchElementException, which the generic catch
            // turns into 500.
            return ResponseEntity.ok()
                    .header("Content-Disposition","attachment; filename="+algorithm.toLowerCase() + ".crt")
                    .body(certs.entrySet().iterator().next().getValue().getEncoded());
        } catch (IllegalArgumentException e) {
            log.error("Ошибка обработки внешнего запроса", e);
            // The body is the exception message, which may be null.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
        } catch (Exception e) {
            log.error("Ошибка обработки внешнего запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Запрос на отображение данных сертификата
     */
    @ApiOperation(value = "Запрос на получение сертификата")
    @GetMapping(value = "/certificate/{algorithm}",
            produces = "text/plain")
    private ResponseEntity<String> getCertificateText(@PathVariable String algorithm) {
        log.debug("Запрос на получение сертификата - [{}]", algorithm);
        try {
            Map<String, X509Certificate> certs = certificateInfo.getCertificates(algorithm);
            // Escaping keeps characters from the certificate text from being read as markup inside
            // the pre wrapper.
            return ResponseEntity.ok().body("<pre>" + StringEscapeUtils.escapeHtml(certs.entrySet().iterator().next().getValue().toString()) +  "</pre>");
        } catch (IllegalArgumentException e) {
            log.error("Ошибка обработки внешнего запроса", e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
        } catch (Exception e) {
            log.error("Ошибка обработки внешнего запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }
}
