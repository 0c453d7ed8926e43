package ru.branora.transport.util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import ru.branora.transport.validate.bloom.ProxySettings;

import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP-клиент служебных обращений (обновления, проверка входящих, история марок).
 */
public final class HttpClient2 {

    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 600_000;

    private HttpClient2() {
    }

    /**
     * TLS-контекст серверов обновления, лицензирования, декларирования: доверенные сертификаты JVM, без ключа токена.
     */
    public static SSLContext createDomesticSslContext() {
        return SSLContexts.createSystemDefault();
    }

    /**
     * TLS-контекст сервисов (api.services.url): доверенные сертификаты JVM, без ключа токена.
     */
    public static SSLContext createServicesSslContext() {
        return SSLContexts.createSystemDefault();
    }

    /**
     * GET; при любом коде ответа возвращает код и тело.
     */
    public static HttpResponse2 get(String url, Map<String, String> headers, ProxySettings proxy) throws IOException {
        HttpGet get = new HttpGet(url);
        headers.forEach(get::setHeader);
        try (CloseableHttpClient client = createClient(proxy, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
             CloseableHttpResponse response = client.execute(get)) {
            return new HttpResponse2(response.getStatusLine().getStatusCode(), toBytes(response.getEntity()));
        }
    }

    /**
     * GET с записью тела в target. Если target уже содержит данные, запрашивается продолжение (Range);
     * ответ 206 дописывается, 200 перезаписывает файл. При ином коде файл не меняется, тело — текст ошибки.
     */
    public static HttpResponse2 download(String url, Map<String, String> headers, ProxySettings proxy, File target) throws IOException {
        HttpGet get = new HttpGet(url);
        headers.forEach(get::setHeader);
        long existing = target.isFile() ? target.length() : 0;
        if (existing > 0) {
            get.setHeader("Range", "bytes=" + existing + "-");
        }
        try (CloseableHttpClient client = createClient(proxy, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
             CloseableHttpResponse response = client.execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT) {
                return new HttpResponse2(status, toBytes(response.getEntity()));
            }
            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(target, status == HttpStatus.SC_PARTIAL_CONTENT)) {
                if (response.getEntity() != null) {
                    response.getEntity().writeTo(out);
                }
            }
            return new HttpResponse2(status, new byte[0]);
        }
    }

    /**
     * POST без тела.
     *
     * @throws IOException при коде ответа вне 2xx
     */
    public static HttpResponse2 post(String url, ProxySettings proxy) throws IOException {
        return executeChecked(new HttpPost(url), proxy, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    /**
     * GET url?param=value... без прокси.
     *
     * @throws IOException при коде ответа вне 2xx
     */
    public static byte[] request(String url, Map<String, String> params) throws IOException, URISyntaxException {
        URIBuilder builder = new URIBuilder(url);
        params.forEach(builder::addParameter);
        return executeChecked(new HttpGet(builder.build()), null, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS).getContent();
    }

    /**
     * POST multipart/form-data с одним файлом partName, содержащим content (UTF-8).
     *
     * @return тело ответа (UTF-8)
     * @throws IOException при коде ответа вне 2xx
     */
    public static String postFile(String url, String partName, String content, int connectTimeoutMs, int readTimeoutMs,
                                  ProxySettings proxy) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(MultipartEntityBuilder.create()
                .addBinaryBody(partName, content.getBytes(StandardCharsets.UTF_8),
                        ContentType.create("text/xml", StandardCharsets.UTF_8), partName + ".xml")
                .build());
        return executeChecked(post, proxy, connectTimeoutMs, readTimeoutMs).getBody();
    }

    private static HttpResponse2 executeChecked(HttpUriRequest request, ProxySettings proxy, int connectTimeoutMs,
                                                int readTimeoutMs) throws IOException {
        try (CloseableHttpClient client = createClient(proxy, connectTimeoutMs, readTimeoutMs);
             CloseableHttpResponse response = client.execute(request)) {
            HttpResponse2 result = new HttpResponse2(response.getStatusLine().getStatusCode(), toBytes(response.getEntity()));
            if (result.getStatusCode() / 100 != 2) {
                throw new IOException(String.format("%s %s - [%s:%s]", request.getMethod(), request.getURI(),
                        result.getStatusCode(), result.getBody()));
            }
            return result;
        }
    }

    private static CloseableHttpClient createClient(ProxySettings proxy, int connectTimeoutMs, int readTimeoutMs) {
        HttpClientBuilder builder = HttpClients.custom()
                .setSSLContext(createDomesticSslContext())
                .disableAutomaticRetries()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(connectTimeoutMs)
                        .setConnectionRequestTimeout(connectTimeoutMs)
                        .setSocketTimeout(readTimeoutMs)
                        .build());
        if (proxy != null && proxy.isConfigured()) {
            builder.setProxy(proxy.getHttpHost());
            if (proxy.hasCredentials()) {
                builder.setDefaultCredentialsProvider(proxy.getCredentialsProvider());
            }
        }
        return builder.build();
    }

    private static byte[] toBytes(HttpEntity entity) throws IOException {
        return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
    }
}
