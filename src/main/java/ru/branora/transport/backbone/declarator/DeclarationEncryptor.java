/*
 * Wraps a caller's output stream in a CMS envelope built for GOST 28147 in CFB mode, using the
 * Bouncy Castle provider and the declarator certificates from DeclaratorCertService. Each call to
 * encrypt builds a new envelope and returns the stream from its open method, so bytes written
 * there go through the envelope into writeTo.
 */
package ru.branora.transport.backbone.declarator;

import java.io.OutputStream;

import lombok.SneakyThrows;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.service.DeclaratorCertService;
import ru.branora.transport.crypto.cms.encrypt.Envelope;
import ru.branora.transport.crypto.cms.encrypt.EnvelopeBuilder;

/**
 * Шифрует данные декларации на сертификат декларатора
 */
@Component
public class DeclarationEncryptor {

    /**
     * OID string of GOST 28147 in CFB mode, taken from Bouncy Castle's CMSAlgorithm and passed to
     * the envelope builder as its algorithm.
     */
    public final static String gostAlgorithmOID = CMSAlgorithm.GOST28147_GCFB.getId();

    private final DeclaratorCertService certService;

    private final BouncyCastleProvider bcProvider;

    @SneakyThrows
    public final OutputStream encrypt(OutputStream writeTo) {
        Envelope envelope = EnvelopeBuilder.create()
                .withAlgorithm(DeclarationEncryptor.gostAlgorithmOID)
                .withProvider(bcProvider)
                .withCertificate(certService.getCertificates())
                .build();

        return envelope.open(writeTo);
    }

    public DeclarationEncryptor(DeclaratorCertService certService, BouncyCastleProvider bcProvider) {
        this.certService = certService;
        this.bcProvider = bcProvider;
    }

}
