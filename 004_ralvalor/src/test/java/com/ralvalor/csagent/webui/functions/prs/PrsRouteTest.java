package com.ralvalor.csagent.webui.functions.prs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.engine.Agent;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.AgentRoute;
import com.ralvalor.csagent.engine.CSEngine;
import com.ralvalor.csagent.webui.base.entity.AgentParam;
import com.ralvalor.csagent.webui.functions.prs.bean.AccessLogBean;
import com.ralvalor.csagent.webui.functions.prs.dao.AccessLogDao;
import com.ralvalor.csagent.webui.functions.prs.manager.impl.AccessLogManagerImpl;
import com.ralvalor.csagent.webui.functions.prs.packet.LastUpdateTimeReq;
import com.ralvalor.csagent.webui.functions.prs.plugins.AccessLogProcessPlugin;
import com.ralvalor.csagent.webui.functions.prs.routeListener.AccessLogForwardPacketListener;
import com.ralvalor.csagent.webui.functions.prs.routeListener.ConfigSyncBackendPacketListener;
import com.ralvalor.csagent.webui.functions.prs.routeListener.ConfigSyncFrontendPacketListener;

import io.netty.util.concurrent.Future;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Location 1 (swap server) and location 2 (swap client): two engines joined by the HTTP-duplex swap
 * on 127.0.0.1:11300, with the PRS route listeners PrsIntegration registers at each location.
 */
public class PrsRouteTest {

    /** The PAMS stand-in: H2 in Oracle mode; INIT gives it the Oracle catalog view AccessLogDao reads. */
    private static final String PAMS_URL = "jdbc:h2:mem:pams;MODE=Oracle;DB_CLOSE_DELAY=-1;"
            + "INIT=CREATE VIEW IF NOT EXISTS USER_TABLES AS SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA=SCHEMA()";

    private static CSEngine location1;
    private static CSEngine location2;

    @BeforeClass
    public static void startup() throws Exception {
        location1 = new CSEngine();
        SwapConfig server = location1.getSwapConfig();
        server.setCommunicationType(0);
        server.setManagerMode(SwapManager.Mode.Server);
        server.setLocalPort(11300);
        location2 = new CSEngine();
        SwapConfig client = location2.getSwapConfig();
        client.setCommunicationType(0);
        client.setManagerMode(SwapManager.Mode.Client);
        client.setDestHost("127.0.0.1");
        client.setDestPort(11300);

        Future serverUp = location1.startup();
        location2.startup().await(20, TimeUnit.SECONDS);
        serverUp.await(20, TimeUnit.SECONDS);
        assertTrue(location2.getSwapStatus().getConnected());
    }

    @AfterClass
    public static void shutdown() {
        location2.shutdown();
        location1.shutdown();
    }

    private static AgentRoute route(CSEngine engine) throws Exception {
        Field field = CSEngine.class.getDeclaredField("agentRoute");
        field.setAccessible(true);
        return (AgentRoute) field.get(engine);
    }

    private static AccessLogDao.AccessLogProp pams() {
        AccessLogDao.AccessLogProp pams = new AccessLogDao.AccessLogProp();
        pams.setDriverClassName("org.h2.Driver");
        pams.setUrl(PAMS_URL);
        pams.setUsername("pams");
        pams.setPassword("pams");
        return pams;
    }

    /** Sends what the backend listener's timer sends, and waits until location 2 holds location 1's update time. */
    private static void sync(MemoryAgentManager backend, MemoryAgentManager frontend) throws Exception {
        route(location1).send(new LastUpdateTimeReq());
        for (int i = 0; i < 100 && !frontend.lastUpdateTime.equals(backend.lastUpdateTime); i++) {
            Thread.sleep(100);
        }
        assertEquals(backend.lastUpdateTime, frontend.lastUpdateTime);
    }

    @Test
    public void resourceOfLocation1IsSyncedToLocation2() throws Exception {
        MemoryAgentManager backend = new MemoryAgentManager();
        MemoryAgentManager frontend = new MemoryAgentManager();
        location1.addRoutePacketListener(new ConfigSyncBackendPacketListener(backend.proxy(), 60000));
        location2.addRoutePacketListener(new ConfigSyncFrontendPacketListener(frontend.proxy()));

        // as saveOrUpdate.do stores a resource of location 1 at location 1
        AgentParam resource = new AgentParam();
        resource.setId("res-1");
        resource.setBelongGroup(3);
        resource.setAgentType(1);
        resource.setRouteLocal(1);
        resource.setAgentPort(11301);
        resource.setDestHost("127.0.0.1");
        resource.setDestPort(80);
        backend.proxy().addAgentParam(resource);
        sync(backend, frontend);
        assertEquals(Integer.valueOf(0), frontend.params.get("res-1").getRouteLocal());
        assertTrue(frontend.running.contains("res-1"));

        backend.proxy().deleteAgentParam("res-1");
        sync(backend, frontend);
        assertFalse(frontend.params.containsKey("res-1"));
        assertFalse(frontend.running.contains("res-1"));
    }

    @Test
    public void accessLogOfLocation2IsStoredInPams() throws Exception {
        location1.addRoutePacketListener(new AccessLogForwardPacketListener(new AccessLogManagerImpl(pams())));
        AccessLogProcessPlugin plugin = new AccessLogProcessPlugin(null);
        location2.addRoutePacketListener(plugin.getRoutePacketListener());

        Map<String, Object> context = new HashMap<>();
        context.put("auth.identity", "alice");
        plugin.onConnectOver(new Agent(null, new AgentMeta("res-2", 1, false, 11302, "127.0.0.1", 80, false)),
                context, "127.0.0.1:80", true, 1000L, 1500L, 42);

        try (Connection connection = DriverManager.getConnection(PAMS_URL, "pams", "pams")) {
            String sql = "SELECT ACCESS_USER, IS_SUCCESS, CONSUME_TIME, NETWORK_FLOW FROM T_CS_ACCESS_LOG WHERE AGENT_SERVICE_ID = 'res-2'";
            ResultSet row = connection.createStatement().executeQuery(sql);
            for (int i = 0; i < 100 && !row.next(); i++) {
                Thread.sleep(100);
                row = connection.createStatement().executeQuery(sql);
            }
            assertEquals("alice", row.getString(1));
            assertEquals(1, row.getInt(2));
            assertEquals(500, row.getInt(3));
            assertEquals(42, row.getInt(4));
        }
    }

    @Test
    public void accessLogStoreGoesOnAfterAFailedWrite() throws Exception {
        AccessLogManagerImpl store = new AccessLogManagerImpl(pams());
        store.startup();
        try (Connection connection = DriverManager.getConnection(PAMS_URL, "pams", "pams")) {
            store.offer(new AccessLogBean()); // no ID: the insert fails
            AccessLogBean next = new AccessLogBean();
            next.setId("after-failure");
            store.offer(next);
            String sql = "SELECT COUNT(*) FROM T_CS_ACCESS_LOG WHERE ID = 'after-failure'";
            int count = 0;
            for (int i = 0; i < 50 && count == 0; i++, Thread.sleep(100)) {
                ResultSet row = connection.createStatement().executeQuery(sql);
                row.next();
                count = row.getInt(1);
            }
            assertEquals(1, count);
        } finally {
            store.shutdown();
        }
    }
}
