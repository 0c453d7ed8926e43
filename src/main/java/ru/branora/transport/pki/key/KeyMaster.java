package ru.branora.transport.pki.key;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.branora.transport.util.CertAttributes;

/**
 * RSA ключ (TLS) и идентичность УТМ (FSRAR_ID = CN RSA сертификата), блокировка токена.
 * crypto.mode=token - PKCS#11 токен (SunPKCS11), crypto.mode=file - файл PKCS12 по пути rsa.library.path.
 */
@Slf4j
@Component
public class KeyMaster {

    private final KeyMasterConfig config;

    @Value("${crypto.mode:token}")
    private String mode;

    private final ReentrantLock tokenLock = new ReentrantLock();

    private volatile String keyStorePassword;
    private volatile String keyPassword;
    private volatile String fsrarId;

    private volatile KeyStore keyStore;
    private volatile String alias;
    private volatile PrivateKey rsaKey;
    private volatile X509Certificate certificate;
    private volatile boolean keyReady;
    private volatile KeyPair pendingKey;

    public KeyMaster(KeyMasterConfig config) {
        this.config = config;
        this.keyStorePassword = config.getKeyStorePassword();
        this.keyPassword = config.getKeyPassword();
        this.fsrarId = config.getParticipantId();
    }

    @PostConstruct
    private void init() {
        reload();
    }

    /**
     * Переоткрыть хранилище с текущими паролями. Ошибка не бросается, а запоминается: ключ не готов.
     */
    public synchronized void reload() {
        keyReady = false;
        rsaKey = null;
        certificate = null;
        try {
            KeyStore ks = openStore();
            String found = null;
            for (String a : Collections.list(ks.aliases())) {
                if (ks.isKeyEntry(a) && ks.getCertificate(a) != null && "RSA".equals(ks.getCertificate(a).getPublicKey().getAlgorithm())
                        && (found == null || cn((X509Certificate) ks.getCertificate(a)).equals(fsrarId))) {
                    found = a;
                }
            }
            keyStore = ks;
            alias = found;
            if (found == null) {
                log.error("В хранилище нет RSA ключа");
                return;
            }
            certificate = (X509Certificate) ks.getCertificate(found);
            rsaKey = (PrivateKey) ks.getKey(found, chars(keyPassword));
            keyReady = rsaKey != null;
            log.info("RSA ключ загружен: {}", certificate.getSubjectX500Principal());
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            log.error("RSA хранилище недоступно: {}", e.toString());
        }
    }

