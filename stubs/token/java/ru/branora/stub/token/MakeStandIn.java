// Stand-in for the hardware token (RSA and GOST keys) and the regulator's PKI: the real token and CAs cannot be had in
// tests or local runs, so this writes key-store files (used with crypto.mode=file), recipient certificates and a CRL.
package ru.branora.stub.token;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the hardware token (RSA + GOST R 34.10-2012 keys) and for the regulator's PKI:
 * writes into a folder
 * rsa.p12 (RSA key, CN = FSRAR_ID, issued by the stand-in CA "stub-pki"; CRL distribution point = the crl file),
 * gost.p12 (GOST 2012-256 key, subject with the organisation fields, issued by "stub-gost-ca"),
 * ca.crt / ca.p12 (the stand-in RSA CA, its key signs the CRL), gost-ca.crt,
 * declarator-certs.zip (declaration recipients' GOST certificates, named as DeclaratorCertService expects),
 * declarator-keys.p12 (their private keys, aliases "executive" and "fsrar", for tests that decrypt),
 * crl (DER CRL of the stand-in CA; {@link #revoke} adds a serial).
 * Store and key password of every .p12: "changeit". Nothing here is a production key or name.
 */
public final class MakeStandIn {

    public static final String FSRAR_ID = "030000123456";
    public static final String INN = "7701234567";
    public static final String PERSON_INN = "770123456789";
    public static final String KPP = "770101001";
    public static final String PASSWORD = "changeit";

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final long DAY = 24L * 3600 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private MakeStandIn() {
    }

    public static void main(String[] args) throws Exception {
        generate(Paths.get(args[0]));
    }

    public static void generate(Path dir) throws Exception {
        if (Security.getProvider(BC.getName()) == null) {
            Security.addProvider(BC);
        }
        Files.createDirectories(dir);
        Path crl = dir.resolve("crl").toAbsolutePath();

        KeyPair caKey = rsa();
        X500Name caName = new X500Name("CN=stub-pki, O=Stand-in CA, C=RU");
        X509Certificate ca = issue(caName, caKey.getPublic(), caName, caKey.getPrivate(), true, null);
        store(dir.resolve("ca.p12"), "ca", caKey.getPrivate(), ca);
        Files.write(dir.resolve("ca.crt"), ca.getEncoded());

        KeyPair rsaKey = rsa();
        X500Name rsaName = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "RU").addRDN(BCStyle.ST, "77 г. Москва")
                .addRDN(BCStyle.L, "Москва").addRDN(BCStyle.O, "ООО \"Ромашка\"").addRDN(BCStyle.CN, FSRAR_ID).build();
        store(dir.resolve("rsa.p12"), FSRAR_ID, rsaKey.getPrivate(),
                issue(rsaName, rsaKey.getPublic(), caName, caKey.getPrivate(), false, crl.toUri().toString()), ca);

        KeyPair gostCaKey = gost();
        X500Name gostCaName = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "stub-gost-ca").addRDN(BCStyle.O, "Stand-in CA").build();
        X509Certificate gostCa = issue(gostCaName, gostCaKey.getPublic(), gostCaName, gostCaKey.getPrivate(), true, null);
        Files.write(dir.resolve("gost-ca.crt"), gostCa.getEncoded());

        KeyPair gostKey = gost();
        X500Name gostName = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, "ООО \"Ромашка\"").addRDN(BCStyle.O, "ООО \"Ромашка\"")
                .addRDN(BCStyle.SURNAME, "Иванов").addRDN(BCStyle.GIVENNAME, "Иван Иванович").addRDN(BCStyle.T, "Генеральный директор")
                .addRDN(BCStyle.STREET, "ул. Тверская, д. 1").addRDN(BCStyle.L, "Москва").addRDN(BCStyle.ST, "77 г. Москва")
                .addRDN(BCStyle.C, "RU").addRDN(BCStyle.E, "info@romashka.example")
                .addRDN(new ASN1ObjectIdentifier("1.2.643.3.131.1.1"), PERSON_INN).addRDN(new ASN1ObjectIdentifier("1.2.643.100.4"), INN)
                .addRDN(new ASN1ObjectIdentifier("1.2.643.100.1"), "1027700000001").addRDN(new ASN1ObjectIdentifier("1.2.643.100.3"), "12345678901")
                .addRDN(BCStyle.UnstructuredName, "INN=" + INN + "/KPP=" + KPP + "/OGRN=1027700000001").build();
        store(dir.resolve("gost.p12"), "gost", gostKey.getPrivate(),
                issue(gostName, gostKey.getPublic(), gostCaName, gostCaKey.getPrivate(), false, null), gostCa);

        KeyPair executiveKey = gost();
        X509Certificate executive = issue(new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "Орган исполнительной власти субъекта РФ").build(),
                executiveKey.getPublic(), gostCaName, gostCaKey.getPrivate(), false, null);
        KeyPair fsrarKey = gost();
        X509Certificate fsrar = issue(new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "Федеральная служба по регулированию алкогольного рынка").build(),
                fsrarKey.getPublic(), gostCaName, gostCaKey.getPrivate(), false, null);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("declarator-certs.zip")))) {
            entry(zip, "Корневой Минкомсвязь ГОСТ stub.cer", gostCa);
            entry(zip, "Орган исполнительной власти субъекта РФ stub.cer", executive);
            entry(zip, "Промежуточный Росалкогольрегулирование ГОСТ stub.cer", gostCa);
            entry(zip, "Федеральная служба по регулированию алкогольного рынка stub.cer", fsrar);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12", BC);
        keys.load(null, null);
        keys.setKeyEntry("executive", executiveKey.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{executive});
        keys.setKeyEntry("fsrar", fsrarKey.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{fsrar});
        try (OutputStream out = Files.newOutputStream(dir.resolve("declarator-keys.p12"))) {
            keys.store(out, PASSWORD.toCharArray());
        }

        revoke(dir, null);
    }

    /**
     * Rewrites dir/crl: the entries it had plus serial (none when null)
     */
    public static void revoke(Path dir, BigInteger serial) throws Exception {
        KeyStore caStore = KeyStore.getInstance("PKCS12", BC);
        try (InputStream in = Files.newInputStream(dir.resolve("ca.p12"))) {
            caStore.load(in, PASSWORD.toCharArray());
        }
        X509Certificate ca = (X509Certificate) caStore.getCertificate("ca");
        Date now = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), now);
        builder.setNextUpdate(new Date(now.getTime() + 30 * DAY));
        Path crl = dir.resolve("crl");
        if (Files.exists(crl)) {
            builder.addCRL(new X509CRLHolder(Files.readAllBytes(crl)));
        }
        if (serial != null) {
            builder.addCRLEntry(serial, now, CRLReason.keyCompromise);
        }
        PrivateKey caKey = (PrivateKey) caStore.getKey("ca", PASSWORD.toCharArray());
        Files.write(crl, builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(caKey)).getEncoded());
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static KeyPair gost() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
        generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"), RANDOM);
        return generator.generateKeyPair();
    }

    private static X509Certificate issue(X500Name subject, PublicKey publicKey, X500Name issuer, PrivateKey issuerKey,
                                         boolean ca, String crlUri) throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM),
                new Date(now.getTime() - DAY), new Date(now.getTime() + 365 * DAY), subject, publicKey);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (crlUri != null) {
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(
                    new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUri))), null, null)}));
        }
        String algorithm = "RSA".equals(issuerKey.getAlgorithm()) ? "SHA256withRSA" : "GOST3411-2012-256WITHECGOST3410-2012-256";
        X509Certificate certificate = new JcaX509CertificateConverter().setProvider(BC)
                .getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(issuerKey)));
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
    }

    private static void store(Path file, String alias, PrivateKey key, X509Certificate... chain) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12", BC);
        keyStore.load(null, null);
        keyStore.setKeyEntry(alias, key, PASSWORD.toCharArray(), chain);
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
    }

    private static void entry(ZipOutputStream zip, String name, X509Certificate certificate) throws IOException, java.security.cert.CertificateEncodingException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(certificate.getEncoded());
        zip.closeEntry();
    }
}
