/*
 * Serves clients one at a time on a daemon thread, reading each until it closes its sending side,
 * then recording the text and replying OK; every start clears the record.
 */
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the label print server (lpc_host:lpc_port), a server that drives printers. It
 * takes each print message the app sends, records it in memory and in target/printed-labels.txt,
 * and answers "OK".
 */
public class PrintServer {

    public static final int PORT = 19100;

    /** The messages received, oldest first. */
    public static final List<String> printed = new CopyOnWriteArrayList<>();

    private static ServerSocket socket;

    public static synchronized void start() throws IOException {
        printed.clear();
        if (socket != null) {
            return;
        }
        socket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try (Socket client = socket.accept()) {
                    InputStream in = client.getInputStream();
                    String message = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    printed.add(message);
                    Files.write(Paths.get("target/printed-labels.txt"), (message + "----\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    OutputStream out = client.getOutputStream();
                    out.write("OK\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    System.err.println("print server: " + e);
                }
            }
        }, "print-server");
        accept.setDaemon(true);
        accept.start();
    }
}
