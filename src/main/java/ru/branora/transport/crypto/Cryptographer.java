package ru.branora.transport.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * ГОСТ хранилище: ключ и сертификат подписи документов.
 * crypto.mode=token - PKCS#11 токен, crypto.mode=file - файл PKCS12 по пути gost.pkcs11.library.path.
 */
@Slf4j
@Component
public class Cryptographer {

    private final CryptographerConfig config;
    private final BouncyCastleProvider bcProvider;

    @Value("${crypto.mode:token}")
    private String mode;

    private volatile String keyStorePassword;
    private volatile String keyPassword;

    private volatile KeyStore keyStore;
    private volatile String alias;
    private volatile PrivateKey key;
    private volatile X509Certificate certificate;

    public Cryptographer(CryptographerConfig config, BouncyCastleProvider bcProvider) {
        this.config = config;
        this.bcProvider = bcProvider;
        this.keyStorePassword = config.getKeyStorePassword();
        this.keyPassword = config.getKeyPassword();
    }

    @PostConstruct
    private void init() {
        try {
            reload();
        } catch (RuntimeException e) {
            log.error("ГОСТ ключ недоступен", e);
        }
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    /**
     * Переоткрыть хранилище с текущими паролями
     *
     * @throws IllegalStateException хранилище не открывается или в нём нет ГОСТ ключа
     */
    public synchronized void reload() {
        key = null;
        try {
            KeyStore ks = openStore();
            for (String a : Collections.list(ks.aliases())) {
                if (ks.isKeyEntry(a) && ks.getCertificate(a) != null && SubjectPublicKeyInfo.getInstance(ks.getCertificate(a)
                        .getPublicKey().getEncoded()).getAlgorithm().getAlgorithm().getId().startsWith("1.2.643.")) {
                    certificate = (X509Certificate) ks.getCertificate(a);
                    key = (PrivateKey) ks.getKey(a, chars(keyPassword));
                    alias = a;
                    keyStore = ks;
                    log.info("ГОСТ ключ загружен: {}", certificate.getSubjectX500Principal());
                    return;
                }
            }
            throw new IllegalStateException("В хранилище нет ГОСТ ключа");
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Не удалось открыть ГОСТ хранилище: " + e.getMessage(), e);
        }
    }

    private KeyStore openStore() throws GeneralSecurityException, IOException {
        if ("token".equals(mode)) {
            String library = StringUtils.isBlank(config.getLibraryPath()) ? config.getRsaLibraryPath() : config.getLibraryPath();
            Provider p = Security.getProvider("SunPKCS11").configure("--name=gost\nlibrary=" + library);
            KeyStore ks = KeyStore.getInstance("PKCS11", p);
            ks.load(null, chars(keyStorePassword));
            return ks;
        }
        KeyStore ks = KeyStore.getInstance("PKCS12", bcProvider);
        try (InputStream in = Files.newInputStream(Paths.get(config.getLibraryPath()))) {
            ks.load(in, chars(keyStorePassword));
        }
        return ks;
    }

    /**
     * Подпись ГОСТ Р 34.10-2012 данных из потока. После сбоя следующий вызов заново открывает хранилище.
     */
    public synchronized byte[] sign(InputStream data) throws IOException {
        if (key == null) {
            reload();
        }
        try {
            Signature signature = "token".equals(mode)
                    ? Signature.getInstance(signatureAlgorithm(certificate.getPublicKey()), keyStore.getProvider())
                    : Signature.getInstance(signatureAlgorithm(certificate.getPublicKey()), bcProvider);
            signature.initSign(key);
            byte[] buffer = new byte[8192];
            for (int n; (n = data.read(buffer)) > 0; ) {
                signature.update(buffer, 0, n);
            }
            return signature.sign();
        } catch (GeneralSecurityException | RuntimeException e) {
            key = null;
            throw new IllegalStateException("Ошибка ГОСТ подписи: " + e.getMessage(), e);
        }
    }

    public X509Certificate getCertificate() {
        if (certificate == null) {
            reload();
        }
        return certificate;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Алгоритм подписи по размеру ГОСТ ключа: 256 или 512 бит
     */
    public static String signatureAlgorithm(PublicKey publicKey) {
        String oid = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()).getAlgorithm().getAlgorithm().getId();
        return RosstandartObjectIdentifiers.id_tc26_gost_3410_12_512.getId().equals(oid)
                ? "GOST3411-2012-512WITHECGOST3410-2012-512"
                : "GOST3411-2012-256WITHECGOST3410-2012-256";
    }

    private static char[] chars(String password) {
        return password == null ? null : password.toCharArray();
    }
}
