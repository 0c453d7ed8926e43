package ru.branora.transport.pki.source;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Роль сертификата - по имени файла в архиве (регулярные выражения)
 */
public class FileNameCertSource extends CertificateSource {

    private final String[] regexes;

    public FileNameCertSource(BouncyCastleProvider bcProvider, String rootRegex, String intermediateRegex,
                              String executiveRegex, String fsrarRegex) {
        super(bcProvider);
        this.regexes = new String[]{rootRegex, intermediateRegex, executiveRegex, fsrarRegex};
    }

    @Override
    protected X509Certificate[] classify(SortedMap<String, X509Certificate> certificates) {
        X509Certificate[] roles = new X509Certificate[regexes.length];
        for (int i = 0; i < regexes.length; i++) {
            String regex = regexes[i];
            roles[i] = prefer(certificates.entrySet().stream().filter(e -> e.getKey().matches(regex))
                    .map(Map.Entry::getValue).collect(Collectors.toList()));
        }
        return roles;
    }
}
