// Stand-in for the regulator's RSA certificate service (rsa.microservice.url = <stand-in>/rsa): places of business from
// <data dir>/rsa-places.txt (lines "INN;id;fsrarid;fullName;KPP;factAddress"), certificates issued by the stand-in CA
// (<data dir>/ca.p12, alias "ca", password "changeit"; CRL distribution point <data dir>/crl) for a registered place, revocation by SHA-1 fingerprint listed in
// <data dir>/rsa-revoked.txt (one per line).
package ru.branora.stub.regulator;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class RsaHandlers {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final long DAY = 24L * 3600 * 1000;

    private final Path data;

    private RsaHandlers(Path data) {
        this.data = data;
    }

    static void register(RegulatorServer server) {
        RsaHandlers handlers = new RsaHandlers(server.data());
        server.http().createContext("/rsa", handlers::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ObjectNode reply = JSON.createObjectNode();
        int status = 200;
        try {
            if (path.equals("/rsa/places")) {
                String query = exchange.getRequestURI().getQuery();
                String inn = query != null && query.startsWith("inn=") ? query.substring(4) : "";
                ArrayNode places = reply.put("success", true).putArray("places");
                for (String[] place : places()) {
                    if (place[0].equals(inn)) {
                        places.add(place(place));
                    }
                }
            } else if (path.equals("/rsa/certificate") && exchange.getRequestMethod().equals("POST")) {
                issue(JSON.readTree(exchange.getRequestBody()), reply);
            } else if (path.startsWith("/rsa/revoked/")) {
                String fingerprint = normal(path.substring("/rsa/revoked/".length()));
                Path revoked = data.resolve("rsa-revoked.txt");
                reply.put("revoked", Files.exists(revoked)
                        && Files.readAllLines(revoked).stream().anyMatch(line -> normal(line).equals(fingerprint)));
            } else {
                status = 404;
                reply.put("success", false).put("error", "not found");
            }
        } catch (Exception e) {
            status = 500;
            reply.removeAll();
            reply.put("success", false).put("error", String.valueOf(e.getMessage()));
        }
        ExchangeHandlers.send(exchange, status, "application/json", JSON.writeValueAsBytes(reply));
    }

    private List<String[]> places() throws IOException {
        Path registry = data.resolve("rsa-places.txt");
        return Files.exists(registry) ? Files.readAllLines(registry, StandardCharsets.UTF_8).stream()
                .filter(line -> !line.isBlank()).map(line -> line.split(";", -1)).collect(Collectors.toList())
                : List.of();
    }

    private static ObjectNode place(String[] p) {
        ObjectNode place = JSON.createObjectNode();
        place.put("id", Integer.parseInt(p[1])).put("fsrarid", p[2]).put("fullName", p[3]).put("INN", p[0]).put("KPP", p[4])
                .put("factAddress", p[5]);
        return place;
    }

    /** Issues the certificate for a registered place: CSR signature checked, CN must be the place's FSRAR id */
    private void issue(JsonNode request, ObjectNode reply) throws Exception {
        String fsrarId = request.path("fsrarid").asText();
        boolean registered = places().stream().anyMatch(p -> p[1].equals(request.path("id").asText()) && p[2].equals(fsrarId)
                && p[0].equals(request.path("INN").asText()));
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(request.path("csr").asText()));
        if (!registered) {
            reply.put("success", false).put("error", "Место деятельности " + request.path("id").asText() + " / " + fsrarId + " не найдено");
            return;
        }
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))
                || !csr.getSubject().equals(new X500Name("CN=" + fsrarId))) {
            reply.put("success", false).put("error", "Неверный запрос на сертификат");
            return;
        }
        KeyStore ca = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("ca.p12"))) {
            ca.load(in, "changeit".toCharArray());
        }
        X509Certificate caCert = (X509Certificate) ca.getCertificate("ca");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new JcaX509CertificateHolder(caCert).getSubject(),
                BigInteger.valueOf(now), new Date(now - DAY), new Date(now + 365 * DAY), csr.getSubject(), csr.getSubjectPublicKeyInfo());
        builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{new DistributionPoint( // the CA's CRL
                new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
                        data.resolve("crl").toAbsolutePath().toUri().toString()))), null, null)}));
        byte[] certificate = builder.build(new JcaContentSignerBuilder("SHA256withRSA")
                .build((PrivateKey) ca.getKey("ca", "changeit".toCharArray()))).getEncoded();
        reply.put("success", true).put("certificate", Base64.getEncoder().encodeToString(certificate));
    }

    private static String normal(String fingerprint) {
        return fingerprint.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
    }
}
