/*
 * Spring component that owns the management server and answers its commands. After injection,
 * startServer creates one ManageServer on the configured port. That server passes each
 * connection's command to the methods here, and each method writes its reply to the PrintStream it
 * is given. Replies come from the injected Probe and Updater or from runtime info, while stop
 * shuts down the server and then the process.
 */
package ru.branora.transport.backbone.manage;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.info.BuildInfo;
import ru.branora.transport.backbone.probe.Probe;
import ru.branora.transport.backbone.update.Updater;

/**
 * Позволяет получить данные о программе (версия, статус) и послать команду на остановку.
 */
@Component
public class TransportManager {

    private static final Logger log = LoggerFactory.getLogger(TransportManager.class);

    /**
     * Grace period given to System.exit before the timer halts the JVM.
     */
    private final long MAX_EXIT_DELAY_MILIS = 5000L;
    private ManageServer server;

    @Value("${transport.service.port:8192}")
    private int port;

    @PostConstruct
    private void startServer() {
        // Prevents a second server on the same instance; server is only assigned here and in
        // startServerOnPort.
        if (server != null) {
            throw new IllegalStateException("Служебный сервер уже запущен");
        }
        server = new ManageServer(this);
        server.start();
        log.debug("Служебный порт открыт [{}]", port);
    }

    private void startServerOnPort(int port) {
        // The port must be set before ManageServer is constructed, because its constructor copies
        // getPort().
        this.port = port;

        if (server != null) {
            throw new IllegalStateException("Служебный сервер уже запущен");
        }
        server = new ManageServer(this);
        server.start();
    }

    final void printProperty(String command, PrintStream ps) {
        //Получить свойство
        String[] arr = StringUtils.split(command, ".");
        String propName = arr[1];
        ps.println(probe.getProperty(propName));
    }

    static final String SHUTDOWN_TOKEN = "stop";
    static final String VERSION_TOKEN = "version";
    static final String PID_TOKEN = "pid";
    static final String IS_DOWNLOADED = "isdownloaded";
    static final String UPDATE = "update";
    /**
     * Exit status used by the forced halt; System.exit itself is always called with 0.
     */
    public static int exitCode = 0;

    @Autowired
    Probe probe;

    @Autowired
    Updater updater;

    /**
     * Отправляет сигнал программе на остановку.
     */
    final void stop(PrintStream ps, Socket socket) throws IOException {
        log.info("Остановка сервера");
        // The flag is cleared first so the accept loop hands out no more work while the process
        // stops.
        server.stopAccepting(); //Блокируем прием заданий
        try {
            // "OK" is flushed and the client socket closed before exiting, so the client gets its
            // reply even though the handler never reaches its own close.
            ps.println("OK");
            ps.flush();
            socket.close();
            server.closeSocket();
        } finally {
            try {
                Timer timer = new Timer();
                log.debug("Принудительная остановка запустится через:{} мс", MAX_EXIT_DELAY_MILIS);
                // Если System.exit не завершит процесс вовремя, процесс будет остановлен принудительно
                timer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        System.err.println("exit with halt:" + exitCode);
                        Runtime.getRuntime().halt(exitCode);
                    }
                }, MAX_EXIT_DELAY_MILIS);
                System.exit(0);
            } catch (Throwable e) {
                Runtime.getRuntime().halt(0);
            } finally {
                Runtime.getRuntime().halt(0);
            }
        }
    }

    /**
     * Выводит данные о версии программы.
     */
    static void printVersion(PrintStream ps) {
        String result = BuildInfo.getVersion();
        ps.println(result);
        ps.flush();
    }

    /**
     * Выводит данные о PID программы.
     */
    static void printPid(PrintStream ps) {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // On HotSpot the runtime name is usually "pid@host", so "4711@srv" yields "4711".
        String pid = name.split("@")[0];
        ps.println(pid);
        ps.flush();
    }

    /**
     * Выводит данные о состоянии загрузки новой версии для обновления .
     */
    final void printIsDownloaded(PrintStream ps) {
        ps.println(updater.isDownloaded());
        ps.flush();
    }

    /**
     * Выполняет обновление.
     */
    final void printUpdate(PrintStream ps) {
        // println(Object) prints runUpdate's result through String.valueOf, so any return type is
        // written as text.
        ps.println(updater.runUpdate());
        ps.flush();
    }

    private void stopServer() {
        server.stopAccepting(); //Блокируем прием заданий

    }

    public final int getPort() {
        return port;
    }
}
