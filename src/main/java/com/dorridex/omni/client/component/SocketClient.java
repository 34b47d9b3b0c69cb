/*
 * Keeps one TCP connection to a log collector, opened on the first send and reused after that. The
 * settings only take effect when a socket is opened, so they must be set before the first send to
 * apply to it. Both methods are synchronized, so concurrent sends cannot interleave their bytes or
 * race on creating the socket.
 */
package com.dorridex.omni.client.component;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A TCP connection to the socket log collector, opened at the first send.
 */
public class SocketClient {
    private String remoteHost;
    private int remotePort;
    private int timeOut;
    private boolean keepAlive;
    private int soTimeout;
    private Socket socket;

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * Milliseconds to wait for the connection.
     */
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    /**
     * Writes the text as UTF-8.
     */
    public synchronized void send(String message) throws IOException {
        // A new socket is made when none exists yet or after close(), so a send that follows
        // close() reconnects.
        if (socket == null || socket.isClosed()) {
            socket = new Socket();
            socket.setKeepAlive(keepAlive);
            socket.setSoTimeout(soTimeout);
            // If setTimeOut was never called, timeOut is 0, which Socket.connect treats as no
            // limit.
            socket.connect(new InetSocketAddress(remoteHost, remotePort), timeOut);
        }
        OutputStream output = socket.getOutputStream();
        output.write(message.getBytes(StandardCharsets.UTF_8));
        // Flushing after each write pushes every message out at once instead of leaving it
        // buffered.
        output.flush();
    }

    public synchronized void close() throws IOException {
        // The field is kept after closing, so the next send sees isClosed() and opens a new
        // connection.
        if (socket != null) {
            socket.close();
        }
    }
}
