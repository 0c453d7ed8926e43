package ru.branora.transport.pki.source;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.branora.transport.util.CertAttributes;

/**
 * Сертификаты декларирования из zip-архива ФСРАР: корневой, промежуточный, органа исполнительной власти, ФСРАР.
 * Наследники определяют роль каждого сертификата.
 */
public abstract class CertificateSource {

    private final BouncyCastleProvider bcProvider;

    private volatile X509Certificate[] roles = new X509Certificate[4];

    protected CertificateSource(BouncyCastleProvider bcProvider) {
        this.bcProvider = bcProvider;
    }

    /**
     * Прочитать все .cer (DER или PEM) из архива, заменив прежний результат
     */
    public synchronized void load(ZipInputStream zip) throws IOException {
        SortedMap<String, X509Certificate> certificates = new TreeMap<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", bcProvider);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                if (!entry.isDirectory() && name.toLowerCase().endsWith(".cer")) {
                    certificates.put(name, (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(IOUtils.toByteArray(zip))));
                }
            }
        } catch (CertificateException e) {
            throw new IOException("Ошибка чтения сертификата декларирования", e);
        } finally {
            zip.close();
        }
        roles = classify(certificates);
    }

    /**
     * @param certificates сертификаты по имени файла (по возрастанию)
     * @return {корневой, промежуточный, органа исполнительной власти, ФСРАР}, отсутствующие - null
     */
    protected abstract X509Certificate[] classify(SortedMap<String, X509Certificate> certificates);

    /**
     * Первый действующий сертификат, иначе первый, иначе null
     */
    protected static X509Certificate prefer(Collection<X509Certificate> candidates) {
        return candidates.stream().filter(CertAttributes::isValid).findFirst()
                .orElse(candidates.stream().findFirst().orElse(null));
    }

    public X509Certificate getExecutiveCertificate() {
        return roles[2];
    }

    public X509Certificate getFsrarCertificate() {
        return roles[3];
    }
}
