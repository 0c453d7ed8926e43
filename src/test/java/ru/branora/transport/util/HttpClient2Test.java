package ru.branora.transport.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ru.branora.transport.validate.bloom.ProxySettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpClient2Test {

    private static final ProxySettings NO_PROXY = new ProxySettings("", "", "", "");
    private static final String FILE = "0123456789";
    private static HttpServer server;
    private static String url;

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/missing", ex -> reply(ex, 404, "нет такого"));
        server.createContext("/file", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            reply(ex, range == null ? 200 : 206, FILE.substring(from));
        });
        server.createContext("/upload", ex -> reply(ex, 200,
                ex.getRequestHeaders().getFirst("Content-Type") + "\n"
                        + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/check", ex -> reply(ex, 200, ex.getRequestURI().getQuery()));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Test
    void statusAndBodyWithoutThrowing() throws Exception {
        HttpResponse2 response = HttpClient2.get(url + "/missing", Map.of(), NO_PROXY);
        assertEquals(404, response.getStatusCode());
        assertEquals("нет такого", response.getBody());
        assertEquals("fsrarid=0100", new String(HttpClient2.request(url + "/check", Map.of("fsrarid", "0100")), StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> HttpClient2.request(url + "/missing", Map.of()));
    }

    @Test
    void downloadResumes(@TempDir Path dir) throws Exception {
        Path target = dir.resolve("upd.zip");
        Files.writeString(target, "0123");
        assertEquals(206, HttpClient2.download(url + "/file", Map.of(), NO_PROXY, target.toFile()).getStatusCode());
        assertEquals(FILE, Files.readString(target));
        Path fresh = dir.resolve("new.zip");
        assertEquals(200, HttpClient2.download(url + "/file", Map.of(), NO_PROXY, fresh.toFile()).getStatusCode());
        assertEquals(FILE, Files.readString(fresh));
    }

    @Test
    void postFileSendsOnePart() throws Exception {
        String echo = HttpClient2.postFile(url + "/upload", "file", "<Документ/>", 5000, 5000, NO_PROXY);
        assertTrue(echo.startsWith("multipart/form-data"), echo);
        assertTrue(echo.contains("name=\"file\""), echo);
        assertTrue(echo.contains("<Документ/>"), echo);
    }
}
