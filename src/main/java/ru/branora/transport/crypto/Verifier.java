package ru.branora.transport.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.stereotype.Component;

/**
 * Проверка "чистой" подписи ГОСТ Р 34.10-2012
 */
@Component
public class Verifier {

    private final BouncyCastleProvider bcProvider;

    public Verifier(BouncyCastleProvider bcProvider) {
        this.bcProvider = bcProvider;
    }

    /**
     * @return true - подпись sign над data сделана ключом сертификата cert
     */
    public boolean verify(byte[] data, byte[] sign, X509Certificate cert) throws GeneralSecurityException, IOException {
        PublicKey publicKey = BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()));
        Signature signature = Signature.getInstance(Cryptographer.signatureAlgorithm(publicKey), bcProvider);
        signature.initVerify(publicKey);
        signature.update(data);
        try {
            return signature.verify(sign);
        } catch (SignatureException e) {
            return false;
        }
    }
}
