// Stand-in for the regulator's marks services used by retail cheques: the filter of marks on the shop's stock
// (GET /filter/{fsrarId}) and the online mark check (POST /barcodes/check). The real services cannot be reached.
// Data given by the run: dataDir/marks.txt, the marks on the organisation's stock, one per line (without that file the
// filter is switched off for the organisation). The stand-in learns sales itself: /barcodes/check records the marks of
// each cheque it approves in dataDir/sold.txt when the cheque is a sale, and takes them out again when it approves a return.
// A sale is refused for marks not on stock or already sold; a return for marks not on stock or not sold.
// /filter answers {"enabled":true,"filter":"<base64 Guava BloomFilter of the marks on stock and not sold>"}.
package ru.branora.stub.regulator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;
import com.sun.net.httpserver.HttpExchange;

public class FilterHandlers {

    private static final Pattern BARCODE = Pattern.compile("<bc>(.*?)</bc>", Pattern.DOTALL);
    private static final Pattern OPERATION = Pattern.compile("operation=\"(\\w+)\"");

    private final Path marks;
    private final Path sold;

    private FilterHandlers(RegulatorServer server) {
        this.marks = server.data().resolve("marks.txt");
        this.sold = server.data().resolve("sold.txt");
    }

    static void register(RegulatorServer server) {
        FilterHandlers handlers = new FilterHandlers(server);
        server.http().createContext("/filter", handlers::filter);
        server.http().createContext("/barcodes/check", handlers::check);
    }

    private synchronized void filter(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        if (!Files.exists(marks)) {
            send(exchange, "application/json", "{\"enabled\":false}");
            return;
        }
        Set<String> stock = read(marks);
        stock.removeAll(read(sold));
        BloomFilter<CharSequence> filter = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8),
                Math.max(stock.size(), 100), 0.000001);
        stock.forEach(filter::put);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        filter.writeTo(data);
        send(exchange, "application/json",
                "{\"enabled\":true,\"filter\":\"" + Base64.getEncoder().encodeToString(data.toByteArray()) + "\"}");
    }

    private synchronized void check(HttpExchange exchange) throws IOException {
        String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher operation = OPERATION.matcher(query);
        boolean sale = !operation.find() || !"return".equals(operation.group(1));
        List<String> barcodes = new ArrayList<>();
        Matcher barcode = BARCODE.matcher(query);
        while (barcode.find()) {
            barcodes.add(unescape(barcode.group(1)));
        }
        Set<String> stock = Files.exists(marks) ? read(marks) : new LinkedHashSet<>();
        Set<String> soldMarks = read(sold);
        List<String> refused = new ArrayList<>();
        for (String mark : barcodes) {
            if (!stock.contains(mark) || soldMarks.contains(mark) == sale) {
                refused.add(mark);
            }
        }
        if (!refused.isEmpty()) {
            send(exchange, "text/xml", "<CheckResult status=\"ERROR\">" + escape((sale
                    ? "Марки отсутствуют на остатках или уже проданы: " : "Марки не продавались: ") + refused) + "</CheckResult>");
            return;
        }
        if (sale) {
            soldMarks.addAll(barcodes);
        } else {
            soldMarks.removeAll(barcodes);
        }
        Files.write(sold, soldMarks, StandardCharsets.UTF_8);
        send(exchange, "text/xml", "<CheckResult status=\"OK\">Марки проверены</CheckResult>");
    }

    private static Set<String> read(Path file) throws IOException {
        Set<String> lines = new LinkedHashSet<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
