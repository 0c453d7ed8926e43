package ru.branora.transport.crypto.cms.sign;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import ru.branora.transport.crypto.Cryptographer;

/**
 * Потоковая подпись CMS SignedData ГОСТ Р 34.10-2012.
 * Записанные в поток байты - подписываемые данные; при закрытии дописывается подпись и закрывается выходной поток.
 */
public class Signer {

    private final SignatureProvider signatureProvider;
    private final boolean timestamp;
    private final boolean detached;
    private final Provider provider;
    private final SignUsage usage;
    private final String comment;

    Signer(SignatureProvider signatureProvider, boolean timestamp, boolean detached, Provider provider, SignUsage usage, String comment) {
        this.signatureProvider = signatureProvider;
        this.timestamp = timestamp;
        this.detached = detached;
        this.provider = provider;
        this.usage = usage;
        this.comment = comment;
    }

    public OutputStream open(OutputStream writeTo) throws OperatorCreationException, CertificateEncodingException, CMSException, IOException {
        return open(writeTo, null);
    }

    /**
     * @param content куда дополнительно копируются подписываемые данные (может быть null)
     */
    public OutputStream open(OutputStream writeTo, OutputStream content) throws OperatorCreationException, CertificateEncodingException, CMSException, IOException {
        X509Certificate certificate = signatureProvider.getCertificate();
        String algorithm = Cryptographer.signatureAlgorithm(certificate.getPublicKey());
        AlgorithmIdentifier algorithmId = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);

        ContentSigner contentSigner = new ContentSigner() {
            private final ByteArrayOutputStream toBeSigned = new ByteArrayOutputStream();

            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithmId;
            }

            @Override
            public OutputStream getOutputStream() {
                return toBeSigned;
            }

            @Override
            public byte[] getSignature() {
                return signatureProvider.sign(toBeSigned.toByteArray());
            }
        };

        ASN1EncodableVector attributes = new ASN1EncodableVector();
        if (comment != null) {
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_contentHint,
                    new DERSet(new ContentHints(CMSObjectIdentifiers.data, new DERUTF8String(comment)))));
        }
        DefaultSignedAttributeTableGenerator defaults = new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes));
        CMSAttributeTableGenerator signedAttributes = parameters -> {
            AttributeTable table = defaults.getAttributes(parameters);
            return timestamp ? table : table.remove(CMSAttributes.signingTime);
        };

        CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                .setSignedAttributeGenerator(signedAttributes)
                .build(contentSigner, certificate));
        generator.addCertificate(new JcaX509CertificateHolder(certificate));

        OutputStream signing = content == null ? generator.open(writeTo, !detached) : generator.open(writeTo, !detached, content);
        return new FilterOutputStream(signing) {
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
