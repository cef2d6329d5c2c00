package com.ralvalor.csagent.engine.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: a TCP server on 127.0.0.1 that writes back every byte it reads.
 */
public class EchoServer implements Closeable {

    private final ServerSocket serverSocket;

    public EchoServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        echo(serverSocket.accept());
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "EchoServer-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void echo(final Socket socket) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket s = socket) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // peer gone
                }
            }
        });
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Writes the line and returns the first line read back, or null when the connection is closed
     * first.
     */
    public static String sendLine(Socket socket, String line) throws IOException {
        socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
        socket.getOutputStream().flush();
        StringBuilder rst = new StringBuilder();
        InputStream in = socket.getInputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                return rst.toString();
            }
            rst.append((char) c);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
