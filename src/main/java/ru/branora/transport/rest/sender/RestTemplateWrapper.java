package ru.branora.transport.rest.sender;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import ru.branora.transport.pki.key.KeyMaster;

/**
 * REST-клиент обмена с ЕГАИС: TLS с RSA-ключом; создаётся при первом обращении и пересоздаётся после смены ключа
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class RestTemplateWrapper {

    private final KeyMaster keyMaster;

    @Value("${rest.template.connection.timeout:30000}")
    int connectTimeout;
    @Value("${rest.template.connection.read.timeout:600000}")
    int readTimeout;

    private volatile RestTemplate restTemplate;

    public RestTemplate getRestTemplate() {
        RestTemplate template = restTemplate;
        if (template == null) {
            synchronized (this) {
                if (restTemplate == null) {
                    restTemplate = build();
                }
                template = restTemplate;
            }
        }
        return template;
    }

    public void reinitialize() {
        reload();
    }

    public synchronized void reload() {
        log.debug("Пересоздание REST-клиента");
        restTemplate = null;
    }

    /**
     * TLS-контекст с RSA-ключом; null, если ключ не загружен
     */
    public SSLContext getSslContext() {
        try {
            KeyStore keyStore = keyMaster.getKeyStore();
            if (keyStore == null) {
                return null;
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyMaster.getKeyPassword());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
            return sslContext;
        } catch (Exception e) {
            log.error("Не удалось создать TLS-контекст с RSA-ключом", e);
            return null;
        }
    }

    private RestTemplate build() {
        HttpClientBuilder builder = HttpClients.custom().disableAutomaticRetries();
        SSLContext sslContext = getSslContext();
        if (sslContext != null) {
            builder.setSSLContext(sslContext);
        }
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(builder.build());
        factory.setConnectTimeout(connectTimeout);
        factory.setReadTimeout(readTimeout);
        return new RestTemplate(factory);
    }
}
