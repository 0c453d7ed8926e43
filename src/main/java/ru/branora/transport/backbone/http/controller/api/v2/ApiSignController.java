/*
 * Signs uploaded data and checks signatures against the certificate held by SignService. Signing
 * returns the plain signature bytes as Base64 text. Verification takes that form back and decodes
 * it. It then hands data, signature and certificate to Verifier and turns a negative result into
 * InvalidSignException.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.branora.transport.backbone.service.SignService;
import ru.branora.transport.crypto.Verifier;
import ru.branora.transport.crypto.InvalidSignException;

/**
 * Контроллер для подписи данных и проверки корректности подписи
 */
@RestController
@RequestMapping("/api/sign")
@Api(description = "Подпись данных и проверка подписи")
@ApiResponses({
        @ApiResponse(code = 500, message = "Processing error"),
        @ApiResponse(code = 422, message = "Sign is not valid")
})
public class ApiSignController {
    private static final Logger log = LoggerFactory.getLogger(ApiSignController.class);

    final SignService signService;
    final Verifier verifier;

    @ApiOperation(value = "Запрос на подпись данных", response = String.class)
    @PostMapping(consumes = {MediaType.MULTIPART_FORM_DATA_VALUE}, produces = MediaType.TEXT_PLAIN_VALUE)
    private String signData(@RequestParam MultipartFile data) throws IOException {
        log.info("Получен запрос на подпись данных");
        // The multipart part must be named data and its whole content is signed; the signature
        // bytes are Base64-encoded so they can travel as text/plain, e.g. the three bytes 0x01
        // 0x02 0x03 become AQID.
        return Base64Utils.encodeToString(signService.signData(data.getBytes()).getPlainSignature());
    }

    @ApiOperation("Запрос на проверку подписи")
    @PostMapping(value = "/verify", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    private void verifySign(@RequestParam MultipartFile data, @RequestParam String sign)
            throws GeneralSecurityException, IOException, InvalidSignException {
        log.info("Получен запрос на проверку подписи");
        // sign must be Base64 text as produced by signData; malformed Base64 makes
        // decodeFromString throw IllegalArgumentException before verification starts. A mismatch
        // raises InvalidSignException, while a valid signature returns with no body.
        if (!verifier.verify(data.getBytes(), Base64Utils.decodeFromString(sign), signService.getCertificate()))
            throw new InvalidSignException("Sign is not valid");
    }

    // Both collaborators are injected through the constructor into final fields.
    public ApiSignController(SignService signService, Verifier verifier) {
        this.signService = signService;
        this.verifier = verifier;
    }
}
