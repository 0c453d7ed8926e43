// Stand-in for the regulator's web services the transport relays the user's requests to (api.services.url =
// <stand-in>/services: nsi, orgs, redmine, universal), for the licence server (api.licensor.url = <stand-in>/licensor)
// and for the marks' history service (processing.barcodes.history.address = <stand-in>/barcodes/history): the real
// ones cannot be reached. Data given by the run, in the data dir:
//   nsi-organizations.json, nsi-productions.json - JSON arrays (organisations keyed by "fsrarid", productions by "code");
//   nsi-classifiers.json - JSON object: classifier name -> array of its entries;
//   fias-addresses.json - JSON object: FIAS id (lower case) -> address; orgs.json - JSON array of organisations ("inn");
//   mark-history.txt - the marks' history, lines "<mark>\t<record>" in the order the operations happened.
// Kept by the stand-in: orgs-added.json (organisations added through /services/orgs/*), redmine/issues.json,
// redmine/uploads.json + redmine/uploads/<id> (support issues of each FSRAR id and the files uploaded for them).
// /services/universal answers with what it was asked. The licence server holds no licences and refuses every application.
package ru.branora.stub.regulator;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class ServicesHandlers {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern OWNER = Pattern.compile("<(?:\\w+:)?FSRAR_ID>([^<]*)</");
    private static final Pattern MARK = Pattern.compile("<(?:\\w+:)?Value>([^<]*)</");
    private static final Map<Integer, String> STATUSES = Map.of(1, "Новая", 2, "В работе", 5, "Закрыта");
    private static final int CLOSED = 5;

    private final Path data;

    private ServicesHandlers(Path data) {
        this.data = data;
    }

    static void register(RegulatorServer server) {
        ServicesHandlers handlers = new ServicesHandlers(server.data());
        server.http().createContext("/services/nsi", guarded(handlers::nsi));
        server.http().createContext("/services/orgs", guarded(handlers::orgs));
        server.http().createContext("/services/redmine", guarded(handlers::redmine));
        server.http().createContext("/services/universal", guarded(handlers::universal));
        server.http().createContext("/licensor", guarded(handlers::licensor));
        server.http().createContext("/barcodes/history", guarded(handlers::history));
    }

    /** Reference data: organisations and productions by their ids or by a filter, classifiers by name */
    private void nsi(HttpExchange exchange) throws IOException {
        String what = exchange.getRequestURI().getPath().replaceFirst("^/services/nsi/?", "");
        Map<String, List<String>> query = query(exchange);
        if (what.equals("classifiers")) {
            String name = first(query, "classifier");
            JsonNode classifier = read("nsi-classifiers.json").get(name);
            if (classifier == null) {
                error(exchange, 404, "Классификатор " + name + " не найден");
            } else {
                json(exchange, 200, classifier);
            }
            return;
        }
        boolean organizations = what.equals("organizations");
        if (!organizations && !what.equals("productions")) {
            error(exchange, 404, "Справочник " + what + " не найден");
            return;
        }
        ArrayNode found = JSON.createArrayNode();
        if (exchange.getRequestMethod().equals("POST")) {
            JsonNode filter = JSON.readTree(exchange.getRequestBody()).path("query").path(organizations ? "organization" : "production");
            if (!filter.isObject()) {
                error(exchange, 400, "Нет фильтра query." + (organizations ? "organization" : "production"));
                return;
            }
            read("nsi-" + what + ".json").forEach(entry -> {
                if (matches(entry, filter)) found.add(entry);
            });
        } else {
            List<String> ids = query.getOrDefault(organizations ? "fsrarids" : "codes", List.of());
            read("nsi-" + what + ".json").forEach(entry -> {
                if (ids.contains(entry.path(organizations ? "fsrarid" : "code").asText())) found.add(entry);
            });
        }
        json(exchange, 200, found);
    }

    /** An entry matches when each field given in the filter is contained (ignoring case) in the entry's field */
    private static boolean matches(JsonNode entry, JsonNode filter) {
        if (filter.isObject()) {
            for (Map.Entry<String, JsonNode> field : (Iterable<Map.Entry<String, JsonNode>>) filter::fields) {
                if (!matches(entry.path(field.getKey()), field.getValue())) return false;
            }
            return true;
        }
        return filter.isNull() || filter.asText().isEmpty() || entry.asText().toLowerCase().contains(filter.asText().toLowerCase());
    }

    /** Addresses by FIAS id, organisations by INN (registered and added), adding entities, entrepreneurs and foreigners */
    private synchronized void orgs(HttpExchange exchange) throws IOException {
        String what = exchange.getRequestURI().getPath().replaceFirst("^/services/orgs/?", "");
        Map<String, List<String>> query = query(exchange);
        if (exchange.getRequestMethod().equals("GET") && what.equals("address")) {
            String fias = first(query, "fias");
            JsonNode address = read("fias-addresses.json").get(fias);
            if (address == null) {
                error(exchange, 404, "Адрес с кодом ФИАС " + fias + " не найден");
            } else {
                json(exchange, 200, address);
            }
        } else if (exchange.getRequestMethod().equals("GET") && what.isEmpty()) {
            String inn = first(query, "inn");
            ArrayNode found = JSON.createArrayNode();
            for (String file : new String[]{"orgs.json", "orgs-added.json"}) {
                read(file).forEach(org -> {
                    if (org.path("inn").asText().equals(inn) || org.path("userInn").asText().equals(inn)) found.add(org);
                });
            }
            json(exchange, 200, found);
        } else if (exchange.getRequestMethod().equals("POST") && List.of("entity", "entrepreneur", "foreigner").contains(what)) {
            JsonNode org = JSON.readTree(exchange.getRequestBody());
            List<String> invalid = new ArrayList<>();
            if (org.path("name").asText().isBlank()) invalid.add("не указано наименование (name)");
            if (what.equals("entity") && !org.path("inn").asText().matches("\\d{10}")) invalid.add("ИНН юридического лица (inn) - 10 цифр");
            if (what.equals("entity") && !org.path("kpp").asText().matches("\\d{9}")) invalid.add("КПП (kpp) - 9 цифр");
            if (what.equals("entrepreneur") && !org.path("inn").asText().matches("\\d{12}")) invalid.add("ИНН предпринимателя (inn) - 12 цифр");
            if (what.equals("foreigner") && org.path("country").asText().isBlank()) invalid.add("не указана страна (country)");
            if (!invalid.isEmpty()) {
                error(exchange, 400, "Организация не добавлена: " + String.join("; ", invalid));
                return;
            }
            ((ObjectNode) org).put("type", what);
            ArrayNode added = (ArrayNode) read("orgs-added.json");
            added.add(org);
            write("orgs-added.json", added);
            json(exchange, 201, org);
        } else {
            error(exchange, 404, "Нет метода " + exchange.getRequestMethod() + " " + what);
        }
    }

    /** Support issues in Redmine's JSON shape, each FSRAR id (header fsrarid) sees its own */
    private synchronized void redmine(HttpExchange exchange) throws Exception {
        String fsrarId = exchange.getRequestHeaders().getFirst("fsrarid");
        if (fsrarId == null || fsrarId.isBlank()) {
            error(exchange, 401, "Не указан заголовок fsrarid");
            return;
        }
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/services/redmine/?", "").split("/");
        String method = exchange.getRequestMethod();
        Map<String, List<String>> query = query(exchange);
        ArrayNode issues = (ArrayNode) read("redmine/issues.json");
        ArrayNode uploads = (ArrayNode) read("redmine/uploads.json");
        if (path[0].equals("uploads") && method.equals("POST")) {
            byte[] content = exchange.getRequestBody().readAllBytes();
            int id = uploads.size() + 1;
            String token = id + "." + hex(MessageDigest.getInstance("SHA-256").digest(content));
            Files.createDirectories(data.resolve("redmine/uploads"));
            Files.write(data.resolve("redmine/uploads/" + id), content);
            uploads.addObject().put("id", id).put("token", token).put("filename", first(query, "filename"))
                    .put("filesize", content.length).put("fsrarid", fsrarId);
            write("redmine/uploads.json", uploads);
            ObjectNode reply = JSON.createObjectNode();
            reply.putObject("upload").put("id", id).put("token", token);
            json(exchange, 201, reply);
        } else if (path[0].equals("issues") && path.length == 1 && method.equals("GET")) {
            String status = query.containsKey("status") ? first(query, "status") : "open";
            int offset = query.containsKey("offset") ? Integer.parseInt(first(query, "offset")) : 0;
            int limit = query.containsKey("limit") ? Integer.parseInt(first(query, "limit")) : 25;
            List<JsonNode> own = new ArrayList<>();
            issues.forEach(issue -> {
                boolean closed = issue.path("status").path("id").asInt() == CLOSED;
                if (issue.path("fsrarid").asText().equals(fsrarId)
                        && (status.equals("*") || status.equals("closed") == closed)) own.add(0, issue);
            });
            ObjectNode reply = JSON.createObjectNode();
            reply.putArray("issues").addAll(own.subList(Math.min(offset, own.size()), Math.min(offset + limit, own.size())));
            reply.put("total_count", own.size()).put("offset", offset).put("limit", limit);
            json(exchange, 200, reply);
        } else if (path[0].equals("issues") && path.length == 1 && method.equals("POST")) {
            JsonNode request = JSON.readTree(exchange.getRequestBody()).path("issue");
            if (!request.isObject() || request.path("subject").asText().isBlank()) {
                unprocessable(exchange, "Тема не может быть пустой");
                return;
            }
            ObjectNode issue = (ObjectNode) request;
            ArrayNode attachments = issue.putArray("attachments");
            for (JsonNode upload : issue.path("uploads")) {
                JsonNode stored = find(uploads, "token", upload.path("token").asText(), fsrarId);
                if (stored == null) {
                    unprocessable(exchange, "Файл " + upload.path("token").asText() + " не загружен");
                    return;
                }
                attachments.addObject().put("id", stored.get("id").asInt()).put("filename", stored.get("filename").asText())
                        .put("filesize", stored.get("filesize").asInt());
            }
            issue.remove("uploads");
            int id = 1;
            for (JsonNode other : issues) id = Math.max(id, other.path("id").asInt() + 1);
            issue.put("id", id).put("fsrarid", fsrarId).put("created_on", OffsetDateTime.now().toString())
                    .put("updated_on", OffsetDateTime.now().toString());
            issue.set("status", status(1));
            issue.putArray("journals");
            issues.add(issue);
            write("redmine/issues.json", issues);
            json(exchange, 201, JSON.createObjectNode().set("issue", issue));
        } else if (path[0].equals("issues") && path.length == 2) {
            ObjectNode issue = (ObjectNode) find(issues, "id", path[1], fsrarId);
            if (issue == null) {
                error(exchange, 404, "Задача " + path[1] + " не найдена");
            } else if (method.equals("GET")) {
                json(exchange, 200, JSON.createObjectNode().set("issue", issue));
            } else if (method.equals("PUT")) {
                JsonNode update = JSON.readTree(exchange.getRequestBody()).path("issue");
                if (update.has("status_id") && !STATUSES.containsKey(update.get("status_id").asInt())) {
                    unprocessable(exchange, "Статус " + update.get("status_id").asText() + " недопустим");
                    return;
                }
                for (Map.Entry<String, JsonNode> field : (Iterable<Map.Entry<String, JsonNode>>) update::fields) {
                    switch (field.getKey()) {
                        case "notes":
                            issue.withArray("journals").addObject().put("notes", field.getValue().asText())
                                    .put("created_on", OffsetDateTime.now().toString());
                            break;
                        case "status_id":
                            issue.set("status", status(field.getValue().asInt()));
                            break;
                        case "id": case "fsrarid": case "journals": case "attachments": case "created_on":
                            break;
                        default:
                            issue.set(field.getKey(), field.getValue());
                    }
                }
                issue.put("updated_on", OffsetDateTime.now().toString());
                write("redmine/issues.json", issues);
                ExchangeHandlers.send(exchange, 204, null, null);
            } else {
                error(exchange, 405, "Метод " + method + " не поддерживается");
            }
        } else {
            error(exchange, 404, "Нет метода " + method + " " + String.join("/", path));
        }
    }

    /** Answers with the request it got: method, path, parameters, the headers fsrarid and inn, body */
    private void universal(HttpExchange exchange) throws IOException {
        ObjectNode reply = JSON.createObjectNode().put("method", exchange.getRequestMethod())
                .put("path", exchange.getRequestURI().getPath().replaceFirst("^/services/universal/?", ""))
                .put("fsrarid", exchange.getRequestHeaders().getFirst("fsrarid"))
                .put("inn", exchange.getRequestHeaders().getFirst("inn"));
        ObjectNode params = reply.putObject("params");
        query(exchange).forEach((name, values) -> params.put(name, String.join(",", values)));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            reply.set("body", body.isEmpty() ? null : JSON.readTree(body));
        } catch (IOException notJson) {
            reply.put("body", body);
        }
        json(exchange, 200, reply);
    }

    /** A licence server that holds no licences and refuses every application */
    private void licensor(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/licensor/?", "").split("/");
        JsonNode application = exchange.getRequestMethod().equals("POST") ? JSON.readTree(exchange.getRequestBody()) : null;
        if (!path[0].equals("licenses")) {
            error(exchange, 404, "Нет метода " + String.join("/", path));
        } else if (application != null) {
            error(exchange, 403, "Заявка на выдачу лицензии отклонена: сервер лицензирования заявки не принимает"
                    + (application.path("org").isMissingNode() ? "" : " (организация " + application.get("org") + ")"));
        } else if (path.length > 2) {
            error(exchange, 404, "Заявка " + path[2] + " организации " + path[1] + " не найдена");
        } else {
            error(exchange, 404, "Заявок и лицензий организации " + (path.length > 1 ? path[1] : "") + " нет");
        }
    }

    /** ReplyHistoryBCode for a QueryHistoryBCode (multipart part "file"): the mark's records, newest first */
    private void history(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher owner = OWNER.matcher(request);
        Matcher mark = MARK.matcher(request);
        if (!request.contains("QueryHistoryBCode") || !owner.find() || !mark.find()) {
            ExchangeHandlers.send(exchange, 400, "text/plain; charset=utf-8",
                    "Ожидался QueryHistoryBCode с FSRAR_ID и марки".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = unescape(mark.group(1).trim());
        Path file = data.resolve("mark-history.txt");
        List<String> records = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                .map(line -> line.split("\t", 2)).filter(fields -> fields.length == 2 && fields[0].equals(code))
                .map(fields -> fields[1].trim()).collect(Collectors.toList()) : new ArrayList<>();
        Collections.reverse(records);
        StringBuilder reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ns:Documents Version=\"1.0\""
                + " xmlns:ns=\"http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01\" xmlns:rhbc=\"http://fsrar.ru/WEGAIS/ReplyHistoryBCode\">"
                + "<ns:Owner><ns:FSRAR_ID>" + owner.group(1).trim() + "</ns:FSRAR_ID></ns:Owner><ns:Document><ns:ReplyHistoryBCode>"
                + "<rhbc:BCode>" + escape(code) + "</rhbc:BCode>");
        records.forEach(record -> reply.append("<rhbc:Doc>").append(escape(record)).append("</rhbc:Doc>"));
        reply.append("</ns:ReplyHistoryBCode></ns:Document></ns:Documents>");
        ExchangeHandlers.send(exchange, 200, "text/xml; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static ObjectNode status(int id) {
        return JSON.createObjectNode().put("id", id).put("name", STATUSES.get(id)).put("is_closed", id == CLOSED);
    }

    private static JsonNode find(ArrayNode items, String field, String value, String fsrarId) {
        for (JsonNode item : items) {
            if (item.path(field).asText().equals(value) && item.path("fsrarid").asText().equals(fsrarId)) return item;
        }
        return null;
    }

    /** Data file as JSON; an absent file reads as an empty array */
    private JsonNode read(String name) throws IOException {
        Path file = data.resolve(name);
        return Files.exists(file) ? JSON.readTree(file.toFile()) : JSON.createArrayNode();
    }

    private void write(String name, JsonNode value) throws IOException {
        Path file = data.resolve(name);
        Files.createDirectories(file.getParent());
        JSON.writeValue(file.toFile(), value);
    }

    private static Map<String, List<String>> query(HttpExchange exchange) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
                        .add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> query, String name) {
        return query.getOrDefault(name, List.of("")).get(0);
    }

    private static void json(HttpExchange exchange, int status, JsonNode body) throws IOException {
        ExchangeHandlers.send(exchange, status, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        json(exchange, status, JSON.createObjectNode().put("status", status).put("error", message));
    }

    private static void unprocessable(HttpExchange exchange, String message) throws IOException {
        ObjectNode reply = JSON.createObjectNode();
        reply.putArray("errors").add(message);
        json(exchange, 422, reply);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static HttpHandler guarded(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                error(exchange, 500, String.valueOf(e));
            }
        };
    }
}
