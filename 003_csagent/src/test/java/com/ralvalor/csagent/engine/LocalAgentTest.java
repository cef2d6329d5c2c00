package com.ralvalor.csagent.engine;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.engine.plugins.impl.ConnectionPluginAdapter;
import com.ralvalor.csagent.engine.utils.EchoServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
        sc.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_HTTP_DUPLEX);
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

    @Test
    public void udpForwardSendsASessionsDatagramsFromOneSocketInOrder() throws Exception {
        try (DatagramSocket dest = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
             DatagramSocket sender = new DatagramSocket()) {
            dest.setSoTimeout(10000);
            engine.addAgent(new AgentMeta("udp", 5, true, 45684, "127.0.0.1", dest.getLocalPort(), false));
            try {
                for (int i = 0; i < 50; i++) {
                    byte[] data = String.valueOf(i).getBytes("UTF-8");
                    sender.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 45684));
                }
                Set<Integer> sourcePorts = new HashSet<>();
                for (int i = 0; i < 50; i++) {
                    DatagramPacket got = new DatagramPacket(new byte[16], 16);
                    dest.receive(got);
                    sourcePorts.add(got.getPort());
                    MatcherAssert.assertThat(new String(got.getData(), 0, got.getLength(), "UTF-8"), Matchers.is(String.valueOf(i)));
                }
                MatcherAssert.assertThat(sourcePorts.size(), Matchers.is(1));
            } finally {
                engine.removeAgent("udp");
            }
        }
    }

    @Test
    public void requestInterceptedByPluginIsNotForwarded() throws Exception {
        ConnectionPluginAdapter plugin = new ConnectionPluginAdapter() {
            @Override
            public boolean httpRequestIntercept(AgentConnection conn, AgentMeta config, Map<String, Object> serverContext,
                                                String destHost, int destPort, String destPath) {
                return destPath.endsWith("/blocked");
            }
        };
        engine.addConnectionPlugin(plugin);
        engine.addAgent(new AgentMeta("proxy", 3, true, 45685, false));
        engine.addAgent(new AgentMeta("url", 2, true, 45686, "/u", "127.0.0.1", 12345, "/x", false));
        try {
            // two requests in one write: the blocked one must not reach the server with the other
            MatcherAssert.assertThat(pipelinedRequestLine(45685, "http://127.0.0.1:12345"), Matchers.is("GET http://127.0.0.1:12345/ok HTTP/1.1"));
            MatcherAssert.assertThat(pipelinedRequestLine(45686, "/u"), Matchers.is("GET /x/ok HTTP/1.1"));
        } finally {
            engine.removeConnectionPlugin(plugin);
            engine.removeAgent("proxy");
            engine.removeAgent("url");
        }
    }

    private static String pipelinedRequestLine(int port, String prefix) throws Exception {
        String head = " HTTP/1.1\r\nHost: 127.0.0.1:12345\r\n\r\n";
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            // sendLine's "\n" ends the second request head
            return EchoServer.sendLine(socket, "GET " + prefix + "/blocked" + head + "GET " + prefix + "/ok" + head.substring(0, head.length() - 1)).trim();
        }
    }

    @Test
    public void forwardedRequestsAskTheServerToClose() throws Exception {
        // each request gets its own backend connection: a keep-alive server would hold the next request
        engine.addAgent(new AgentMeta("proxy", 3, true, 45685, false));
        engine.addAgent(new AgentMeta("url", 2, true, 45686, "/u", "127.0.0.1", 12345, "/x", false));
        try {
            MatcherAssert.assertThat(forwardedHead(45685, "http://127.0.0.1:12345/a"), Matchers.hasItem("Connection: close"));
            MatcherAssert.assertThat(forwardedHead(45686, "/u/a"), Matchers.hasItem("Connection: close"));
        } finally {
            engine.removeAgent("proxy");
            engine.removeAgent("url");
        }
    }

    private static Set<String> forwardedHead(int port, String uri) throws Exception {
        Set<String> head = new HashSet<String>();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            String line = EchoServer.sendLine(socket, "GET " + uri + " HTTP/1.1\r\nHost: 127.0.0.1:12345\r\nConnection: keep-alive\r\n\r");
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            while (line != null && !line.trim().isEmpty()) {
                head.add(line.trim());
                line = reader.readLine();
            }
        }
        return head;
    }

    @Test
    public void pluginFailingAtConnectionEndStillClosesThePartner() throws Exception {
        final String[] connId = new String[1];
        ConnectionPluginAdapter plugin = new ConnectionPluginAdapter() {
            @Override
            public boolean activeIntercept(AgentConnection conn, AgentMeta config, Map<String, Object> serverContext) {
                connId[0] = conn.id();
                return false;
            }

            @Override
            public void onConnectOver(Agent agent, Map<String, Object> serverContext, String destAddress, boolean success,
                                      long startTime, long endTime, int networkFlow) {
                throw new IllegalStateException("plugin failure");
            }
        };
        engine.addConnectionPlugin(plugin);
        engine.addAgent(new AgentMeta("failing", 1, true, 45687, "127.0.0.1", 12345, false));
        try {
            try (Socket socket = new Socket("127.0.0.1", 45687)) {
                socket.setSoTimeout(10000);
                MatcherAssert.assertThat(EchoServer.sendLine(socket, "over"), Matchers.is("over"));
            }
            for (int i = 0; i < 50 && engine.getAgentBackend().getConnection(connId[0]) != null; i++) {
                Thread.sleep(100);
            }
            MatcherAssert.assertThat(engine.getAgentBackend().getConnection(connId[0]), Matchers.nullValue());
        } finally {
            engine.removeConnectionPlugin(plugin);
            engine.removeAgent("failing");
        }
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
