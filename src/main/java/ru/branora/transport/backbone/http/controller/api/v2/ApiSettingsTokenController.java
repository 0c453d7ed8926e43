/*
 * Exposes the token settings over HTTP, reading them from TokenService and changing the RSA and
 * GOST keystore and key passwords through it. A read returns whatever Token the service produces.
 * An update forwards only the password fields that carry text, one service call per field.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.branora.transport.backbone.http.domain.v2.settings.token.Token;
import ru.branora.transport.backbone.service.TokenService;

import static org.apache.commons.lang3.StringUtils.isNotBlank;

@RestController
@RequestMapping("/api/settings/token")
@Api(description = "Настройки токена")
@ApiResponses({
        @ApiResponse(code = 500, message = "Processing error"),
})
public class ApiSettingsTokenController {
    private static final Logger log = LoggerFactory.getLogger(ApiSettingsTokenController.class);

    // The only collaborator; both handlers delegate to it and keep no state of their own.
    private final TokenService tokenService;

    @ApiOperation(value = "Запрос на получение настроек токена", response = Token.class)
    @GetMapping(produces = {MediaType.APPLICATION_JSON_VALUE})
    private Token getToken() {
        log.info("Поступил запрос на получение настроек токена");
        return tokenService.getToken();
    }

    @ApiOperation(value = "Запрос на обновление настроек токена")
    @PostMapping
    private void updateToken(@RequestBody Token token) {
        log.debug("Поступил запрос на обновление настроек токена");
        // Each field is optional: null, empty or whitespace-only values are skipped, so a body
        // with only keyPasswordGost set changes just the GOST key password. The four updates run
        // in a fixed order: RSA keystore, RSA key, GOST keystore, GOST key. An exception from one
        // stops the later ones, while the earlier ones stay applied.
        if (isNotBlank(token.getKeyStorePasswordRsa())) {
            log.debug("Обновление пароля RSA Keystore");
            tokenService.updateRsaKeyStorePassword(token.getKeyStorePasswordRsa());
        }
        if (isNotBlank(token.getKeyPasswordRsa())) {
            log.debug("Обновление пароля RSA Key");
            tokenService.updateRsaKeyPassword(token.getKeyPasswordRsa());
        }
        if (isNotBlank(token.getKeyStorePasswordGost())) {
            log.debug("Обновление пароля GOST Keystore");
            tokenService.updateGostKeyStorePassword(token.getKeyStorePasswordGost());
        }
        if (isNotBlank(token.getKeyPasswordGost())) {
            log.debug("Обновление пароля GOST Key");
            tokenService.updateGostKeyPassword(token.getKeyPasswordGost());
        }
    }

    // Constructor injection into a final field, so the service stays fixed for the controller's
    // lifetime.
    public ApiSettingsTokenController(TokenService tokenService) {
        this.tokenService = tokenService;
    }
}
