/*
 * Downloads a zip archive of certificates over HTTP and hands it to a certificate source. It
 * returns the executive authority and FSRAR certificates once both are inside their validity
 * period. init picks one of three source implementations from the configured parse mode.
 * getCertificates first checks the certificates the source already holds, and reloads the archive
 * only when they are missing or out of date. Failures are retried with backoff, and when retries
 * run out recoverCertificates loads once more and returns what it gets. The shared
 * certificateSource is assigned by init and reloaded under the instance lock.
 */
package ru.branora.transport.backbone.service;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import org.apache.commons.io.input.AutoCloseInputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.HttpClients;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Recover;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import ru.branora.transport.pki.source.CertificateSource;
import ru.branora.transport.pki.source.FileNameCertSource;
import ru.branora.transport.pki.source.SubjectCertSource;
import ru.branora.transport.pki.source.SortedCertSource;

/**
 * Сервис работы с сертификатами декларирования
 */
@Component
public class DeclaratorCertService {

    private static final Logger log = LoggerFactory.getLogger(DeclaratorCertService.class);

    //для фильтрации сертификатов из zip по имени файла (пример: Корневой Минкомсвязь ГОСТ 2a145d47-788f-455a-a9a8-386a826374df.cer)
    public static final String ROOT_FILE_NAME_REGEX = "Корневой Минкомсвязь ГОСТ .*.cer";
    /**
     * These patterns, like the root pattern, are used only in NAME mode, where FileNameCertSource
     * matches them against zip entry names.
     */
    public static final String INTERMEDIATE_FILE_NAME_REGEX = "Промежуточный Росалкогольрегулирование ГОСТ .*.cer";
    public static final String EXECUTIVE_FILE_NAME_REGEX = "Орган исполнительной власти субъекта РФ .*.cer";
    public static final String FSRAR_FILE_NAME_REGEX = "Федеральная служба по регулированию алкогольного рынка .*.cer";

    /**
     * Способ идентификации аттрибутов алгоритма шифрования
     */
    @SuppressWarnings("WeakerAccess")
    enum ParseType {
        /**
         * Алгоритм шифрования ГОСТ определеяется по параметрам сертфиката
         */
        PROPERTIES,
        /**
         * Алгоритм шифрования ГОСТ определеяется по имени сертфиката
         */
        NAME,
        /**
         * Алгоритм шифрования ГОСТ определеяется по сортировке сертфикатов
         */
        SORT
    }

    /**
     * Адрес загрузки FSRAR zip-архива
     */
    @SuppressWarnings("CanBeFinal")
    @Value("${fsrar.declaration.certs.url}")
    public volatile String fsrarDeclarationCertsURL;

    /**
     * Кодировка zip-архива
     */
    @Value("${fsrar.dec.certs.zip.charset}")
    private String charset;

    /**
     * Способ идентификации аттрибутов алгоритма шифрования (порядок сертификатов, в имени сертификата указание алгоритма ГОСТ, в свойстве сертификата указание алгоритма ГОСТ)
     */
    @Value(value = "${fsrar.dec.certs.parse.mode:properties}")
    private String parseTypeString;

    /**
     * Провайдер для шифрования
     */
    private final BouncyCastleProvider bcProvider;

    private final RestTemplate domesticRestTemplate;

    /**
     * Stays null until init runs; every later read and reload goes through this instance.
     */
    private CertificateSource certificateSource;

    public DeclaratorCertService(BouncyCastleProvider bcProvider, RestTemplate domesticRestTemplate) {
        this.bcProvider = bcProvider;
        this.domesticRestTemplate = domesticRestTemplate;
    }

    /**
     * Инициализировать поставщика сертификатов
     *
     * @throws IllegalArgumentException в случае неизвестного способа идентификации аттрибутов сертификата
     */
    @PostConstruct
    private synchronized void init() {
        // Upper-casing lets the configured value be written in any case, so the default
        // "properties" maps to PROPERTIES; an unknown value makes valueOf throw
        // IllegalArgumentException and bean creation fails.
        final ParseType parseType = ParseType.valueOf(parseTypeString.toUpperCase());

        // The three cases cover every constant, so a successful init always leaves
        // certificateSource assigned.
        switch (parseType) {
            case PROPERTIES:
                initSubjectSource();
                break;
            case NAME:
                initFileNameSource();
                break;
            case SORT:
                initSortedSource();
                break;
        }
    }

    /**
     * Использовать аттрибуты сертификата для определения алгоритма шифрования
     */
    private void initSubjectSource() {
        // Each map holds one subject attribute and its expected value, which the source uses to
        // tell the four certificate roles apart.
        final Map<String, String> rootMap = new HashMap<>(1);
        final Map<String, String> intermediateMap = new HashMap<>(1);
        final Map<String, String> executiveMap = new HashMap<>(1);
        final Map<String, String> fsrarMap = new HashMap<>(1);

        rootMap.put("CN", "Минкомсвязь России");
        intermediateMap.put("OU", "Ведомственный удостоверяющий центр Росалкогольрегулирования");
        executiveMap.put("CN", "Орган исполнительной власти субъекта РФ");
        fsrarMap.put("CN", "Федеральная служба по регулированию алкогольного рынка");

        // Arguments follow the chain order: root, intermediate, executive authority, FSRAR.
        certificateSource = new SubjectCertSource(bcProvider, rootMap, intermediateMap, executiveMap, fsrarMap);
    }

    /**
     * Использовать регулярные выражения в имени файла для определения алгоритма шифрования
     */
    private void initFileNameSource() {
        certificateSource = new FileNameCertSource(bcProvider, ROOT_FILE_NAME_REGEX,
                INTERMEDIATE_FILE_NAME_REGEX,
                EXECUTIVE_FILE_NAME_REGEX,
                FSRAR_FILE_NAME_REGEX
        );
    }

