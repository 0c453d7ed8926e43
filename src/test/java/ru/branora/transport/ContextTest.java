package ru.branora.transport;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import ru.branora.stub.regulator.RegulatorServer;
import ru.branora.transport.backbone.TransportApplication;
import ru.branora.stub.token.MakeStandIn;

/**
 * Программа, запущенная один раз для всех контекстных тестов: новый app.home, файлы ключей от заменителя токена,
 * заменитель сервера регулятора на свободном порту loopback, и все удалённые адреса указывают на него. Задачи по
 * расписанию сами не запускаются: их запускают тесты.
 */
@SpringBootTest(classes = TransportApplication.class)
@AutoConfigureMockMvc
@Import(ContextTest.NoScheduling.class)
public abstract class ContextTest {

    protected static final Path home;
    protected static final RegulatorServer regulator;
    protected static final int managePort;

    static {
        try {
            home = Files.createTempDirectory("utm-home");
            Path keys = Files.createDirectories(home.resolve("keys"));
            MakeStandIn.generate(keys);
            regulator = RegulatorServer.start(0, keys);
            System.setProperty("app.home", home.toString());
            try (ServerSocket socket = new ServerSocket(0)) {
                managePort = socket.getLocalPort();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected MockMvc mockMvc;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("app.home", home::toString);
        registry.add("regulator.url", regulator::url);
        registry.add("crypto.mode", () -> "file");
        registry.add("rsa.library.path", () -> home.resolve("keys/rsa.p12").toString());
        registry.add("gost.pkcs11.library.path", () -> home.resolve("keys/gost.p12").toString());
        for (String key : new String[]{"crypto.lib.pki.keystorePassword", "crypto.lib.pki.keyPassword",
                "crypto.lib.gost.keystorePassword", "crypto.lib.gost.keyPassword"})
            registry.add(key, () -> "changeit");
        registry.add("exchange.disabled", () -> "true");
        registry.add("notify.telegram.api.url", () -> regulator.url() + "/telegram");
        registry.add("transport.service.port", () -> managePort);
    }

    /** Задачи по расписанию запускают сами тесты. */
    @TestConfiguration
    static class NoScheduling {
        @Bean
        TaskScheduler taskScheduler() {
            return new TaskScheduler() {
                public ScheduledFuture<?> schedule(Runnable task, Trigger trigger) { return null; }
                public ScheduledFuture<?> schedule(Runnable task, Date startTime) { return null; }
                public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, Date startTime, long period) { return null; }
                public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long period) { return null; }
                public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, Date startTime, long delay) { return null; }
                public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long delay) { return null; }
            };
        }
    }
}
