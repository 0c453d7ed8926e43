// Stand-in for the regulator's servers (document exchange, check-for-incoming and the other remote services the
// transport calls): the real ones cannot be reached from tests or local runs. One JDK HttpServer on 127.0.0.1;
// the XxxHandlers classes register their contexts through XxxHandlers.register(server) calls in start().
package ru.branora.stub.regulator;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class RegulatorServer {

    private final HttpServer http;
    private final Path data;

    private RegulatorServer(HttpServer http, Path data) {
        this.http = http;
        this.data = data;
    }

    public static RegulatorServer start(int port, Path dataDir) throws IOException {
        Files.createDirectories(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "regulator-stand-in");
            t.setDaemon(true);
            return t;
        }));
        RegulatorServer server = new RegulatorServer(http, dataDir);
        ExchangeHandlers.register(server);
        UpdateHandlers.register(server);
        FilterHandlers.register(server);
        DeclaratorHandlers.register(server);
        RsaHandlers.register(server);
        ServicesHandlers.register(server);
        http.start();
        return server;
    }

    public HttpServer http() {
        return http;
    }

    public Path data() {
        return data;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dir = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("regulator");
        RegulatorServer server = start(port, dir);
        System.out.println("Regulator stand-in at " + server.url() + ", data in " + dir);
        Thread.currentThread().join();
    }
}
