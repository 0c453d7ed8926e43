package ru.branora.transport.backbone.manage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Фабрика создания контролирующего сокета
 */
public class TlsServerSocketProvider {
    private int port;
    private static boolean useTls = true;
    private static final Logger logger = LoggerFactory.getLogger(TlsServerSocketProvider.class);

    private ServerSocket createTlsServerSocket() throws KeyStoreException,
            IOException, SecurityException, NoSuchAlgorithmException,
            CertificateException, UnrecoverableKeyException,
            KeyManagementException {
        char[] passphrase = "changeit".toCharArray();

        KeyStore ks = KeyStore.getInstance("JKS");
        byte[] bytes = Base64.decodeBase64(keyStoreBase64.getBytes());
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ks.load(bais, passphrase);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, passphrase);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);

        SSLContext sslc = SSLContext.getInstance("TLS");
        sslc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        SSLServerSocketFactory sslServerSocketFactory = sslc.getServerSocketFactory();
        SSLServerSocket serverSocket = (SSLServerSocket) sslServerSocketFactory.createServerSocket(port);
        logger.debug("Получение служебных запросов: {}", port);
        serverSocket.setNeedClientAuth(true);
        return serverSocket;
    }

    // Base64-encoded JKS keystore holding the server key and trusted client certificates
    private static final String keyStoreBase64 = "KEYSTORE_BASE64_PLACEHOLDER";

    public final void setPort(int port) {
        this.port = port;
    }

    public final ServerSocket createServerSocket() throws IOException {
        ServerSocket serverSocket;
        if (useTls) {
            try {
                char[] passphrase = "changeit".toCharArray();

                KeyStore ks = KeyStore.getInstance("JKS");
                byte[] base64Bytes = keyStoreBase64.getBytes();
                byte[] bytes = Base64.decodeBase64(base64Bytes);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ks.load(bais, passphrase);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, passphrase);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                tmf.init(ks);

                SSLContext sslc = SSLContext.getInstance("TLS");
                sslc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

                SSLServerSocketFactory sslServerSocketFactory = sslc.getServerSocketFactory();
                SSLServerSocket sslServerSocket = (SSLServerSocket) sslServerSocketFactory.createServerSocket(port);
                logger.debug("Получение служебных запросов: {}", port);
                sslServerSocket.setNeedClientAuth(true);
                serverSocket = sslServerSocket;
            } catch (CertificateException | KeyStoreException | SecurityException | NoSuchAlgorithmException |
                    UnrecoverableKeyException | KeyManagementException x) {
                logger.error("Ошибка создания службеного коннектора", x);
                throw new IllegalStateException(x);
            }
        } else {
            serverSocket = new ServerSocket(port);
        }
        return serverSocket;
    }
}
