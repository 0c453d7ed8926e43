// Stand-in for the regulator's declarator server (declarator.url = /declarator) and for the download of the declarator's
// encryption certificates (fsrar.declaration.certs.url = /declarator-certs.zip): the real ones cannot be reached from
// tests or local runs.
// Data: <dataDir>/declarator-certs.zip (made by the token stand-in generator) is served as is; <dataDir>/declarator-keys.p12
// (the recipients' keys, same generator, password "changeit") decrypts what was received. Received files are stored in
// <dataDir>/declarator/<name>, and every upload is recorded in <dataDir>/declarator/<id>.log ("method offset length size").
package ru.branora.stub.regulator;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

class DeclaratorHandlers {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    static void register(RegulatorServer server) {
        Path dir = server.data().resolve("declarator");
        server.http().createContext("/declarator/", ex -> handle(ex, () -> declarator(ex, server.data(), dir)));
        server.http().createContext("/declarator-certs.zip", ex -> handle(ex, () -> {
            Path zip = server.data().resolve("declarator-certs.zip");
            if (Files.isRegularFile(zip)) {
                send(ex, 200, "application/x-zip-compressed", Files.readAllBytes(zip));
            } else {
                send(ex, 404, "text/plain", "no declarator-certs.zip".getBytes(StandardCharsets.UTF_8));
            }
        }));
    }

    private interface Handler {
        void run() throws Exception;
    }

    private static void handle(HttpExchange ex, Handler handler) throws IOException {
        try {
            handler.run();
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** /declarator/file/{name} GET|POST|PATCH, /declarator/operation/{id}, /declarator/ticket/{id} */
    private static synchronized void declarator(HttpExchange ex, Path data, Path dir) throws Exception {
        String[] p = ex.getRequestURI().getPath().substring("/declarator/".length()).split("/");
        String method = ex.getRequestMethod();
        if (p.length != 2 || p[1].isEmpty() || p[1].startsWith(".")) {
            send(ex, 404, "text/plain", ("unknown: " + method + " " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Files.createDirectories(dir);
        if (p[0].equals("file")) {
            Path file = dir.resolve(p[1]);
            if (method.equals("POST") || method.equals("PATCH")) {
                long offset = method.equals("PATCH") && Files.exists(file) ? Files.size(file) : 0;
                byte[] body = ex.getRequestBody().readAllBytes();
                Files.write(file, body, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        method.equals("PATCH") ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
                String length = String.valueOf(ex.getRequestHeaders().getFirst("File-Length"));
                Files.writeString(dir.resolve(id(p[1]) + ".log"), method + " " + offset + " " + body.length + " " + length + "\n",
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else if (!method.equals("GET")) {
                send(ex, 405, "text/plain", null);
                return;
            }
            json(ex, "{\"size\":" + (Files.exists(file) ? Files.size(file) : -1) + "}");
        } else if (p[0].equals("operation") && method.equals("GET")) {
            List<String> ops = new ArrayList<>();
            Path log = dir.resolve(p[1] + ".log");
            for (String line : Files.exists(log) ? Files.readAllLines(log) : Collections.<String>emptyList()) {
                String[] fields = line.split(" ");
                ops.add("{\"operation\":\"" + fields[0] + "\",\"offset\":" + fields[1] + ",\"length\":" + fields[2] + ",\"fileLength\":\"" + fields[3] + "\"}");
            }
            json(ex, "{\"id\":\"" + p[1] + "\",\"operations\":[" + String.join(",", ops) + "]}");
        } else if (p[0].equals("ticket") && method.equals("GET")) {
            json(ex, ticket(data, dir, p[1]));
        } else {
            send(ex, 404, "text/plain", ("unknown: " + method + " " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Decrypts the received declaration with a recipient key, checks its signature and reports the result. */
    private static String ticket(Path data, Path dir, String id) throws Exception {
        Path file = null;
        try (var files = Files.list(dir)) {
            file = files.filter(f -> id(f.getFileName().toString()).equals(id) && !f.toString().endsWith(".log")).findFirst().orElse(null);
        }
        if (file == null) {
            return "{\"id\":\"" + id + "\",\"result\":\"NotFound\"}";
        }
        String result;
        String comment;
        try {
            byte[] zip = decrypt(Files.readAllBytes(file), data.resolve("declarator-keys.p12"));
            byte[] signed = null;
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                    if (e.getName().equals(id + ".xml.sig")) {
                        signed = zis.readAllBytes();
                    }
                }
            }
            if (signed == null) {
                throw new IllegalStateException("no entry " + id + ".xml.sig");
            }
            CMSSignedData sd = new CMSSignedData(signed);
            SignerInformation signer = sd.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder cert = (X509CertificateHolder) sd.getCertificates().getMatches(signer.getSID()).iterator().next();
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert))) {
                throw new IllegalStateException("signature does not verify");
            }
            result = "Accepted";
            comment = "signed by " + cert.getSubject() + ", " + ((byte[]) sd.getSignedContent().getContent()).length + " bytes";
        } catch (Exception e) {
            result = "Rejected";
            comment = String.valueOf(e.getMessage());
        }
        return "{\"id\":\"" + id + "\",\"fileName\":\"" + file.getFileName() + "\",\"size\":" + Files.size(file)
                + ",\"result\":\"" + result + "\",\"comment\":\"" + comment.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private static byte[] decrypt(byte[] enveloped, Path keys) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", BC);
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, "changeit".toCharArray());
        }
        CMSEnvelopedData env = new CMSEnvelopedData(enveloped);
        for (String alias : Collections.list(ks.aliases())) {
            Key key = ks.getKey(alias, "changeit".toCharArray());
            if (!(key instanceof PrivateKey)) {
                continue;
            }
            RecipientInformation ri = env.getRecipientInfos().get(new JceKeyTransRecipientId((X509Certificate) ks.getCertificate(alias)));
            if (ri != null) {
                return ri.getContent(new JceKeyTransEnvelopedRecipient((PrivateKey) key).setProvider(BC));
            }
        }
        throw new IllegalStateException("no recipient key for this declaration");
    }

    /** Declaration id = file name up to the first dot. */
    private static String id(String name) {
        int dot = name.indexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
