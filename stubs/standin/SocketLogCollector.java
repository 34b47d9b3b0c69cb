/*
 * STAND-IN for the socket log collector that LoggerSocketControler writes to: not that
 * collector. It accepts connections, prints each record (one JSON line) it receives and keeps it.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.SocketLogCollector [-Dsocketlog.port=4560]
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SocketLogCollector {
    private final ServerSocket server;
    private final List<String> records = Collections.synchronizedList(new ArrayList<>());

    public SocketLogCollector(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread reader = new Thread(() -> read(socket));
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void read(Socket socket) {
        try (BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                System.out.println("SocketLogCollector: " + line);
                records.add(line);
            }
        } catch (IOException e) {
            // connection gone
        }
    }

    /** The records taken so far, oldest first. */
    public List<String> records() {
        return records;
    }

    public void stop() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("socketlog.port", "4560"));
        new SocketLogCollector(port);
        System.out.println("Socket log collector listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