    private KeyStore openStore() throws GeneralSecurityException, IOException {
        if ("token".equals(mode)) {
            Provider p = Security.getProvider("SunPKCS11").configure("--name=rsa\nlibrary=" + config.getLibraryPath());
            Security.removeProvider(p.getName());
            Security.addProvider(p);
            KeyStore ks = KeyStore.getInstance("PKCS11", p);
            ks.load(null, chars(keyStorePassword));
            return ks;
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(config.getLibraryPath()))) {
            ks.load(in, chars(keyStorePassword));
        }
        return ks;
    }

    /**
     * Проверка ключа: токен на месте, ключ и сертификат загружены.
     *
     * @param reload при неудаче переоткрыть хранилище и проверить ещё раз
     */
    public boolean checkKey(boolean reload) {
        boolean ok = probe();
        if (!ok && reload) {
            reload();
            ok = probe();
        }
        keyReady = ok;
        return ok;
    }

    private boolean probe() {
        KeyStore ks = keyStore;
        try {
            return ks != null && alias != null && rsaKey != null && certificate != null && ks.isKeyEntry(alias);
        } catch (GeneralSecurityException | RuntimeException e) {
            log.warn("Ключ RSA недоступен: {}", e.toString());
            return false;
        }
    }

    public boolean isKeyReady() {
        return keyReady;
    }

    /**
     * Ключ есть, но использовать нельзя: сертификат вне срока действия или FSRAR_ID не совпадает
     */
    public boolean isKeyUnusable() {
        X509Certificate cert = certificate;
        return cert != null && (!CertAttributes.isValid(cert) || !hasMatchingFsrarId());
    }

    /**
     * Блокировка токена (реентерабельная)
     */
    public void lock() {
        tokenLock.lock();
    }

    public void unlock() {
        tokenLock.unlock();
    }

    public String getFsrarId() {
        return fsrarId;
    }

    public void setFsrarId(String fsrarId) {
        this.fsrarId = fsrarId;
    }

    /**
     * CN RSA сертификата, null если сертификата нет
     */
    public String getFsrarIdFromToken() {
        X509Certificate cert = certificate;
        return cert == null ? null : CertAttributes.getAttribute(cert, "CN");
    }

    public boolean hasMatchingFsrarId() {
        return fsrarId != null && fsrarId.equals(getFsrarIdFromToken());
    }

    public boolean isCertificateMissing() {
        return certificate == null;
    }

    /**
     * Субъект RSA сертификата (RFC 2253), null если сертификата нет
     */
    public String getSubject() {
        X509Certificate cert = certificate;
        return cert == null ? null : cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getRsaKey() {
        return rsaKey;
    }

    /**
     * RSA хранилище для TLS (KeyManagerFactory), null если не открыто
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    public char[] getKeyPassword() {
        return chars(keyPassword);
    }

    /**
     * Алиас используемого RSA ключа
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Новый RSA ключ (ожидает сертификат) и запрос на сертификат PKCS#10 с CN = FSRAR_ID, Base64 DER
     */
    public synchronized String createCertificateRequest(String fsrarId) throws GeneralSecurityException, OperatorCreationException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        pendingKey = generator.generateKeyPair();
        return Base64.getEncoder().encodeToString(new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=" + fsrarId), pendingKey.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pendingKey.getPrivate())).getEncoded());
    }

    /**
     * Записать выданный сертификат с ожидающим ключом в RSA хранилище и переоткрыть его
     */
    public synchronized void installCertificate(byte[] der) throws GeneralSecurityException, IOException {
        X509Certificate issued = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        if (pendingKey == null || !pendingKey.getPublic().equals(issued.getPublicKey())) {
            throw new IllegalStateException("Сертификат не соответствует ключу, ожидающему сертификат");
        }
        KeyStore ks = keyStore;
        if (ks == null && "token".equals(mode)) {
            ks = openStore();
        }
        if (ks == null) {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
        }
        ks.setKeyEntry(CertAttributes.getAttribute(issued, "CN"), pendingKey.getPrivate(), chars(keyPassword), new Certificate[]{issued});
        if (!"token".equals(mode)) {
            try (OutputStream out = Files.newOutputStream(Paths.get(config.getLibraryPath()))) {
                ks.store(out, chars(keyStorePassword));
            }
        }
        pendingKey = null;
        reload();
    }

    public void setKeyStorePasswordRsa(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setKeyPasswordRsa(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    /**
     * Данные RSA сертификата в XML
     *
     * @param indent с отступами
     */
    public String getCertificateXml(boolean indent) throws ParserConfigurationException, TransformerException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement("CertificateInfo");
        document.appendChild(root);
        X509Certificate cert = certificate;
        append(document, root, "FSRAR_ID", getFsrarIdFromToken());
        if (cert == null) {
            append(document, root, "Error", "RSA сертификат не найден");
        } else {
            append(document, root, "Subject", cert.getSubjectX500Principal().getName(X500Principal.RFC2253));
            append(document, root, "Issuer", cert.getIssuerX500Principal().getName(X500Principal.RFC2253));
            append(document, root, "SerialNumber", cert.getSerialNumber().toString(16));
            append(document, root, "NotBefore", cert.getNotBefore().toInstant().toString());
            append(document, root, "NotAfter", cert.getNotAfter().toInstant().toString());
            append(document, root, "Valid", String.valueOf(CertAttributes.isValid(cert)));
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    private static void append(Document document, Element parent, String name, String value) {
        if (value != null) {
            parent.appendChild(document.createElement(name)).setTextContent(value);
        }
    }

    private static String cn(X509Certificate cert) {
        String cn = CertAttributes.getAttribute(cert, "CN");
        return cn == null ? "" : cn;
    }

    private static char[] chars(String password) {
        return password == null ? null : password.toCharArray();
    }
}
