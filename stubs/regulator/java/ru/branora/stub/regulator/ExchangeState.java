// Stand-in for the regulator's document exchange back end: keeps the uploaded documents, verifies their signatures and
// queues the regulator's replies (Ticket, cheque receipt <a>, ReplyClient_v2 for the licence-status query) for download,
// together with counterparties' documents the run puts into <data dir>/incoming/*.xml (never a licence reply).
package ru.branora.stub.regulator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExchangeState {

    static final String SENDER_ID = "fsrar";
    static final String LICENCE_REQUEST = "QueryClients_v2";
    private static final Provider BC = new BouncyCastleProvider();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** A reply queued for download */
    static class Reply {
        final String fileId = UUID.randomUUID().toString();
        final String replyId;
        final String docType;
        final byte[] content;

        Reply(String replyId, String docType, byte[] content) {
            this.replyId = replyId;
            this.docType = docType;
            this.content = content;
        }
    }

    /** Outcome of checking one uploaded document */
    static class Checked {
        byte[] content;
        String error;
    }

    final String url;
    final Path received;
    /** Documents from counterparties given by the run: incoming/*.xml, type = the element under Documents/Document */
    final Path incoming;
    /** Files in incoming/ that are left there: licence replies */
    private final Set<Path> skipped = new HashSet<>();
    final Set<String> retailTypes = new HashSet<>();
    /** SOAP outbox (GetFilesToDownload) and REST incoming list */
    final Map<String, Reply> outbox = new ConcurrentHashMap<>();
    final Map<String, Reply> restIncoming = new ConcurrentHashMap<>();

    ExchangeState(RegulatorServer server) throws IOException {
        this.url = server.url();
        this.received = Files.createDirectories(server.data().resolve("received"));
        this.incoming = server.data().resolve("incoming");
        retailTypes.add("cheque");
        retailTypes.add("chequev3");
        Path types = server.data().resolve("retail-types.txt");
        if (Files.exists(types)) {
            Files.readAllLines(types).forEach(t -> retailTypes.add(t.trim().toLowerCase()));
        }
    }

    /** Opens a CMS SignedData envelope, verifying the signer with the certificate it carries */
    static Checked openEnvelope(byte[] envelope) {
        Checked checked = new Checked();
        try {
            CMSSignedData signed = new CMSSignedData(envelope);
            Collection<SignerInformation> signers = signed.getSignerInfos().getSigners();
            if (signed.getSignedContent() == null || signers.isEmpty()) {
                throw new IllegalArgumentException("в конверте нет документа или подписи");
            }
            checked.content = (byte[]) signed.getSignedContent().getContent();
            for (SignerInformation signer : signers) {
                @SuppressWarnings("unchecked")
                Collection<X509CertificateHolder> certs = signed.getCertificates().getMatches(signer.getSID());
                if (certs.isEmpty()) {
                    throw new IllegalArgumentException("нет сертификата подписанта");
                }
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(certs.iterator().next()))) {
                    throw new IllegalArgumentException("подпись неверна");
                }
            }
        } catch (Exception e) {
            checked.error = "Ошибка проверки подписи: " + e.getMessage();
        }
        return checked;
    }

    /** Verifies a detached plain GOST R 34.10-2012 signature over the data */
    static String verifyPlain(byte[] data, byte[] signature, byte[] certificate) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(new ByteArrayInputStream(certificate));
            PublicKey key = cert.getPublicKey();
            int bits = key instanceof ECPublicKey ? ((ECPublicKey) key).getParams().getOrder().bitLength() : 256;
            String algorithm = bits > 256 ? "GOST3411-2012-512WITHECGOST3410-2012-512" : "GOST3411-2012-256WITHECGOST3410-2012-256";
            Signature verifier = Signature.getInstance(algorithm, BC);
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature) ? null : "Ошибка проверки подписи: подпись неверна";
        } catch (Exception e) {
            return "Ошибка проверки подписи: " + e.getMessage();
        }
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static String firstText(Document doc, String localName) {
        NodeList nodes = doc.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * Accepts an uploaded document (content already checked) and builds the regulator's reply to it
     */
    Reply accept(String uuid, String docType, Checked checked) throws IOException {
        Document doc = null;
        if (checked.error == null) {
            Files.write(received.resolve(uuid + ".xml"), checked.content);
            try {
                doc = parse(checked.content);
            } catch (Exception e) {
                checked.error = "Документ не является корректным XML: " + e.getMessage();
            }
        }
        if (retailTypes.contains(docType.toLowerCase())) {
            String body = checked.error == null
                    ? "<a><url>" + url + "/search?id=" + uuid + "</url><ver>2</ver></a>"
                    : "<a><error>" + escape(checked.error) + "</error></a>";
            return new Reply(uuid, "A", xml(body));
        }
        if (checked.error == null && LICENCE_REQUEST.equalsIgnoreCase(docType)) {
            return new Reply(uuid, "ReplyClient_v2", xml(licenceReply(firstText(doc, "Value"), uuid)));
        }
        String owner = doc == null ? null : firstText(doc, "FSRAR_ID");
        return new Reply(uuid, "Ticket", xml(ticket(owner, uuid, docType, checked.error)));
    }

    static String ticket(String owner, String uuid, String docType, String error) {
        String now = LocalDateTime.now().format(TIME);
        return "<ns:Documents Version=\"1.0\" xmlns:ns=\"http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01\""
                + " xmlns:tc=\"http://fsrar.ru/WEGAIS/Ticket\">"
                + "<ns:Owner><ns:FSRAR_ID>" + escape(owner == null ? "" : owner) + "</ns:FSRAR_ID></ns:Owner>"
                + "<ns:Document><ns:Ticket>"
                + "<tc:TicketDate>" + now + "</tc:TicketDate>"
                + "<tc:DocId>" + uuid + "</tc:DocId>"
                + "<tc:TransportId>" + uuid + "</tc:TransportId>"
                + "<tc:RegID>" + (error == null ? "TTN-" + Math.abs(uuid.hashCode()) : "") + "</tc:RegID>"
                + "<tc:DocType>" + escape(docType) + "</tc:DocType>"
                + "<tc:Result><tc:Conclusion>" + (error == null ? "Accepted" : "Rejected") + "</tc:Conclusion>"
                + "<tc:ConclusionDate>" + now + "</tc:ConclusionDate>"
                + "<tc:Comments>" + escape(error == null ? "Документ успешно принят" : error) + "</tc:Comments>"
                + "</tc:Result></ns:Ticket></ns:Document></ns:Documents>";
    }

    /**
     * Reply to the licence-status query (QueryClients_v2): the organisation is known but holds no licence
     * (shape agreed with LicenseSupervision: no License element under the Client)
     */
    static String licenceReply(String fsrarId, String requestUuid) {
        return "<ns:Documents Version=\"1.0\" xmlns:ns=\"http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01\">"
                + "<ns:Owner><ns:FSRAR_ID>" + escape(fsrarId == null ? "" : fsrarId) + "</ns:FSRAR_ID></ns:Owner>"
                + "<ns:Document><ns:ReplyClient_v2 xmlns:rc=\"http://fsrar.ru/WEGAIS/ReplyClient_v2\""
                + " xmlns:oref=\"http://fsrar.ru/WEGAIS/ClientRef_v2\">"
                + "<rc:Clients><rc:Client><oref:OrgInfoV2><oref:UL><oref:ClientRegId>" + escape(fsrarId == null ? "" : fsrarId)
                + "</oref:ClientRegId></oref:UL></oref:OrgInfoV2></rc:Client></rc:Clients>"
                + "</ns:ReplyClient_v2></ns:Document></ns:Documents>";
    }

    static byte[] xml(String body) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Queued files, after taking in the counterparties' documents put in incoming/ */
    synchronized List<Reply> waiting() {
        if (Files.isDirectory(incoming)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(incoming, "*.xml")) {
                for (Path file : files) {
                    byte[] content = Files.readAllBytes(file);
                    Document document = parse(content);
                    Node type = document.getElementsByTagNameNS("*", "Document").item(0).getFirstChild();
                    while (type.getNodeType() != Node.ELEMENT_NODE) {
                        type = type.getNextSibling();
                    }
                    // only the licensor answers for a licence: a licence reply put here is left unserved
                    if ("ReplyClient_v2".equals(type.getLocalName())
                            || document.getElementsByTagNameNS("*", "License").getLength() > 0) {
                        if (skipped.add(file)) {
                            System.out.println("incoming: " + file.getFileName() + " skipped, licence replies are not served");
                        }
                        continue;
                    }
                    Reply reply = new Reply("", type.getLocalName(), content);
                    outbox.put(reply.fileId, reply);
                    Files.delete(file);
                }
            } catch (Exception e) {
                throw new IllegalStateException("incoming: " + e.getMessage(), e);
            }
        }
        return new ArrayList<>(outbox.values());
    }
}
