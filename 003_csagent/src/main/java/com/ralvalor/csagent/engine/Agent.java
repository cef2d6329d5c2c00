/*
 * Keeps the live connections of one listening agent in a concurrent map keyed by connection id,
 * and forwards each packet coming back from the route to the connection with the packet's channel
 * id. The agent's settings sit in a replaceable AgentMeta, while idle limits come from the
 * frontend's EngineParams. The timeout sweep, config pushes and close-all calls each walk the
 * current map.
 */
package com.ralvalor.csagent.engine;

import com.google.common.collect.Maps;
import com.ralvalor.csagent.engine.bean.EngineParams;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.engine.packet.ChannelPacket;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一个服务端口会监听产生一个agent，本类对应这个agent的运行时数据结构
 */
public class Agent {
    private Logger logger = LoggerFactory.getLogger(getClass());

    // 此agent下的一系列连接，key: connectId --连接Id
    private final ConcurrentMap<String, AgentConnection> agentConnectionMap = Maps.newConcurrentMap();

    private final AgentFrontend agentFrontend;
    private AgentMeta meta;
    /**
     * Only addConnection touches this counter, so it counts connections added over the agent's
     * life, while getConnectionCount gives the live map size.
     */
    private AtomicInteger connectedCount = new AtomicInteger(0);

    public Agent(AgentFrontend agentFrontend, AgentMeta agentMeta) {
        this.agentFrontend = agentFrontend;
        this.meta = agentMeta;
    }

    public void applyNewConfig() {
        for (AgentConnection conn : agentConnectionMap.values()) {
            conn.applyNewConfig();
        }
    }

    /**
     * 按agent类型检查连接超时，类型5为udp，其余为tcp
     */
    public void checkConnectionTimeout() {
        for (AgentConnection conn : agentConnectionMap.values()) {
            Integer idleMillis;
            // The choice depends on the agent type, not on the connection, so every connection of
            // one agent gets the same limit. The Integer is unboxed to long for checkTimeout, so
            // the setting must not be null.
            if (AgentType.UdpForward == getAgentType()) {
                //udp
                idleMillis = getEngineParams().getUdpSessionIdleMillis();
            } else {
                //tcp
                idleMillis = getEngineParams().getConnectIdleMillis();
            }
            conn.checkTimeout(idleMillis);
        }
    }

    public EngineParams getEngineParams() {
        return agentFrontend.getEngineParams();
    }

    void addConnection(AgentConnection connection) {
        // A second connection with the same id replaces the first in the map but still raises
        // connectedCount.
        agentConnectionMap.put(connection.id(), connection);
        connectedCount.incrementAndGet();
    }

    public Boolean containsConnection(String id) {
        return agentConnectionMap.containsKey(id);
    }

    public AgentMeta getAgentMeta() {
        return meta;
    }

    public Integer getAgentPort() {
        return meta.getAgentPort();
    }

    public Integer getAgentType() {
        return meta.getAgentType();
    }

    public Integer getConnectionCount() {
        return agentConnectionMap.size();
    }

    public int getConnectedCount() {
        return connectedCount.get();
    }

    public AgentConnection getConnection(String id) {
        return agentConnectionMap.get(id);
    }

    /**
     * 同时仅有一条路由起作用
     */
    public Boolean isRouteLocal() {
        return meta.isRouteLocal();
    }

    //将从route接收到的数据转发给connection
    public void onReceiveFromRoute(final ChannelPacket bean) {
        // Runs on the caller's thread, unlike the backend, which hands packets to the channel's
        // event loop.
        final AgentConnection agentConnection = agentConnectionMap.get(bean.getChannelId());
        //可能会丢失packet
        if (agentConnection != null) {
            agentConnection.onReceiveFromRoute(bean);
        }
    }

    void removeConnection(String connId) {
        // Leaves connectedCount unchanged.
        agentConnectionMap.remove(connId);
    }

    public void closeAllConnection() {
        logger.info("closeAllConnection agentService {} , port {} , routeLocal {}!",
                getAgentMeta().getId(), getAgentPort(), getAgentMeta().isRouteLocal());
        for (AgentConnection conn : agentConnectionMap.values()) {
            // This loop does not remove entries from the map.
            conn.closeSync();
        }
    }

    public String toDesc() {
        return String.format("id:%s,type:%s,port:%s",
                meta.getId(), AgentType.toDesc(meta.getAgentType()), meta.getAgentPort());
    }

    public void resetMeta(AgentMeta newCfg) {
        // Only swaps the reference; the port and type getters then read the new meta, but open
        // connections are not notified by this call.
        this.meta = newCfg;
    }
}
