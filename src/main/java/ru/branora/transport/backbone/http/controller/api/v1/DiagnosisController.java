/*
 * Offers a single GET /diagnosis endpoint, with no class-level path prefix. It returns as text/xml
 * the string produced by KeyMaster.getCertificateXml(true). Because the method returns
 * ResponseEntity, the plain @Controller writes the string as the response body.
 */
package ru.branora.transport.backbone.http.controller.api.v1;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import ru.branora.transport.pki.key.KeyMaster;

@Controller
@Api(description = "API v1. Диагностическая информация", tags = "v1-api-diagnosis")
@ApiResponses(value = {@ApiResponse(code = 500, message = "Processing error")})
public class DiagnosisController {

    private static final Logger log = LoggerFactory.getLogger(DiagnosisController.class);

    @Autowired
    private KeyMaster km;

    /**
     * Возвращает данные RSA сертификата в виде XML
     */
    @ApiOperation(value = "Запрос данных из RSA сертификата")
    @RequestMapping(value = "/diagnosis", method = RequestMethod.GET, produces = "text/xml")
    private ResponseEntity<Object> getDiagnosis() {
        try {
            // Only the two XML-building exceptions are handled here and turned into 500 with their
            // message. Runtime exceptions from KeyMaster go to Spring's default error handling.
            String certificate = km.getCertificateXml(true);
            return ResponseEntity.ok().body(certificate);
        } catch (ParserConfigurationException | TransformerException e) {
            log.error("Ошибка формирования XML с данными сертификата RSA", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

}
