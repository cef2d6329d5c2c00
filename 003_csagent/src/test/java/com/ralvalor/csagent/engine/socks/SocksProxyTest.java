package com.ralvalor.csagent.engine.socks;

import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.utils.CSAgentTools;
import com.ralvalor.csagent.engine.utils.EchoServer;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SOCKS5 agent (type 4) on the client engine; the CONNECT is made by the server engine across the
 * FTP-simplex swap.
 */
public class SocksProxyTest {

    private static CSAgentTools agentTools;

    @BeforeClass
    public static void beforeClass() throws Exception {
        agentTools = new CSAgentTools();
        agentTools.startCSAgent();
        agentTools.getClientEngine().addAgent(new AgentMeta("1", 4, false, 45678, false));
    }

    @AfterClass
    public static void afterClass() {
        agentTools.stopCSAgent();
    }

    /**
     * Runs the no-auth handshake and a CONNECT to 127.0.0.1:port; returns the reply code
     * (0 = succeeded).
     */
    private static int connect(Socket socket, int port) throws Exception {
        socket.setSoTimeout(30000);
        OutputStream out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        out.write(new byte[]{5, 1, 0});
        byte[] method = new byte[2];
        in.readFully(method);
        MatcherAssert.assertThat(method, Matchers.is(new byte[]{5, 0}));
        out.write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
        byte[] reply = new byte[10];
        in.readFully(reply);
        return reply[1];
    }

    @Test
    public void connectSucceedsAndRelaysData() throws Exception {
        try (EchoServer echo = new EchoServer(12345); Socket socket = new Socket("127.0.0.1", 45678)) {
            MatcherAssert.assertThat(connect(socket, 12345), Matchers.is(0));
            MatcherAssert.assertThat(EchoServer.sendLine(socket, "via socks"), Matchers.is("via socks"));
        }
    }

    @Test
    public void connectToClosedPortGetsFailureReply() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 45678)) {
            MatcherAssert.assertThat(connect(socket, 12346), Matchers.not(0));
        }
    }
}
