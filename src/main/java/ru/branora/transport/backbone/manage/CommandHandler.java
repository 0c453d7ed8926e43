/*
 * Serves one connection of the management channel. run reads a single command line from the
 * client, dispatches it to TransportManager, writes the reply and closes the connection. Each
 * accepted connection gets its own daemon handler thread, so a handler never keeps the JVM alive,
 * and the manager is the only object handlers share.
 */
package ru.branora.transport.backbone.manage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandHandler extends Thread {
    private final Socket socket;

    private static final Logger log = LoggerFactory.getLogger(CommandHandler.class);
    private final TransportManager manager;

    public CommandHandler(final Socket socket, TransportManager manager) {
        this.socket = socket;
        this.manager = manager;
        setDaemon(true);
    }

    private static final String PROBE_PREFIX = "probe.";

    @Override
    public void run() {
        try (InputStream in = socket.getInputStream();
             OutputStream out = socket.getOutputStream()) {

            InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(reader, 8 * 1024);
            StringBuilder sb = new StringBuilder();
            // Reads characters until end of stream, CR or LF, and caps the command at 8192
            // characters. If a client sends more, only the first 8192 are read and no error is
            // raised.
            for (int i = 0; i < 8 * 1024; i++) {
                int receivedByte = br.read();
                if (receivedByte == -1 || receivedByte == '\r' || receivedByte == '\n') {
                    break;
                }
                sb.append((char) receivedByte);
            }
            String command = sb.toString();
            // Trimming removes surrounding spaces, so "  pid  " still matches the pid token.
            command = command.trim();

            log.debug("Получена служебная комманда: {}", command);

            PrintStream ps = new PrintStream(out, false, "UTF-8");
            // The case labels are the manager's token constants, matched exactly and
            // case-sensitively, so "Version" falls through to default.
            switch (command) {
                case TransportManager.SHUTDOWN_TOKEN:
                    // stop ends the process through System.exit, so the lines after the switch do
                    // not run for this command.
                    manager.stop(ps, socket);
                    break;
                case TransportManager.VERSION_TOKEN:
                    TransportManager.printVersion(ps);
                    break;
                case TransportManager.PID_TOKEN:
                    TransportManager.printPid(ps);
                    break;
                case TransportManager.IS_DOWNLOADED:
                    manager.printIsDownloaded(ps);
                    break;
                case TransportManager.UPDATE:
                    manager.printUpdate(ps);
                    break;
                default:
                    // Any other text without the "probe." prefix gets no reply, and the connection
                    // is simply closed.
                    if (command.startsWith(PROBE_PREFIX)) {
                        manager.printProperty(command, ps);
                    }
                    break;
            }
            socket.close();
        } catch (Exception e) {
            log.debug("Ошибка обработки служебной команды:{}", e);
        }
    }
}
