package ru.branora.transport.backbone.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.env.MockEnvironment;

import ru.branora.transport.validate.DocType;
import ru.branora.transport.validate.Documents;

class PropertiesLoaderTest {

    @TempDir
    Path home;

    @Test
    void shippedSettingsResolvedAndHighestJarWins() throws Exception {
        MockEnvironment environment = new MockEnvironment().withProperty("app.home", home.toString())
                .withProperty("regulator.url", "http://127.0.0.1:1234");
        Documents documents = new Documents();
        documents.applyProperties(PropertiesLoader.load(environment));

        assertTrue(Files.isRegularFile(home.resolve("lib/sp-1.0.0.jar")));
        assertTrue(documents.isSupported("waybill_v4"));
        assertTrue(documents.isSupported(DocType.a.getType()));
        assertFalse(documents.isSupported("NoSuchType"));
        assertEquals("http://127.0.0.1:1234/ws/upload", documents.getAddress("cheque"));
        assertEquals("http://127.0.0.1:1234/ws/upload", documents.getRequestAddress());
        assertTrue(documents.isRequestType("QueryClients_v2"));
        assertTrue(documents.isRequestReply("ReplyClient_v2"));
        assertTrue(documents.needsProof("WayBill_v4"));
        assertFalse(documents.isRestEnabled());

        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(home.resolve("lib/sp-1.1.jar")))) {
            out.putNextEntry(new JarEntry("sp.properties"));
            out.write(("documents.address.default=${regulator.url}/v2\ndocuments.address.type.Cheque=http://127.0.0.1:9/retail\n"
                    + "documents.doctypes.supported=WayBill_v4\ndocuments.doctypes.longlived=A,B\n").getBytes(StandardCharsets.UTF_8));
        }
        documents.applyProperties(PropertiesLoader.load(environment));

        assertEquals("http://127.0.0.1:1234/v2", documents.getAddress("WayBill_v4"));
        assertEquals("http://127.0.0.1:9/retail", documents.getAddress("CHEQUE"));
        assertFalse(documents.isSupported("Cheque"));
        assertArrayEquals(new String[]{"A", "B"}, documents.getLongLivedDocTypes());
    }
}
