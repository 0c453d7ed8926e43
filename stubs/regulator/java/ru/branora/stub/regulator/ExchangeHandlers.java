// Stand-in for the regulator's document exchange endpoints: SOAP upload service at /ws/upload, REST exchange at /rest,
// check-for-incoming at /check-incoming (1 while files wait, counting <data dir>/incoming/*.xml).
// A file "exchange.down" in the data directory makes the exchange answer 503.
package ru.branora.stub.regulator;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.Endpoint;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;

public class ExchangeHandlers {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final RegulatorServer server;
    private final ExchangeState state;
    /** REST documents registered, by transportId: metadata and (after PUT) content */
    private final Map<String, JsonNode> documents = new ConcurrentHashMap<>();
    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();

    private ExchangeHandlers(RegulatorServer server) throws IOException {
        this.server = server;
        this.state = new ExchangeState(server);
    }

    static void register(RegulatorServer server) throws IOException {
        ExchangeHandlers handlers = new ExchangeHandlers(server);
        HttpContext soap = server.http().createContext("/ws/upload");
        soap.getFilters().add(handlers.downFilter());
        Endpoint.create(new UploadServiceStandIn(handlers.state)).publish(soap);
        server.http().createContext("/rest", handlers::rest).getFilters().add(handlers.downFilter());
        server.http().createContext("/check-incoming", exchange ->
                send(exchange, 200, "text/plain", (handlers.state.waiting().isEmpty() ? "0" : "1").getBytes(StandardCharsets.UTF_8)));
    }

    private Filter downFilter() {
        return new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                if (Files.exists(server.data().resolve("exchange.down"))) {
                    exchange.getRequestBody().readAllBytes();
                    send(exchange, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
                } else {
                    chain.doFilter(exchange);
                }
            }

            @Override
            public String description() {
                return "exchange.down";
            }
        };
    }

    private void rest(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring("/rest/".length()).split("/");
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path[0].equals("tickets") && method.equals("POST")) {
                postTicket(exchange, JSON.readTree(body));
            } else if (path[0].equals("documents") && path.length == 1 && method.equals("POST")) {
                postDocument(exchange, JSON.readTree(body));
            } else if (path[0].equals("documents") && path.length == 3 && path[2].equals("content") && method.equals("PUT")) {
                putContent(exchange, path[1], body);
            } else if (path[0].equals("documents") && path.length == 3 && path[2].equals("confirm") && method.equals("POST")) {
                confirm(exchange, path[1]);
            } else if (path[0].equals("incoming") && path.length == 1 && method.equals("GET")) {
                String[] urls = state.restIncoming.keySet().stream().map(id -> server.url() + "/rest/incoming/" + id).toArray(String[]::new);
                send(exchange, 200, "application/json", JSON.writeValueAsBytes(urls));
            } else if (path[0].equals("incoming") && path.length == 2) {
                ExchangeState.Reply reply = method.equals("DELETE") ? state.restIncoming.remove(path[1]) : state.restIncoming.get(path[1]);
                if (reply == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else if (method.equals("DELETE")) {
                    send(exchange, 204, null, null);
                } else {
                    exchange.getResponseHeaders().add("replyId", reply.replyId);
                    exchange.getResponseHeaders().add("docType", reply.docType);
                    send(exchange, 200, "application/xml", reply.content);
                }
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A cheque: well-formed XML signed by the certificate given, else 422 */
    private void postTicket(HttpExchange exchange, JsonNode ticket) throws IOException {
        byte[] content = Base64.getDecoder().decode(ticket.path("content").asText());
        String error = ExchangeState.verifyPlain(content, Base64.getDecoder().decode(ticket.path("signature").asText()),
                Base64.getDecoder().decode(ticket.path("certificate").asText()));
        try {
            ExchangeState.parse(content);
        } catch (Exception e) {
            error = "Документ не является корректным XML: " + e.getMessage();
        }
        if (error != null) {
            send(exchange, 422, "text/plain", error.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Files.write(state.received.resolve(ticket.path("id").asText("ticket").replaceAll("[^\\w-]", "_") + ".xml"), content);
        send(exchange, 201, null, null);
    }

    private void postDocument(HttpExchange exchange, JsonNode document) throws IOException {
        for (String field : new String[]{"transportId", "signature", "certificate", "docType"}) {
            if (document.path(field).asText("").isEmpty()) {
                send(exchange, 400, "text/plain", ("Нет поля " + field).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        String transportId = document.get("transportId").asText();
        documents.put(transportId, document);
        exchange.getResponseHeaders().add("Location", server.url() + "/rest/documents/" + transportId + "/content");
        send(exchange, 201, null, null);
    }

    private void putContent(HttpExchange exchange, String transportId, byte[] body) throws Exception {
        if (!documents.containsKey(transportId)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        if (!md5.equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-MD5-Hex"))) {
            send(exchange, 400, "text/plain", "MD5 mismatch".getBytes(StandardCharsets.UTF_8));
            return;
        }
        contents.put(transportId, body);
        send(exchange, 204, null, null);
    }

    /** Verifies the document's detached signature and queues the Ticket for the REST incoming list */
    private void confirm(HttpExchange exchange, String transportId) throws IOException {
        JsonNode document = documents.get(transportId);
        byte[] content = contents.get(transportId);
        if (document == null || content == null) {
            send(exchange, document == null ? 404 : 409, "text/plain", new byte[0]);
            return;
        }
        ExchangeState.Checked checked = new ExchangeState.Checked();
        checked.content = content;
        checked.error = ExchangeState.verifyPlain(content, Base64.getDecoder().decode(document.get("signature").asText()),
                Base64.getDecoder().decode(document.get("certificate").asText()));
        String uuid = transportId.substring(transportId.indexOf('-') + 1);
        ExchangeState.Reply reply = state.accept(uuid, document.get("docType").asText(), checked);
        state.restIncoming.put(reply.fileId, reply);
        documents.remove(transportId);
        contents.remove(transportId);
        send(exchange, 204, null, null);
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
