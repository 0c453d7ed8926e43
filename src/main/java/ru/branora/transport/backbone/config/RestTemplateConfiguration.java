package ru.branora.transport.backbone.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import ru.branora.transport.util.HttpClient2;
import ru.branora.transport.validate.bloom.ProxySettings;

@Configuration
public class RestTemplateConfiguration {
    private final static Logger log = LoggerFactory.getLogger(RestTemplateConfiguration.class);

    @Value("${proxy.host:}")
    String host;
    @Value("${proxy.port:}")
    String port;
    @Value("${proxy.user:}")
    String user;
    @Value("${proxy.password:}")
    String password;

    @Value("${rest.template.connection.request.timeout:30000}")
    int connectionRequestTimeout;
    @Value("${rest.template.connection.timeout:30000}")
    int connectTimeout;
    @Value("${rest.template.connection.read.timeout:600000}")
    int readTimeout;

    @Bean
    RestTemplate restTemplate() {
        return createRestTemplate(null, true);
    }

    @Bean
    RestTemplate domesticRestTemplate() throws NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, KeyManagementException, KeyStoreException, IOException {
        final SSLContext sslContext = HttpClient2.createDomesticSslContext();
        return buildRestTemplate(sslContext, true, true);
    }

    @Bean
    RestTemplate noBufferDomesticRestTemplate() throws NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, KeyManagementException, KeyStoreException, IOException {
        return buildRestTemplate(HttpClient2.createDomesticSslContext(), true, false);
    }

    @Bean
    RestTemplate servicesRestTemplate() throws NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, KeyManagementException, KeyStoreException, IOException {
        final SSLContext sslContext = HttpClient2.createServicesSslContext();
        return createRestTemplate(sslContext, true);
    }

    private RestTemplate createRestTemplate(SSLContext sslContext, boolean doesUsesHostVerifier) {
        return buildRestTemplate(sslContext, doesUsesHostVerifier, true);
    }

    private RestTemplate buildRestTemplate(SSLContext sslContext, boolean doesUsesHostVerifier, boolean bufferRequestBody) {
        final HttpClientBuilder httpClientBuilder = HttpClients.custom();

        configureProxy(httpClientBuilder);

        httpClientBuilder.disableAutomaticRetries();

        if (sslContext != null)
            httpClientBuilder.setSSLContext(sslContext);

        if (!doesUsesHostVerifier)
            httpClientBuilder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);

        final HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory(
                httpClientBuilder.build()
        );

        httpRequestFactory.setConnectionRequestTimeout(connectionRequestTimeout); // max time to get a connection from connection manager
        httpRequestFactory.setConnectTimeout(connectTimeout); // max time to establisch connection with remote host
        httpRequestFactory.setReadTimeout(readTimeout); // max time of no response from server
        httpRequestFactory.setBufferRequestBody(bufferRequestBody);

        RestTemplate restTemplate =
                new RestTemplate(httpRequestFactory);

        restTemplate.getMessageConverters()
                .add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8)); // in position 0 to override
        // default encoding - ISO-8859-1


        return restTemplate;
    }

    private void configureProxy(final HttpClientBuilder httpClientBuilder) {
        final ProxySettings proxy = new ProxySettings(host, port, user, password);
        if (proxy.isConfigured()) {
            httpClientBuilder.setProxy(proxy.getHttpHost());

            if (proxy.hasCredentials())
                httpClientBuilder.setDefaultCredentialsProvider(proxy.getCredentialsProvider());
        }
    }


}
