/*
 * Builds the socket that listens for service requests on a set port. It is either a TLS server
 * socket that requires client certificates or, when the class-wide TLS flag is off, a plain one. A
 * caller first sets the port with setPort and then calls createServerSocket. That method decodes
 * the Base64 keystore constant into a JKS store, derives key and trust managers from it, builds a
 * TLS context and opens the socket. Nothing is cached, so each call repeats the whole setup and
 * returns a new bound socket.
 */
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
    /**
     * Port to bind. It stays 0 until setPort is called, and a ServerSocket built on port 0 binds
     * to whatever free port the system picks, so setPort must come before createServerSocket.
     */
    private int port;
    /**
     * Static, so it selects the socket kind for every instance at once; createServerSocket reads
     * it on each call.
     */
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
    private static final String keyStoreBase64 = "/u3+7QAAAAIAAAACAAAAAgAGY2xpZW50AAABomD62rgABVguNTA5AAADHDCCAxgwggIAoAMCAQICCQC8S0ltcp1ceDANBgkqhkiG9w0BAQsFADA5MRkwFwYDVQQKExBUcmFuc3BvcnQgbW9kdWxlMRwwGgYDVQQDExN1dG0tc2VydmljZS11dGlsaXR5MCAXDTI2MTIxMDE3MjMwMVoYDzIxMjYxMTE2MTcyMzAxWjA5MRkwFwYDVQQKExBUcmFuc3BvcnQgbW9kdWxlMRwwGgYDVQQDExN1dG0tc2VydmljZS11dGlsaXR5MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvmB4aLX8eX18ZP7izVT0FlBufyPUy4vAg7bjpabB+VxbbYoPBxyZ7DODIVAqsU8qd+BHCOpLORbEOm8MckbN3yoBJdvseMSrI+bzAITHKD4EVLvoE5wggNzOlXGFnXxM3GheAX+0v2B0CQ+jljiuOxFdDkfHAtrkJbPpnUnQfLYT2khI1TcmfiNTWdphKooudz4ITsCHDaX7xW1VOD1wyv02p71D9NWUerPwP14X2dH0nWcnVaVdJ3j39LtwuPt44lsMSE06hS4McVVNwvTv2GOSM3lXXtx0j7otqAK+V4VrFo7AeZp4C9P/4dzB08BgTSjyr1+eLrmH4UTZR85GCwIDAQABoyEwHzAdBgNVHQ4EFgQUsIrWKM+WMpJ4HGf5kZf1UbBzvBMwDQYJKoZIhvcNAQELBQADggEBAAOXKQecgr77aj1lXtRneDku3If1GY95OEfL4bTUxRiVsuQBhkbx7F7IGWnibDNi5ekE283kjZyGMSbavuMAVqWVa/nkqQQZfdQPPq5RAF/2INP+X9avdT+3zyhH1kheOvJ98l0X32o2q7FXkdIkjm+Jj+AGTurqRDnwIyD8UwT9Mnmczg6NGoStPUg+EkkCoZXMs+hRjz+AUWur2R+Y+H3YPlJ+E1YY54/+w9MZE24ERUWnqiqXhfiQTPpv3l8nc7f9DwhctwsK6w9f/cKOpxDCvmENunWE10SYX/zR3uaMLsKwm+UEexzPZl6aNEnJSbDOTtjSozSlwBRZny1GF30AAAABAAZzZXJ2ZXIAAAGiYPrUHQAABP4wggT6MAwGCisGAQQBKgIRAQEEggTogmovCbhUJbjfx1Kv6upt9QTIWmfoci0wdYtRUalhmkfg6wVGczlcKPr1nniaiMaMZ3nGZJGZnCkE3G/TJtUHqELTj98tcDnW+FE6VdEfSYNdVYPnx8RW7qQPxMN8yjUxi8L0FxuUaZIHdOw294Js+8Wnu1y2hrZzPyeZW3JVqlgvPcECKTDHTaFSPBaLv5ERGj3L3NaLMVjzmg/CSTMoSjq8kJZAbpNmXX1tENetcdxLyXJ3lty0M/es5Y6TE6njuajiXfqK3ilKj7YYrAZQtnJ/9hkxkIHPTtuHZ97Nsrmf5BGif/1UTdqF7h+/McdQKJu+gpDLMtmwvyeHqVFt0V73Gl5ZB0Nom79SOgHphk6LMCEbs4lVfHTgkVcmIahcAgD40pTMyV6lPT56aCLF4WceKJzOAYTD2YisPVsVLOndJsiNcfWFdQ4745iIL5Day/uXiMd409wUqcLwfvk0W/tGNCEBaOpiI2t6fWzuh+ul29icCz/yXIsInBWUgioO2o4LY2uswTM6mJ0o6ERyvl5IP/THEyHbd5qykh9T7OOyNtFQxNOzgNntujbXlZ2rhTD0LB7rLMqqV5XGfUrjIRAxZa2cBX0vwEJI++dP2+GfkF1EdgQQdXJOPp6PpNL0yFzQVx/dbllhhMhb114O0vsypTtRlEvKmALiG09NSTA/jpNZIk0KHRSmkhheQs3w+FpBSXgyFmVhOkQ4CQlgq0SPAq5JPxDEhfo1tTWNWPHeme+UjVqMRcw+6IiBrt7S5iXV6nmK6Gx91PMpDMEF3JTSLPSu/K1BZuJNMsAijmSEBmKCBgdfbR2TFhU+NJwLpgsdHRwO0INOHOF1oXjZ7R2yy4IMnFQTaSuUHPsLnIdwolt8tujBzW341EtBX5DxqFl94IF1d4xJIp0dUq3ILb2saV5vPkfjy/bVq3GmMipm0hGg87xPAGZedQC0Q3wwzcuV7Z483JfZgrGxVBSE3387wscqJwzVBheOBjrisrh7EXJWzmMolHKBAicYtyhIZiGFmDJtewCRz3JNjePzBmOWp6nrIx7tdvfMXglkX58HJFQ7pOjstwj7pxge6PzKxVSp1NXt9fqeJhN4qazTV/de6igG2Cgdy0BQjNPm3wT5paUrDiWwa2TmQD2AmISdeFqwW9xoG+1DoMRwIOnkWsxip2wPNRhtqxiudN8PX9vbQKasKAh+CfFOc7fBWCNQM7KXFvgirYWPOUoUmw/TbwM7rQu07+vmY57ORv4rzEQx/yaK62jd8fz2m0+rQT0K5T203OS3W91Ck5Ty8kxo6kgzWt1CodXhFTvUU9QqdZN8xMTMLqjKhlMVDRHXjg80iD3f6c1mlCdgtfyEF9EIrmRlr5gbrwPs12rKn/2ASDIK6Xlb3OJyBI0RehWxXzB2wOENfIRYI/vUdrIiQdeY9AV0jHlkyCb217TM1B2C4ANCMOZkK74vRnmzecGpkK3ek5c/KKDcisfD66WW4bmDP18KjZ6Hl8Euq4ul0Ar+JU2/OKcsQYkSsSD6p27NtZZ56h0OtpjNl3mHu8Y0vqDv6KuXEWq9WXYC82s0c0UxtqGimSp3y3SeYQ3gznbRTUWSHFI4aeDvxVEQDXiFIiCPVbrPMLNOJHJSVfK7tIeXj+ZrFt8cT93evWSbBipEHCDdQZYN53F75JQAAAABAAVYLjUwOQAAAwowggMGMIIB7qADAgECAgkAkGgfTMWckd4wDQYJKoZIhvcNAQELBQAwMDEZMBcGA1UEChMQVHJhbnNwb3J0IG1vZHVsZTETMBEGA1UEAxMKdXRtLW1hbmFnZTAgFw0yNjEyMTAxNzIzMDBaGA8yMTI2MTExNjE3MjMwMFowMDEZMBcGA1UEChMQVHJhbnNwb3J0IG1vZHVsZTETMBEGA1UEAxMKdXRtLW1hbmFnZTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKyOj7w6XEJljnq2J0IMxRl824Rk6mIYqAzTbo4/72Euwd1RxYJWJ5T+e1EjpVhiniFfu0sa2rRj6ywkARzx38CLkmw/OZL5LXqQEpgXZZ/hLmGv/lQxrc68L4xvHCQ9/y99LucZCzLT4RS/B4iw8ioQaEm7af3pJVhqyvnn3UhyvSAiRwCeQuK2an9eAEs6K4UFIjh8cvL9csK9ayKXXawMLJ2COiA5jllJeCt32GnLxMH5V0ryeLU1oiJPmpZ3TRh9L5YjIJEPiIgEKTVNgKRXpoJNX33+0bjSwJhReDfeq9uRgv57+aBn2GMSDzvKTyrw986FNSZ2Sp38qK4oeLcCAwEAAaMhMB8wHQYDVR0OBBYEFHKrV1zFvo4bAFHFKel3Y2wrnm+oMA0GCSqGSIb3DQEBCwUAA4IBAQAFKMnjMNkzchDzBNOl3al6CNgIteOJevfMbN/z4/dTPkaXC0x9oyLoQeDRM4CBLZ6DkFg6uH03g5Lv5Pi6PbW3Y9iy3w4VDFQPvH0tVYXlgHANT+fZDwDIBysMlNZjW1iPfQLkDp0JKP7ATCvu8DCv/cULozbLqaYqXjqJI37oYuidJAtZgRL53Io7rgyHZlxUfeiZWikLw3lq2jR8L9xUqQYBdDbwSv8/l28IWT4NjjfqiJf2RPKG+mKsSzSlYCk3RakbykHLewEaBax3KuX1kEDweG25n4r5k6RnBvRf0govWKs84gHbLY58dFb0f9fj1y+2ffr/lDfcPp9T9/SQjYGcmE6M1ryBg2uwdOXzri5zJ+k=";

    /**
     * Affects only sockets created after this call; a socket already bound keeps its port.
     */
    public final void setPort(int port) {
        this.port = port;
    }

    /**
     * Each call returns a newly bound socket that the caller owns and must close. IOException from
     * reading the keystore or binding the port passes through unchanged. The checked security
     * exceptions are logged and rethrown inside IllegalStateException, so callers see only
     * IOException or an unchecked failure.
     */
    public final ServerSocket createServerSocket() throws IOException {
        ServerSocket serverSocket;
        if (useTls) {
            try {
                // The same passphrase both checks the keystore's integrity on load and recovers
                // its private key in kmf.init, so the store and its key entry must share it.
                char[] passphrase = "changeit".toCharArray();

                KeyStore ks = KeyStore.getInstance("JKS");
                byte[] base64Bytes = keyStoreBase64.getBytes();
                // Turns the Base64 text back into raw JKS bytes. The stream over them holds only
                // memory and is read by load, so it needs no closing.
                byte[] bytes = Base64.decodeBase64(base64Bytes);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ks.load(bais, passphrase);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, passphrase);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                // Trust is built from the same store as the keys, so a client certificate is
                // accepted only if it chains to a certificate entry held in this one keystore.
                tmf.init(ks);

                SSLContext sslc = SSLContext.getInstance("TLS");
                // A null random source makes the context use the platform's default SecureRandom.
                sslc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

                SSLServerSocketFactory sslServerSocketFactory = sslc.getServerSocketFactory();
                // Binding happens here. If the port is taken, this throws IOException, which the
                // catch below does not cover, so it reaches the caller.
                SSLServerSocket sslServerSocket = (SSLServerSocket) sslServerSocketFactory.createServerSocket(port);
                logger.debug("Получение служебных запросов: {}", port);
                // Set before any accept, so every connection from this socket must present a
                // certificate the trust managers accept. Without one, the handshake fails on that
                // connection rather than in this method.
                sslServerSocket.setNeedClientAuth(true);
                serverSocket = sslServerSocket;
            } catch (CertificateException | KeyStoreException | SecurityException | NoSuchAlgorithmException |
                    UnrecoverableKeyException | KeyManagementException x) {
                // SecurityException is unchecked but is caught with the rest, so a refusal from a
                // security manager is also logged and converted to IllegalStateException.
                logger.error("Ошибка создания службеного коннектора", x);
                throw new IllegalStateException(x);
            }
        } else {
            // Plain branch: no keystore is loaded, traffic is not encrypted and clients are not
            // asked for certificates.
            serverSocket = new ServerSocket(port);
        }
        return serverSocket;
    }
}
