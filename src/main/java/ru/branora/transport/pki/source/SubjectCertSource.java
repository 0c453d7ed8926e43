package ru.branora.transport.pki.source;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.branora.transport.util.CertAttributes;

/**
 * Роль сертификата - по атрибутам субъекта (все пары имя-значение карты)
 */
public class SubjectCertSource extends CertificateSource {

    private final Map<String, String>[] subjects;

    @SuppressWarnings("unchecked")
    public SubjectCertSource(BouncyCastleProvider bcProvider, Map<String, String> root, Map<String, String> intermediate,
                             Map<String, String> executive, Map<String, String> fsrar) {
        super(bcProvider);
        this.subjects = new Map[]{root, intermediate, executive, fsrar};
    }

    @Override
    protected X509Certificate[] classify(SortedMap<String, X509Certificate> certificates) {
        X509Certificate[] roles = new X509Certificate[subjects.length];
        for (int i = 0; i < subjects.length; i++) {
            Map<String, String> subject = subjects[i];
            roles[i] = prefer(certificates.values().stream()
                    .filter(c -> subject.entrySet().stream().allMatch(e -> e.getValue().equals(CertAttributes.getAttribute(c, e.getKey()))))
                    .collect(Collectors.toList()));
        }
        return roles;
    }
}
