/*
 * Serves read-only HTTP endpoints under /api/certificate for the certificates held by the injected
 * CertificateInfo: a JSON list of aliases grouped by algorithm key, the text form of one
 * certificate, and its encoded bytes as a file download. The two single-certificate handlers look
 * certificates up by the algorithm path segment and take the first value of the returned map. All
 * three handlers turn failures into an HTTP status instead of letting them propagate, and only the
 * two lookup handlers answer an IllegalArgumentException with 404.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

import ru.branora.transport.backbone.http.domain.v2.cert.info.AliasesInfo;
import ru.branora.transport.backbone.info.CertificateInfo;

@Controller
@RequestMapping("/api/certificate")
@Api(description = "Информация о сертификатах")
@ApiResponses(@ApiResponse(code = 500, message = "Processing error"))
public class ApiCertsInfoController {

    private static final Logger log = LoggerFactory.getLogger(ApiCertsInfoController.class);

    /**
     * Source of both the alias map and the per-algorithm certificate maps; every handler reads
     * from it on each request and keeps no copy.
     */
    @Autowired
    CertificateInfo certificateInfo;

    /**
     * Builds one AliasesInfo per map entry, with the key as the algorithm and the value as its
     * alias list, so an empty alias map yields an empty JSON array with status 200.
     */
    @ApiOperation(value = "Запрос на получение списка алиасов сертификатов", response = AliasesInfo.class,
            responseContainer = "List")
    @GetMapping(value = "/list", produces = {"application/json"})
    private ResponseEntity<Object> listAliases() {
        log.debug("Получен запрос на получение списка алиасов");
        try {
            List<AliasesInfo> retList = certificateInfo.getAliases().entrySet()
                    .stream().map(entry -> {
                        AliasesInfo alias = new AliasesInfo();
                        alias.setAlgorithm(entry.getKey());
                        alias.setAliasesList(entry.getValue());
                        return alias;
                    }).collect(Collectors.toList());
            return ResponseEntity.ok()
                    .body(retList);
        } catch (Throwable t) {
            log.error("Ошибка получения списка алиасов", t);
            // Catches Throwable, not just Exception, so even errors are answered with status 500
            // and the message as plain body.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(t.getMessage());
        }
    }

    /**
     * Returns the toString text of the first certificate in the map for the algorithm; the map's
     * iteration order decides which one that is when it holds several.
     */
    @ApiOperation(value = "Запрос на получение сертификата",
            response = String.class)
    @GetMapping(value = "/{algorithm}", produces = {"text/plain"})
    private ResponseEntity<Object> getCertificate(@PathVariable String algorithm) {
        log.debug("Запрос на получение сертификата - [{}]", algorithm);
        try {
            // An empty map makes get() throw NoSuchElementException, which is not an
            // IllegalArgumentException and so falls to the 500 branch below.
            return ResponseEntity.ok().body(certificateInfo.getCertificates(algorithm).values().stream().findFirst().get().toString());

        } catch (IllegalArgumentException e) {
            log.error("Ошибка обработки внешнего запроса", e);
            // An IllegalArgumentException from the lookup is answered with an empty 404 body.
            return ResponseEntity.notFound().build();

        } catch (Exception e) {
            log.error("Ошибка обработки внешнего запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Sends the same first certificate as getCertificate, but as its encoded bytes with headers
     * that name the download file.
     */
    @ApiOperation(value = "Запрос на получение файла сертификата")
    @GetMapping(value = "/download/{algorithm}", produces = {"application/octet-stream"})
    private ResponseEntity<Object> downloadCertificate(@PathVariable String algorithm) {
        log.debug("Запрос на скачивание сертификата - [{}]", algorithm);
        try {
            X509Certificate certificate = certificateInfo.getCertificates(algorithm).values().stream().findFirst().get();
            // The algorithm value is reassigned only to pick the file name; the lookup above has
            // already used the caller's value, so "rsa" finds the RSA certificate but is served
            // under a fixed name.
            if ("RSA".equalsIgnoreCase(algorithm)) {
                algorithm = "EGAIS";
            }
            // File-Name is also listed in Access-Control-Expose-Headers so that browser scripts on
            // another origin can read it; Content-Disposition carries the same name for ordinary
            // downloads.
            return ResponseEntity.ok()
                    .header("File-Name", algorithm + ".crt")
                    .header("Access-Control-Expose-Headers", "File-Name")
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            "attachment; filename=" + algorithm + ".crt")
                    .body(certificate.getEncoded());

        } catch (IllegalArgumentException e) {
            log.error("Ошибка обработки внешнего запроса", e);
            return ResponseEntity.notFound().build();

        } catch (Exception e) {
            log.error("Ошибка обработки внешнего запроса", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }
}
