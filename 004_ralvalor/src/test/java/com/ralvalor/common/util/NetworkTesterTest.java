package com.ralvalor.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

public class NetworkTesterTest {

    @Test
    public void listeningPort() throws Exception {
        ServerSocket server = new ServerSocket(0);
        try {
            assertTrue(NetworkTester.connectDirectTest("127.0.0.1", server.getLocalPort(), 1000));
            assertFalse(NetworkTester.isLocalPortAvailable(server.getLocalPort()));
        } finally {
            server.close();
        }
    }

    @Test
    public void portWithoutListener() throws Exception {
        ServerSocket server = new ServerSocket(0);
        int port = server.getLocalPort();
        server.close();

        assertFalse(NetworkTester.connectDirectTest("127.0.0.1", port, 1000));
        assertTrue(NetworkTester.isLocalPortAvailable(port));
    }
}
