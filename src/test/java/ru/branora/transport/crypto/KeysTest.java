package ru.branora.transport.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.zip.ZipInputStream;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.branora.stub.token.MakeStandIn;
import ru.branora.transport.crypto.cms.encrypt.EnvelopeBuilder;
import ru.branora.transport.crypto.cms.sign.SignatureProvider;
import ru.branora.transport.crypto.cms.sign.SignerBuilder;
import ru.branora.transport.pki.crl.CrlChecker;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.pki.key.KeyMasterConfig;
import ru.branora.transport.pki.source.CertificateSource;
import ru.branora.transport.pki.source.SubjectCertSource;
import ru.branora.transport.util.CertAttributes;

/**
 * Ключи из генератора стенда токена: подпись, конверт, CRL, FSRAR_ID
 */
class KeysTest {

    @TempDir
    static Path dir;

    static BouncyCastleProvider bc;
    static KeyMaster keyMaster;
    static Cryptographer cryptographer;
    static CryptographerWrapper wrapper;

    @BeforeAll
    static void keys() throws Exception {
        MakeStandIn.generate(dir);
        bc = (BouncyCastleProvider) Security.getProvider("BC");
        keyMaster = keyMaster(MakeStandIn.FSRAR_ID, MakeStandIn.PASSWORD);
        cryptographer = new Cryptographer(CryptographerConfig.builder().libraryPath(dir.resolve("gost.p12").toString())
                .keyStorePassword(MakeStandIn.PASSWORD).keyPassword(MakeStandIn.PASSWORD).build(), bc);
        cryptographer.reload();
        wrapper = new CryptographerWrapper(cryptographer, keyMaster, bc);
    }

    static KeyMaster keyMaster(String participantId, String password) {
        KeyMaster km = new KeyMaster(KeyMasterConfig.builder().libraryPath(dir.resolve("rsa.p12").toString())
                .keyStorePassword(password).keyPassword(password).participantId(participantId).build());
        km.reload();
        return km;
    }

    @Test
    void signatureVerifiesAndFailsWhenAltered() throws Exception {
        byte[] data = "<Documents>чек</Documents>".getBytes(StandardCharsets.UTF_8);
        SignResult result = wrapper.sign(data, false);
        Verifier verifier = new Verifier(bc);

        assertEquals(64, result.getPlainSignature().length);
        assertTrue(verifier.verify(data, result.getPlainSignature(), wrapper.getCertificate()));
        data[0] ^= 1;
        assertFalse(verifier.verify(data, result.getPlainSignature(), wrapper.getCertificate()));

        CMSSignedData envelope = new CMSSignedData(result.getEasySignature());
        SignerInformation signer = envelope.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificate = (X509CertificateHolder) envelope.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(certificate)));
        assertEquals("1.2.643.7.1.1.2.2", signer.getDigestAlgOID());
    }

    @Test
    void signFileWritesEnvelopeNextToInputAndKeepsIt() throws Exception {
        File input = dir.resolve("doc.xml").toFile();
        byte[] data = "<Documents/>".getBytes(StandardCharsets.UTF_8);
        Files.write(input.toPath(), data);

        SignResult result = wrapper.sign(input, false);

        assertEquals(input.getParentFile(), result.getFile().getParentFile());
        assertArrayEquals(data, Files.readAllBytes(input.toPath()));
        assertArrayEquals(data, (byte[]) new CMSSignedData(Files.readAllBytes(result.getFile().toPath())).getSignedContent().getContent());
        assertTrue(new Verifier(bc).verify(data, result.getPlainSignature(), wrapper.getCertificate()));
    }

    @Test
    void declarationIsSignedAndDecryptsForEachRecipient() throws Exception {
        CertificateSource source = new SubjectCertSource(bc, Collections.singletonMap("CN", "Минкомсвязь России"),
                Collections.singletonMap("OU", "Ведомственный удостоверяющий центр Росалкогольрегулирования"),
                Collections.singletonMap("CN", "Орган исполнительной власти субъекта РФ"),
                Collections.singletonMap("CN", "Федеральная служба по регулированию алкогольного рынка"));
        source.load(new ZipInputStream(Files.newInputStream(dir.resolve("declarator-certs.zip")), StandardCharsets.UTF_8));
        byte[] declaration = "<Файл/>".getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        OutputStream encrypting = EnvelopeBuilder.create().withAlgorithm("1.2.643.2.2.21").withProvider(bc)
                .withCertificate(source.getExecutiveCertificate(), source.getFsrarCertificate()).build().open(file);
        try (OutputStream signing = SignerBuilder.create().withSignatureProvider(new SignatureProvider() {
            public X509Certificate getCertificate() {
                return wrapper.getCertificate();
            }

            public byte[] sign(byte[] toBeSigned) {
                return wrapper.sign(toBeSigned, false).getPlainSignature();
            }
        }).withTimestamp(true).withDetached(false).withProvider(bc).withComment("Декларация за 1 квартал 2026 года").build().open(encrypting)) {
            signing.write(declaration);
        }

        KeyStore keys = KeyStore.getInstance("PKCS12", bc);
        try (InputStream in = Files.newInputStream(dir.resolve("declarator-keys.p12"))) {
            keys.load(in, MakeStandIn.PASSWORD.toCharArray());
        }
        CMSEnvelopedData enveloped = new CMSEnvelopedData(file.toByteArray());
        assertEquals(2, enveloped.getRecipientInfos().size());
        for (String alias : new String[]{"executive", "fsrar"}) {
            RecipientInformation recipient = enveloped.getRecipientInfos()
                    .get(new JceKeyTransRecipientId((X509Certificate) keys.getCertificate(alias)));
            byte[] signed = recipient.getContent(new JceKeyTransEnvelopedRecipient(
                    (PrivateKey) keys.getKey(alias, MakeStandIn.PASSWORD.toCharArray())).setProvider(bc));
            CMSSignedData signedData = new CMSSignedData(signed);
            assertArrayEquals(declaration, (byte[]) signedData.getSignedContent().getContent());
            assertNotNull(signedData.getSignerInfos().getSigners().iterator().next().getSignedAttributes()
                    .get(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_contentHint));
        }
    }

    @Test
    void revokedCertificateIsDetected() throws Exception {
        X509Certificate rsa = keyMaster.getCertificate();
        CrlChecker.check(rsa);

        MakeStandIn.revoke(dir, rsa.getSerialNumber());

        IllegalStateException e = assertThrows(IllegalStateException.class, () -> CrlChecker.check(rsa));
        assertEquals("Используемый сертификат отозван", e.getMessage());
    }

    @Test
    void fsrarIdMismatchIsReported() {
        assertEquals(MakeStandIn.FSRAR_ID, keyMaster.getFsrarIdFromToken());
        assertTrue(keyMaster.checkKey(false) && keyMaster.hasMatchingFsrarId() && !keyMaster.isKeyUnusable());
        assertTrue(CertAttributes.isValid(keyMaster.getCertificate()));

        KeyMaster other = keyMaster("030000999999", MakeStandIn.PASSWORD);
        assertFalse(other.hasMatchingFsrarId());
        assertTrue(other.isKeyUnusable());
    }

    @Test
    void wrongPasswordIsRefused() {
        assertFalse(keyMaster("030000123456", "wrong").checkKey(true));
        Cryptographer gost = new Cryptographer(CryptographerConfig.builder().libraryPath(dir.resolve("gost.p12").toString())
                .keyStorePassword("wrong").keyPassword("wrong").build(), bc);
        assertThrows(IllegalStateException.class, gost::reload);
    }
}
