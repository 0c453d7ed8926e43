package ru.branora.transport.pki.crl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * Проверка сертификата по спискам отзыва из его точек распространения CRL
 */
@Slf4j
public final class CrlChecker {

    public static final String REVOKED = "Используемый сертификат отозван";

    private static final int TIMEOUT = 30000;

    private CrlChecker() {
    }

    /**
     * @throws IllegalStateException с сообщением {@link #REVOKED}, если сертификат отозван
     * @throws IOException не получен ни один действующий CRL издателя сертификата
     */
    public static void check(X509Certificate certificate) throws IOException, GeneralSecurityException {
        byte[] extension = certificate.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (extension == null) {
            log.warn("В сертификате нет точек распространения CRL");
            return;
        }
        IOException failure = new IOException("Не удалось получить CRL");
        CRLDistPoint points = CRLDistPoint.getInstance(ASN1OctetString.getInstance(extension).getOctets());
        for (DistributionPoint point : points.getDistributionPoints()) {
            if (point.getDistributionPoint() == null || point.getDistributionPoint().getType() != 0) {
                continue;
            }
            for (GeneralName name : GeneralNames.getInstance(point.getDistributionPoint().getName()).getNames()) {
                if (name.getTagNo() != GeneralName.uniformResourceIdentifier) {
                    continue;
                }
                String url = name.getName().toString();
                X509CRL crl;
                try {
                    URLConnection connection = new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    try (InputStream in = connection.getInputStream()) {
                        crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
                    }
                    // список другого издателя или устаревший не принимается
                    if (!crl.getIssuerX500Principal().equals(certificate.getIssuerX500Principal())) {
                        throw new IOException("CRL выпущен не издателем сертификата: " + crl.getIssuerX500Principal());
                    }
                    if (crl.getNextUpdate() != null && crl.getNextUpdate().before(new Date())) {
                        throw new IOException("CRL устарел, следующее обновление: " + crl.getNextUpdate());
                    }
                } catch (IOException e) {
                    log.warn("CRL {} недоступен: {}", url, e.toString());
                    failure.addSuppressed(e);
                    continue;
                }
                if (crl.isRevoked(certificate)) {
                    throw new IllegalStateException(REVOKED);
                }
                return;
            }
        }
        throw failure;
    }
}
