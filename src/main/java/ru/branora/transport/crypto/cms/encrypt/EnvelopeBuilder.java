package ru.branora.transport.crypto.cms.encrypt;

import java.security.Provider;
import java.security.cert.X509Certificate;

/**
 * Построитель {@link Envelope}
 */
public class EnvelopeBuilder {

    private String algorithm;
    private Provider provider;
    private X509Certificate[] certificates = new X509Certificate[0];

    public static EnvelopeBuilder create() {
        return new EnvelopeBuilder();
    }

    /**
     * OID алгоритма шифрования содержимого
     */
    public EnvelopeBuilder withAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public EnvelopeBuilder withProvider(Provider provider) {
        this.provider = provider;
        return this;
    }

    /**
     * Получатели: по одному на сертификат
     */
    public EnvelopeBuilder withCertificate(X509Certificate... certificates) {
        this.certificates = certificates;
        return this;
    }

    public Envelope build() {
        return new Envelope(algorithm, provider, certificates);
    }
}
