package ru.branora.transport.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.branora.stub.token.MakeStandIn;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.pki.key.KeyMasterConfig;
import ru.branora.transport.util.CertAttributes;

/**
 * Ключи из генератора стенда токена: подпись файла, FSRAR_ID, неверный пароль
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
