package ru.branora.transport.validate.retail;

import java.util.Collections;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.service.TokenService;
import ru.branora.transport.validate.SchemasService;
import ru.branora.transport.validate.bloom.ProxySettings;

/**
 * Обработчики розничных чеков по типу (в нижнем регистре).
 */
@Component
public class ChequeHandlerFactory {

    private final SchemasService schemasService;
    private final TokenService tokenService;

    @Value("${processing.barcodes.address}")
    String barcodesAddress;
    @Value("${processing.barcodes.connect.timeout.milliseconds:5000}")
    int connectTimeout;
    @Value("${processing.barcodes.read.timeout.milliseconds:5000}")
    int readTimeout;
    @Value("${proxy.host:}")
    String host;
    @Value("${proxy.port:}")
    String port;
    @Value("${proxy.user:}")
    String user;
    @Value("${proxy.password:}")
    String password;

    private Map<String, ChequeHandler> handlers;

    public ChequeHandlerFactory(SchemasService schemasService, TokenService tokenService) {
        this.schemasService = schemasService;
        this.tokenService = tokenService;
    }

    @PostConstruct
    void init() {
        handlers = Collections.singletonMap("cheque", new ChequeHandler(schemasService, tokenService, barcodesAddress,
                connectTimeout, readTimeout, new ProxySettings(host, port, user, password)));
    }

    /**
     * @return обработчик чека или null для неизвестного типа
     */
    public ChequeHandler getHandler(String type) {
        return handlers.get(type);
    }
}
