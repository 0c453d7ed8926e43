package ru.branora.transport.backbone.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import ru.branora.transport.ContextTest;
import ru.branora.transport.backbone.info.BuildInfo;

/** Порт управления по TLS с сертификатом заменителя сервисной утилиты (stubs/manage) и домашняя страница. */
class ManageContextTest extends ContextTest {

    private static Object pem(String name) throws IOException {
        try (PEMParser parser = new PEMParser(new FileReader("stubs/manage/" + name))) {
            return parser.readObject();
        }
    }

    private static String send(String command, boolean withClientCertificate) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        trust.setCertificateEntry("server", converter.getCertificate((X509CertificateHolder) pem("server.crt")));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        if (withClientCertificate) {
            X509Certificate certificate = converter.getCertificate((X509CertificateHolder) pem("client.crt"));
            keys.setKeyEntry("client", new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) pem("client.key")),
                    "changeit".toCharArray(), new X509Certificate[]{certificate});
        }
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        for (int i = 0; ; i++) {
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", managePort)) {
                socket.setSoTimeout(10000);
                new PrintStream(socket.getOutputStream(), true, "UTF-8").println(command);
                return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            } catch (java.net.ConnectException e) {
                if (i == 50) throw e;
                Thread.sleep(100); // сервер управления запускается в своём потоке
            }
        }
    }

    @Test
    void commandsAnswerOnlyWithTheClientCertificate() throws Exception {
        assertEquals(BuildInfo.getVersion(), send("version", true));
        assertEquals(String.valueOf(ProcessHandle.current().pid()), send("pid", true));
        assertEquals("false", send("isdownloaded", true));
        assertEquals("false", send("update", true));
        assertEquals(BuildInfo.getVersion(), send("probe.version", true));
        assertEquals("", send("probe.no-such-value", true));
        assertThrows(IOException.class, () -> send("version", false));
    }

    @Test
    void nonLoopbackConnectionIsClosed() throws Exception {
        InetAddress own = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(n -> Collections.list(n.getInetAddresses()).stream())
                .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
        Assumptions.assumeTrue(own != null, "нет адреса, кроме loopback");
        send("version", true); // сервер управления запущен
        try (Socket socket = new Socket(own, managePort)) {
            socket.setSoTimeout(10000);
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void homePageShowsTheState() throws Exception {
        mockMvc.perform(get("/home"))
                .andExpect(status().isOk())
                .andExpect(content().string(Matchers.containsString(BuildInfo.getVersion())))
                .andExpect(content().string(Matchers.containsString("Действителен с")))
                .andExpect(content().string(Matchers.containsString("xhr/db/")));
    }
}
