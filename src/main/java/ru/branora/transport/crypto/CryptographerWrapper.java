package ru.branora.transport.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.stereotype.Component;

import ru.branora.transport.crypto.cms.sign.SignatureProvider;
import ru.branora.transport.crypto.cms.sign.SignerBuilder;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.util.CertAttributes;

/**
 * Подпись ГОСТ: "чистая" подпись над данными и конверт CMS SignedData
 */
@Component
public class CryptographerWrapper {

    private final Cryptographer cryptographer;
    private final KeyMaster keyMaster;
    private final BouncyCastleProvider bcProvider;

    public CryptographerWrapper(Cryptographer cryptographer, KeyMaster keyMaster, BouncyCastleProvider bcProvider) {
        this.cryptographer = cryptographer;
        this.keyMaster = keyMaster;
        this.bcProvider = bcProvider;
    }

    /**
     * Подписать данные в памяти
     *
     * @param detached true - конверт без данных
     */
    public SignResult sign(byte[] data, boolean detached) {
        try {
            ByteArrayOutputStream envelope = new ByteArrayOutputStream();
            try (OutputStream out = open(envelope, detached)) {
                out.write(data);
            }
            return new SignResult(cryptographer.sign(new ByteArrayInputStream(data)), envelope.toByteArray(), null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("Ошибка подписи: " + e.getMessage(), e);
        }
    }

    /**
     * Подписать файл. Конверт пишется в новый файл в том же каталоге, исходный файл не меняется.
     */
    public SignResult sign(File file, boolean detached) {
        File envelope = null;
        try {
            envelope = File.createTempFile(file.getName() + ".", ".sig", file.getParentFile());
            try (InputStream in = Files.newInputStream(file.toPath()); OutputStream raw = Files.newOutputStream(envelope.toPath());
                 OutputStream out = open(raw, detached)) {
                IOUtils.copy(in, out);
            }
            byte[] plain;
            try (InputStream in = Files.newInputStream(file.toPath())) {
                plain = cryptographer.sign(in);
            }
            return new SignResult(plain, Files.readAllBytes(envelope.toPath()), envelope);
        } catch (Exception e) {
            if (envelope != null && !envelope.delete()) {
                envelope.deleteOnExit();
            }
            throw new IllegalStateException("Ошибка подписи файла " + file + ": " + e.getMessage(), e);
        }
    }

    private OutputStream open(OutputStream writeTo, boolean detached) throws Exception {
        return SignerBuilder.create()
                .withSignatureProvider(signatureProvider())
                .withTimestamp(true)
                .withDetached(detached)
                .withProvider(bcProvider)
                .build()
                .open(writeTo);
    }

    private SignatureProvider signatureProvider() {
        return new SignatureProvider() {
            @Override
            public X509Certificate getCertificate() {
                return cryptographer.getCertificate();
            }

            @Override
            public byte[] sign(byte[] toBeSigned) {
                try {
                    return cryptographer.sign(new ByteArrayInputStream(toBeSigned));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    /**
     * ГОСТ сертификат
     */
    public X509Certificate getCertificate() {
        return cryptographer.getCertificate();
    }

    public String getFsrarId() {
        return keyMaster.getFsrarId();
    }

    /**
     * ИНН владельца ГОСТ сертификата (ИНН, иначе ИНН ЮЛ)
     */
    public String getUserInn() {
        X509Certificate certificate = getCertificate();
        String inn = CertAttributes.getAttribute(certificate, "1.2.643.3.131.1.1");
        return inn != null ? inn : CertAttributes.getAttribute(certificate, "1.2.643.100.4");
    }
}
