package ru.branora.transport.pki.source;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Роль сертификата - по порядку имён файлов: корневой (К...), орган исполнительной власти (О...),
 * промежуточный (П...), ФСРАР (Ф...)
 */
public class SortedCertSource extends CertificateSource {

    public SortedCertSource(BouncyCastleProvider bcProvider) {
        super(bcProvider);
    }

    @Override
    protected X509Certificate[] classify(SortedMap<String, X509Certificate> certificates) {
        List<X509Certificate> sorted = new ArrayList<>(certificates.values());
        X509Certificate[] roles = new X509Certificate[4];
        int[] order = {0, 2, 1, 3};
        for (int i = 0; i < order.length && i < sorted.size(); i++) {
            roles[order[i]] = sorted.get(i);
        }
        return roles;
    }
}