    /**
     * Определить алгоритм шифрования по скортированным сертификатам
     */
    private void initSortedSource(){
        certificateSource = new SortedCertSource(bcProvider);
    }

    /**
     * Получить действительные сертификаты FSRAR для декларирования,
     * при необходимости загрузив zip-архив заново
     *
     * @return действительные сертификаты
     * @throws IllegalStateException в случае недействительных сертификатов
     */
    @SneakyThrows
    @Retryable(value = Throwable.class, maxAttemptsExpression = "${declarator.certs.request.max:3}",
            backoff = @Backoff(delayExpression = "${declarator.certs.request.delay:30000}", multiplier = 2))
    public synchronized X509Certificate[] getCertificates() {
        // With the default settings the method runs up to 3 times for any Throwable, waiting 30000
        // ms, then 60000 ms (multiplier 2), before recoverCertificates is called. These reads use
        // whatever the source already holds, so no network call happens while the certificates are
        // valid.
        final X509Certificate executiveAuthorityCert = certificateSource.getExecutiveCertificate();
        final X509Certificate fsrarCert = certificateSource.getFsrarCertificate();

        if (!areValid(executiveAuthorityCert, fsrarCert)) {
            // The archive is fetched only after the cached pair fails the check, and the check is
            // then repeated on the newly loaded certificates.
            loadCertificates();

            if (!areValid(certificateSource.getExecutiveCertificate(), certificateSource.getFsrarCertificate())) {
                throw new IllegalStateException("Недействительные сертификаты");
            } else {
                // The recursive call is made on this, so it goes around the retry proxy and
                // re-reads the freshly loaded certificates from the source. Since they just passed
                // the check, it normally returns them directly.
                return getCertificates();
            }
        }

        // Callers get the executive authority certificate at index 0 and the FSRAR certificate at
        // index 1.
        return new X509Certificate[]{executiveAuthorityCert, fsrarCert};
    }

    /**
     * Обработка сбоя при загрузке
     *
     * @param e исключение по которому произошёл повтор
     * @return полученные сертификаты
     */
    @Recover
    private X509Certificate[] recoverCertificates(Throwable e) {
        final X509Certificate executiveAuthorityCert;
        final X509Certificate fsrarCert;
        log.warn("Не удалось получить действительные сертификаты для декларирования", e);

        // This loads again without any validity check, so the returned certificates may be
        // expired. Any failure is wrapped in IllegalStateException and reaches the caller, because
        // this method is not retried.
        try {
            //восстановление сертификатов, независимо от их состояния
            loadCertificates();
            executiveAuthorityCert = certificateSource.getExecutiveCertificate();
            fsrarCert = certificateSource.getFsrarCertificate();
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }

        return new X509Certificate[]{executiveAuthorityCert, fsrarCert};
    }

    /**
     * Проверить актуальность сертификатов
     *
     * @param certificates сертификаты
     * @return true если все сертификаты ещё активны, иначе false
     */
    private static boolean areValid(final X509Certificate... certificates) {

        // An empty argument list yields true; the first null certificate yields false immediately.
        for (final X509Certificate certificate : certificates) {
            if (certificate == null) {
                return false;
            }

            // before and after are strict, so both bounds count as valid. For example, a
            // certificate whose notAfter equals now still passes, and one whose notAfter is one
            // millisecond earlier fails.
            final Date now = new Date();
            if (now.before(certificate.getNotBefore()) || now.after(certificate.getNotAfter())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Загрузить сертификаты декларирования
     */
    private synchronized void loadCertificates() throws IOException {
        // The stream from openCertificateArchive goes straight to the source, which reads the
        // entries it needs out of it.
        certificateSource.load(openCertificateArchive());
    }

    /**
     * Открыть zip-архив
     *
     * @return поток на zip-архив
     */
    @SneakyThrows
    private ZipInputStream openCertificateArchive() throws IOException{


        // A new client is built on each call; the system socket factory takes its TLS settings
        // from the JVM's javax.net.ssl system properties.
        final HttpClient httpClient = HttpClients.custom()
                .setSSLSocketFactory(SSLConnectionSocketFactory.getSystemSocketFactory())
                .build();

        final HttpGet httpGet = new HttpGet(fsrarDeclarationCertsURL);

        log.info("Запрос сертификатов шифрования для декларирования...");
        final HttpResponse httpResponse = httpClient.execute(httpGet);
        final HttpEntity entity = httpResponse.getEntity();
        final int responseStatus = httpResponse.getStatusLine().getStatusCode();
        final ContentType resultContentType = ContentType.get(entity);

        // Only a 200 response declaring exactly application/x-zip-compressed is accepted. A 200
        // with application/zip, or one with no Content-Type, is rejected. The resulting exception
        // makes getCertificates retry.
        if (responseStatus != 200 ||
                resultContentType == null || !resultContentType.getMimeType().equals("application/x-zip-compressed")) {
            throw new IllegalStateException("Не удалось загрузить FSRAR сертификаты");
        }

        log.info("Сертификаты получены");
        // AutoCloseInputStream closes the entity stream once it reaches end of input, so the
        // connection is released when the source has read the archive to the end.
        final AutoCloseInputStream webInput = new AutoCloseInputStream(entity.getContent());
        // The configured charset decodes the zip entry names, which the Cyrillic filename patterns
        // depend on in NAME mode. An unknown charset name makes Charset.forName throw.
        return new ZipInputStream(new BufferedInputStream(webInput, 16384), Charset.forName(charset));
    }
}
