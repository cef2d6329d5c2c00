package com.ralvalor.csagent.engine;

import java.util.HashMap;
import java.util.Map;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class EngineRulesTest {

    @Test
    public void utilsNormalisePathsHostsAndUrls() throws Exception {
        MatcherAssert.assertThat(Utils.fixContextPath(null), Matchers.is(""));
        MatcherAssert.assertThat(Utils.fixContextPath("/"), Matchers.is(""));
        MatcherAssert.assertThat(Utils.fixContextPath("hehe"), Matchers.is("/hehe"));
        MatcherAssert.assertThat(Utils.fixContextPath("/hrsystem/"), Matchers.is("/hrsystem"));

        MatcherAssert.assertThat(Utils.extractHost("http://127.0.0.1"), Matchers.is("127.0.0.1"));
        MatcherAssert.assertThat(Utils.extractHost("http://example.org:8080/a/b"), Matchers.is("example.org"));
        MatcherAssert.assertThat(Utils.extractHost("127.0.0.1"), Matchers.is("127.0.0.1"));

        MatcherAssert.assertThat(Utils.fixUrl("example.org/a?b=1").toString(), Matchers.is("http://example.org/a?b=1"));
        MatcherAssert.assertThat(Utils.fixUrl("http://example.org:81/a").getPort(), Matchers.is(81));
        MatcherAssert.assertThat(Utils.fixUrl("http://example.org/a").getPort(), Matchers.is(-1));
    }

    @Test
    public void swapStatusBeforeStartupIsNotConnected() {
        MatcherAssert.assertThat(new CSEngine().getSwapStatus().getConnected(), Matchers.is(false));
    }

    @Test
    public void agentPortKeysByProtocolAndPort() {
        Map<AgentPort, String> map = new HashMap<>();
        map.put(new AgentPort(AgentPort.Protocol.TCP, 1999), "tcp");
        map.put(new AgentPort(AgentPort.Protocol.UDP, 1999), "udp");

        MatcherAssert.assertThat(map.get(new AgentPort(AgentPort.Protocol.TCP, Integer.valueOf(1999))), Matchers.is("tcp"));
        MatcherAssert.assertThat(map.get(new AgentPort(AgentPort.Protocol.UDP, 1999)), Matchers.is("udp"));
        MatcherAssert.assertThat(map.get(new AgentPort(AgentPort.Protocol.TCP, 2000)), Matchers.nullValue());
    }
}
