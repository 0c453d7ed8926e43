package ru.branora.transport.crypto.cms.encrypt;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * Потоковое шифрование CMS EnvelopedData на сертификаты получателей.
 * При закрытии дописывает конверт и закрывает выходной поток.
 */
public class Envelope {

    private final String algorithm;
    private final Provider provider;
    private final X509Certificate[] certificates;

    Envelope(String algorithm, Provider provider, X509Certificate[] certificates) {
        this.algorithm = algorithm;
        this.provider = provider;
        this.certificates = certificates;
    }

    public OutputStream open(OutputStream writeTo) throws CertificateEncodingException, CMSException, IOException {
        CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
        for (X509Certificate certificate : certificates) {
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate).setProvider(provider));
        }
        OutputStream encrypting = generator.open(writeTo,
                new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(algorithm)).setProvider(provider).build());
        return new FilterOutputStream(encrypting) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    writeTo.close();
                }
            }
        };
    }
}
