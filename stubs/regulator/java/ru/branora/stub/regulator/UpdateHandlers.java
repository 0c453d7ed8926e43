// Stand-in for the regulator's update servers (update.service.address = /update, spa.updater.address = /spa) and for the
// Telegram Bot API (/telegram): the real ones cannot be reached from tests or local runs.
// Data: <dataDir>/update/ holds what the servers offer — `<version>.zip` (module update), `sp-<v>.jar`, `xsd-<v>.jar`,
// `office-<v>.jar`; the highest version of each is offered. `<dataDir>/update/allow.txt` = "true" permits installing the
// module update (default: refused). Records: `<dataDir>/update/downloaded.txt` (one "clientId version" per line) and
// `<dataDir>/telegram.txt` (the JSON body of each sendMessage, one per line).
package ru.branora.stub.regulator;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UpdateHandlers {

    static void register(RegulatorServer server) {
        Path dir = server.data().resolve("update");
        server.http().createContext("/update", ex -> handle(ex, () -> update(ex, dir)));
        server.http().createContext("/spa", ex -> handle(ex, () -> spa(ex, dir)));
        server.http().createContext("/telegram", ex -> handle(ex, () -> telegram(ex, server.data().resolve("telegram.txt"))));
    }

    private interface Handler {
        void run() throws IOException;
    }

    private static void handle(HttpExchange ex, Handler handler) throws IOException {
        try {
            handler.run();
        } catch (RuntimeException | IOException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** /update/version|update|downloaded|allow/..., /update/sp|xsd/version/{id}, /update/sp|xsd/{id} */
    private static void update(HttpExchange ex, Path dir) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring("/update/".length()).split("/");
        String method = ex.getRequestMethod();
        if (p.length == 3 && p[0].equals("version") && method.equals("GET")) {
            File zip = highest(dir, Pattern.quote(p[2]) + "(?:\\.\\d+)*", ".zip", "");
            if (zip == null) {
                send(ex, 204, "text/plain", null);
            } else {
                text(ex, 200, zip.getName().substring(0, zip.getName().length() - 4));
            }
        } else if (p.length == 3 && p[0].equals("update") && method.equals("GET")) {
            sendFile(ex, highest(dir, Pattern.quote(p[2]) + "(?:\\.\\d+)*", ".zip", ""));
        } else if (p.length == 3 && p[0].equals("downloaded") && method.equals("POST")) {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("downloaded.txt"), p[1] + " " + p[2] + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            text(ex, 200, "");
        } else if (p.length == 2 && p[0].equals("allow") && method.equals("GET")) {
            Path allow = dir.resolve("allow.txt");
            boolean allowed = Files.isRegularFile(allow) && Files.readString(allow).trim().equals("true");
            send(ex, 200, "application/json", ("{\"allowed\":" + allowed + "}").getBytes(StandardCharsets.UTF_8));
        } else if (p.length == 3 && (p[0].equals("sp") || p[0].equals("xsd")) && p[1].equals("version") && method.equals("GET")) {
            File jar = highest(dir, "\\d+(?:\\.\\d+)*", ".jar", p[0] + "-");
            String version = jar == null ? "" : version(jar.getName(), p[0] + "-", ".jar");
            send(ex, 200, "application/json", ("{\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (p.length == 2 && (p[0].equals("sp") || p[0].equals("xsd")) && method.equals("GET")) {
            sendFile(ex, highest(dir, "\\d+(?:\\.\\d+)*", ".jar", p[0] + "-"));
        } else {
            text(ex, 404, "unknown: " + method + " " + ex.getRequestURI());
        }
    }

    /** /spa/version, /spa/update/{id} */
    private static void spa(HttpExchange ex, Path dir) throws IOException {
        String path = ex.getRequestURI().getPath();
        File jar = highest(dir, "\\d+(?:\\.\\d+)*", ".jar", "office-");
        if (path.equals("/spa/version")) {
            text(ex, 200, jar == null ? "" : version(jar.getName(), "office-", ".jar"));
        } else if (path.startsWith("/spa/update/")) {
            sendFile(ex, jar);
        } else {
            text(ex, 404, "unknown: " + path);
        }
    }

    /** POST /telegram/bot{token}/sendMessage */
    private static void telegram(HttpExchange ex, Path record) throws IOException {
        Matcher m = Pattern.compile("/telegram/bot([^/]+)/sendMessage").matcher(ex.getRequestURI().getPath());
        if (!m.matches() || !ex.getRequestMethod().equals("POST")) {
            send(ex, 404, "application/json", "{\"ok\":false}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ');
        synchronized (UpdateHandlers.class) {
            Files.writeString(record, body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
    }

    /** The file <prefix><version><suffix> in dir with the highest version, or null. */
    private static File highest(Path dir, String versionRegex, String suffix, String prefix) {
        Pattern pattern = Pattern.compile(Pattern.quote(prefix) + "(" + versionRegex + ")" + Pattern.quote(suffix));
        File[] files = dir.toFile().listFiles();
        return files == null ? null : Arrays.stream(files)
                .filter(f -> f.isFile() && pattern.matcher(f.getName()).matches())
                .max((a, b) -> compare(version(a.getName(), prefix, suffix), version(b.getName(), prefix, suffix)))
                .orElse(null);
    }

    private static String version(String name, String prefix, String suffix) {
        return name.substring(prefix.length(), name.length() - suffix.length());
    }

    private static int compare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Long.compare(i < pa.length ? Long.parseLong(pa[i]) : 0, i < pb.length ? Long.parseLong(pb[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** The file, from the offset of a `Range: bytes=N-` header (206) or whole (200); 404 when there is none. */
    private static void sendFile(HttpExchange ex, File file) throws IOException {
        if (file == null) {
            text(ex, 404, "no such file");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m != null && m.matches()) {
            int from = Integer.parseInt(m.group(1));
            if (from >= bytes.length) {
                text(ex, 416, "range not satisfiable");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            send(ex, 206, "application/octet-stream", Arrays.copyOfRange(bytes, from, bytes.length));
        } else {
            send(ex, 200, "application/octet-stream", bytes);
        }
    }

    private static void text(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
