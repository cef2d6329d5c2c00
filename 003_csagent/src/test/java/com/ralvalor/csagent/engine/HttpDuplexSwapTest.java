package com.ralvalor.csagent.engine;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.engine.utils.EchoServer;

import io.netty.util.concurrent.Future;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

/**
 * Two engines joined by the HTTP-duplex swap (server on 11000, as CSAgentTools' duplex configs);
 * a TCP-forward agent on the client engine reaches an echo server through the server engine.
 */
public class HttpDuplexSwapTest {

    @Test
    public void tcpForwardAcrossHttpDuplexSwap() throws Exception {
        CSEngine server = new CSEngine();
        SwapConfig ss = server.getSwapConfig();
        ss.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_HTTP_DUPLEX);
        ss.setManagerMode(SwapManager.Mode.Server);
        ss.setLocalPort(11000);

        CSEngine client = duplexClient();

        try (EchoServer echo = new EchoServer(12345)) {
            Future serverUp = server.startup();
            client.startup().await(20, TimeUnit.SECONDS);
            serverUp.await(20, TimeUnit.SECONDS);
            MatcherAssert.assertThat(client.getSwapStatus().getConnected(), Matchers.is(true));

            client.addAgent(new AgentMeta("1", 1, false, 45678, "127.0.0.1", 12345, false));
            try (Socket socket = new Socket("127.0.0.1", 45678)) {
                socket.setSoTimeout(20000);
                MatcherAssert.assertThat(EchoServer.sendLine(socket, "over duplex"), Matchers.is("over duplex"));
            }
        } finally {
            client.shutdown();
            server.shutdown();
        }
    }

    private static CSEngine duplexClient() {
        CSEngine client = new CSEngine();
        SwapConfig cs = client.getSwapConfig();
        cs.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_HTTP_DUPLEX);
        cs.setManagerMode(SwapManager.Mode.Client);
        cs.setDestHost("127.0.0.1");
        cs.setDestPort(11000);
        return client;
    }

    @Test
    public void clientShutDownWhileRetryingConnectsNoMore() throws Exception {
        CSEngine client = duplexClient();
        // nothing listens yet: the connect fails and the route retries 10 s later
        client.startup().await(10, TimeUnit.SECONDS);
        client.shutdown();
        try (ServerSocket peer = new ServerSocket(11000)) {
            peer.setSoTimeout(12000);
            peer.accept().close();
            throw new AssertionError("the stopped client connected again");
        } catch (SocketTimeoutException expected) {
            // no retry after the shutdown
        }
    }
}
