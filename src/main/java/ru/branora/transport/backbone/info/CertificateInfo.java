package ru.branora.transport.backbone.info;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.http.domain.v2.org.info.OrgInfo;
import ru.branora.transport.crypto.Cryptographer;
import ru.branora.transport.crypto.CryptographerWrapper;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.util.CertAttributes;

/**
 * Сведения о сертификатах RSA (KeyMaster) и ГОСТ (Cryptographer)
 */
@Component
public class CertificateInfo {

    private static final String VALID = "Действителен";
    private static final Pattern KPP = Pattern.compile("KPP=(\\d{9})");

    private final KeyMaster keyMaster;
    private final Cryptographer cryptographer;
    private final CryptographerWrapper cryptographerWrapper;

    public CertificateInfo(KeyMaster keyMaster, Cryptographer cryptographer, CryptographerWrapper cryptographerWrapper) {
        this.keyMaster = keyMaster;
        this.cryptographer = cryptographer;
        this.cryptographerWrapper = cryptographerWrapper;
    }

    /**
     * Алиас - сертификат хранилища "RSA" или "GOST", используемый первым
     *
     * @throws IllegalArgumentException неизвестный алгоритм
     */
    public Map<String, X509Certificate> getCertificates(String algorithm) throws KeyStoreException {
        Map<String, X509Certificate> certificates = new LinkedHashMap<>();
        if ("RSA".equalsIgnoreCase(algorithm)) {
            putAll(certificates, keyMaster.getKeyStore(), keyMaster.getAlias());
        } else if ("GOST".equalsIgnoreCase(algorithm)) {
            getGostCertificate();
            putAll(certificates, cryptographer.getKeyStore(), cryptographer.getAlias());
        } else {
            throw new IllegalArgumentException("Неизвестный алгоритм: " + algorithm);
        }
        return certificates;
    }

    private static void putAll(Map<String, X509Certificate> certificates, KeyStore keyStore, String current) throws KeyStoreException {
        if (keyStore == null) {
            return;
        }
        if (current != null && keyStore.getCertificate(current) != null) {
            certificates.put(current, (X509Certificate) keyStore.getCertificate(current));
        }
        for (String alias : Collections.list(keyStore.aliases())) {
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate instanceof X509Certificate) {
                certificates.putIfAbsent(alias, (X509Certificate) certificate);
            }
        }
    }

    /**
     * "RSA" и "GOST" - списки алиасов хранилищ
     */
    public Map<String, List<String>> getAliases() throws KeyStoreException {
        Map<String, List<String>> aliases = new LinkedHashMap<>();
        aliases.put("RSA", new ArrayList<>(getCertificates("RSA").keySet()));
        aliases.put("GOST", new ArrayList<>(getCertificates("GOST").keySet()));
        return aliases;
    }

    public X509Certificate getRsaCertificate() {
        return keyMaster.getCertificate();
    }

    public X509Certificate getGostCertificate() {
        return cryptographerWrapper.getCertificate();
    }

    public Optional<String> getRsaIssuerCn() {
        return Optional.ofNullable(getRsaCertificate()).map(c -> CertAttributes.getAttribute(c.getIssuerX500Principal(), "CN"));
    }

    public Optional<String> getGostIssuerCn() {
        return Optional.ofNullable(getGostCertificate()).map(c -> CertAttributes.getAttribute(c.getIssuerX500Principal(), "CN"));
    }

    /**
     * Организация - владелец ГОСТ сертификата
     */
    public OrgInfo getOrgInfo() {
        X509Certificate c = getGostCertificate();
        if (c == null) {
            return OrgInfo.builder().build();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ssZ");
        String unstructuredName = CertAttributes.getAttribute(c, "1.2.840.113549.1.9.2");
        Matcher kpp = KPP.matcher(unstructuredName == null ? "" : unstructuredName);
        return OrgInfo.builder()
                .surname(CertAttributes.getAttribute(c, "2.5.4.4"))
                .givenname(CertAttributes.getAttribute(c, "2.5.4.42"))
                .t(CertAttributes.getAttribute(c, "2.5.4.12"))
                .street(CertAttributes.getAttribute(c, "2.5.4.9"))
                .cn(CertAttributes.getAttribute(c, "CN"))
                .ou(CertAttributes.getAttribute(c, "OU"))
                .o(CertAttributes.getAttribute(c, "O"))
                .l(CertAttributes.getAttribute(c, "L"))
                .st(CertAttributes.getAttribute(c, "ST"))
                .c(CertAttributes.getAttribute(c, "C"))
                .emailaddress(CertAttributes.getAttribute(c, "1.2.840.113549.1.9.1"))
                .inn(firstOf(c, "1.2.643.100.4", "1.2.643.3.131.1.1"))
                .ogrn(firstOf(c, "1.2.643.100.1", "1.2.643.100.5"))
                .snils(CertAttributes.getAttribute(c, "1.2.643.100.3"))
                .kpp(kpp.find() ? kpp.group(1) : null)
                .from(formatter.format(c.getNotBefore()))
                .to(formatter.format(c.getNotAfter()))
                .serial(c.getSerialNumber().toString(16))
                .build();
    }

    private static String firstOf(X509Certificate certificate, String oid, String fallbackOid) {
        String value = CertAttributes.getAttribute(certificate, oid);
        return value != null ? value : CertAttributes.getAttribute(certificate, fallbackOid);
    }

    public String getFsrarId() {
        return keyMaster.getFsrarId();
    }

    /**
     * Код организации для декларирования: КПП, иначе ИНН (первые 2 цифры - код региона)
     */
    public String getOrganizationCode() {
        OrgInfo orgInfo = getOrgInfo();
        return orgInfo.getKpp() != null ? orgInfo.getKpp() : orgInfo.getInn();
    }

    /**
     * "Действителен", если сейчас в периоде действия сертификата
     */
    public static String getValidityStatus(X509Certificate certificate) {
        try {
            certificate.checkValidity();
            return VALID;
        } catch (CertificateExpiredException e) {
            return "Срок действия истёк";
        } catch (CertificateNotYetValidException e) {
            return "Ещё не действителен";
        }
    }

    /**
     * Отпечаток: SHA-1 сертификата в hex
     */
    public static String getFingerprint(X509Certificate certificate) {
        try {
            return Hex.encodeHexString(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
