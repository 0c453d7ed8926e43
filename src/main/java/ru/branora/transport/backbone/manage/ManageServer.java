/*
 * Runs the accept loop of the management channel on its own daemon thread. It opens a server
 * socket on the port taken from TransportManager, rejects connections from non-loopback addresses
 * and hands each remaining one to a new CommandHandler thread. Shutdown takes two steps:
 * stopAccepting clears the flag, and closeSocket closes the listening socket, which makes the
 * blocked accept throw and ends serve.
 */
package ru.branora.transport.backbone.manage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Реализует приём сообщений от служебной программы .
 * Служебная программа посылает команды на получение данных и изменение режима работы.
 * Сервер многопоточный.
 */
public final class ManageServer extends Thread {
    private static final Logger log = LoggerFactory.getLogger(TransportManager.class);
    private volatile boolean running = false;
    private ServerSocket serverSocket;
    /**
     * The constructor overwrites this with the manager's port, so 8192 only holds until
     * construction finishes.
     */
    private int port = 8192;
    private final TransportManager manager;

    public ManageServer(TransportManager manager) {
        setDaemon(true);
        this.manager = manager;
        // The port is copied once here, so a later change to the manager's port does not affect
        // this server.
        port = manager.getPort();
    }

    @Override
    public final void run() {
        running = true;
        serve();
    }

    /**
     * Основной цикл служебного сервера.
     */
    private void serve() {
        try {
            log.debug("Запускаем служебный сервер на порту: {}", port);
            TlsServerSocketProvider factory = new TlsServerSocketProvider();
            factory.setPort(port);
            serverSocket = factory.createServerSocket();
            // Clearing running does not wake a blocked accept. The loop exits only after another
            // connection arrives or the socket is closed.
            while (running) {
                //Слушаем и принимаем соединения
                //этим соединением может воспользоваться только localhost
                Socket socket = serverSocket.accept();
                InetAddress inetAddress = socket.getInetAddress();
                if (!inetAddress.isLoopbackAddress()) {
                    log.error("Доступ запрещен для: {} ", inetAddress);
                    IOUtils.closeQuietly(socket);
                    continue;
                }
                CommandHandler handler = new CommandHandler(socket, manager);
                handler.start();
            }
        } catch (SocketException e) {
            log.debug("Прием службеных комманд остановлен: {}", e);
        } catch (IOException e) {
            log.error("Ошибка запуска служебного сервиса", e);
        }
    }

    /**
     * Закрывает прием новых заданий.
     */
    public final void stopAccepting() {
        running = false;
    }

    public final void closeSocket() {
        try {
            serverSocket.close();
        } catch (IOException | RuntimeException e) {
            log.error("Ошибка закрытия серерного сокета", e);
        }
    }
}
