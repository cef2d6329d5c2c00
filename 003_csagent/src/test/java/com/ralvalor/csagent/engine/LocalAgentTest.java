package com.ralvalor.csagent.engine;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.engine.utils.EchoServer;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One engine with route-local agents; its HTTP-duplex server swap never gets a peer.
 */
public class LocalAgentTest {

    private static CSEngine engine;
    private static EchoServer echoServer;

    @BeforeClass
    public static void beforeClass() throws Exception {
        engine = new CSEngine();
        SwapConfig sc = engine.getSwapConfig();
        sc.setCommunicationType(0);
        sc.setManagerMode(SwapManager.Mode.Server);
        try (ServerSocket free = new ServerSocket(0)) {
            sc.setLocalPort(free.getLocalPort());
        }
        engine.startup();
        echoServer = new EchoServer(12345);
    }

    @AfterClass
    public static void afterClass() throws Exception {
        echoServer.close();
        engine.shutdown();
    }

    @Test
    public void tcpForwardWithHttpDisabledClosesOnHttpButForwardsOtherData() throws Exception {
        engine.addAgent(new AgentMeta("tcp", 1, true, 45678, "127.0.0.1", 12345, true));
        try (Socket plain = new Socket("127.0.0.1", 45678); Socket http = new Socket("127.0.0.1", 45678)) {
            plain.setSoTimeout(10000);
            http.setSoTimeout(10000);
            MatcherAssert.assertThat(EchoServer.sendLine(plain, "hello"), Matchers.is("hello"));
            MatcherAssert.assertThat(EchoServer.sendLine(http, "GET / HTTP/1.1"), Matchers.nullValue());
        } finally {
            engine.removeAgent("tcp");
        }
    }

    @Test
    public void urlForwardAnswersUnknownPathWith404() throws Exception {
        engine.addAgent(new AgentMeta("url", 2, true, 45679, "/known", "127.0.0.1", 12345, "/x", false));
        try (Socket socket = new Socket("127.0.0.1", 45679)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("GET /other HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes("UTF-8"));
            InputStream in = socket.getInputStream();
            byte[] head = new byte[12];
            int n = 0;
            for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; ) {
                n += r;
            }
            MatcherAssert.assertThat(new String(head, 0, n, "UTF-8"), Matchers.is("HTTP/1.1 404"));
        } finally {
            engine.removeAgent("url");
        }
    }

    @Test
    public void urlForwardJoinsContextsWithOneSlash() throws Exception {
        engine.addAgent(new AgentMeta("res", 2, true, 45680, "/res-web", "127.0.0.1", 12345, "", false));
        engine.addAgent(new AgentMeta("app", 2, true, 45680, "/app", "127.0.0.1", 12345, "/svc", false));
        engine.addAgent(new AgentMeta("hr", 2, true, 45680, "/hr", "127.0.0.1", 12345, "/hrsystem/", false));
        engine.addAgent(new AgentMeta("root", 2, true, 45681, "/", "127.0.0.1", 12345, "/hrsystem/", false));
        try {
            MatcherAssert.assertThat(forwardedRequestLine(45680, "/res-web/one.txt"), Matchers.is("GET /one.txt HTTP/1.1"));
            MatcherAssert.assertThat(forwardedRequestLine(45680, "/res-web"), Matchers.is("GET / HTTP/1.1"));
            MatcherAssert.assertThat(forwardedRequestLine(45680, "/app/x?q=1"), Matchers.is("GET /svc/x?q=1 HTTP/1.1"));
            MatcherAssert.assertThat(forwardedRequestLine(45680, "/hr/x"), Matchers.is("GET /hrsystem/x HTTP/1.1"));
            MatcherAssert.assertThat(forwardedRequestLine(45681, "/index.html"), Matchers.is("GET /hrsystem/index.html HTTP/1.1"));
        } finally {
            for (String id : new String[] {"res", "app", "hr", "root"}) {
                engine.removeAgent(id);
            }
        }
    }

    /** Sends a GET through a URL forward to the echo server and returns the request line that reached it. */
    private static String forwardedRequestLine(int port, String path) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            // sendLine's "\n" ends the request head
            return EchoServer.sendLine(socket, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r").trim();
        }
    }

    @Test
    public void portChangeOfRunningAgentReleasesOldPort() throws Exception {
        engine.addAgent(new AgentMeta("moved", 1, true, 45682, "127.0.0.1", 12345, false));
        try {
            engine.updateAgentMeta(new AgentMeta("moved", 1, true, 45683, "127.0.0.1", 12345, false));
            try (Socket socket = new Socket("127.0.0.1", 45683)) {
                socket.setSoTimeout(10000);
                MatcherAssert.assertThat(EchoServer.sendLine(socket, "moved"), Matchers.is("moved"));
            }
            assertRefused(45682);
        } finally {
            engine.removeAgent("moved");
        }
        assertRefused(45683);
    }

    private static void assertRefused(int port) throws Exception {
        // NIO closes an unbound listen socket only at its selector's next select, a moment later
        for (int i = 0; i < 50; i++, Thread.sleep(20)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // still listening
            } catch (ConnectException expected) {
                return;
            }
        }
        throw new AssertionError("port " + port + " still listens");
    }
}
