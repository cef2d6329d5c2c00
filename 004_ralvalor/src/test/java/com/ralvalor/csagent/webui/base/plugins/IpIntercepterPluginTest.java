package com.ralvalor.csagent.webui.base.plugins;

import static org.junit.Assert.assertEquals;

import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.IConnPacketListener;
import com.ralvalor.csagent.webui.base.bean.DefaultAgentMeta;

import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetSocketAddress;

import org.junit.Test;

public class IpIntercepterPluginTest {

    /**
     * Whether a connection from 127.0.0.1 is refused under the strategy, with 127.0.0.1 on the
     * black list (listed) or the white list (listed).
     */
    private boolean refused(int strategy, boolean listed) {
        DefaultAgentMeta meta = new DefaultAgentMeta("a", 3, true, 8080, false);
        meta.setIpFilterStrategy(strategy);
        meta.getBlackIpSet().add(listed ? "127.0.0.1" : "10.0.0.9");
        meta.getWhiteIpSet().add(listed ? "127.0.0.1" : "10.0.0.9");
        EmbeddedChannel channel = new EmbeddedChannel();
        AgentConnection connection = new AgentConnection("c", channel, null) {
            public void applyNewConfig() {}
            public void closeSync() {}
            protected IConnPacketListener newConnPacketListener() { return null; }
            public InetSocketAddress remoteAddress() { return new InetSocketAddress("127.0.0.1", 40000); }
        };
        boolean refused = new IpIntercepterPlugin().activeIntercept(connection, meta, null);
        assertEquals(refused, !channel.isOpen());
        return refused;
    }

    @Test
    public void noneBlackAndWhite() {
        assertEquals(false, refused(0, true));
        assertEquals(true, refused(1, true));
        assertEquals(false, refused(1, false));
        assertEquals(false, refused(2, true));
        assertEquals(true, refused(2, false));
    }
}
