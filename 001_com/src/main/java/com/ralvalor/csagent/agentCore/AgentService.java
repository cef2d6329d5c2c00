package com.ralvalor.csagent.agentCore;

import com.ralvalor.csagent.agentCore.consts.AgentType;
import com.ralvalor.csagent.agentCore.packet.ChannelPacket;
import com.ralvalor.csagent.agentCore.packet.Packet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代理服务
 */
public class AgentService implements IWidget {
    private final PortListenManager portListenManager;
    private final Map<String, AgentConnection> agentConnectionMap = new HashMap<>();
    private final AgentFrontend agentFrontend;
    private Logger logger = LoggerFactory.getLogger(getClass());
    private AgentServiceConfig config;
    private boolean isRunning;

    public AgentService(AgentFrontend agentFrontend, PortListenManager portListenManager) {
        this.agentFrontend = agentFrontend;
        this.portListenManager = portListenManager;
    }

    public void addConnection(AgentConnection connection) {
        agentConnectionMap.put(connection.id(), connection);
    }

    public Boolean containsConnection(String id) {
        return agentConnectionMap.containsKey(id);
    }

    public AgentServiceConfig getAgentConfig() {
        return config;
    }

    public Integer getAgentPort() {
        return config.getAgentPort();
    }

    public Integer getAgentType() {
        return config.getAgentType();
    }

    public Integer getConnectedCount() {
        return agentConnectionMap.size();
    }

    public AgentConnection getConnection(String id) {
        return agentConnectionMap.get(id);
    }

    public Boolean isRouteLocal() {
        return config.isRouteLocal();
    }

    public Boolean isRunning() {
        return isRunning;
    }

    public void onReceiveFromRoute(ChannelPacket bean) {
        AgentConnection agentConnection = agentConnectionMap.get(bean.getChannelId());
        if (agentConnection != null) {
            agentConnection.onReceiveFromRoute(bean);
        }
    }

    public void removeConnection(AgentConnection connection) {
        agentConnectionMap.remove(connection.id());
    }

    public void sendToRoute(Packet one) {
        // The local flag is taken from the current config on every send.
        one.setLocal(isRouteLocal());
        agentFrontend.sendToRoute(one);
    }

    /**
     * 使用远端发送消息，不管配置如何
     *
     * @param one 要发送的消息
     */
    public void sendToRouteRemote(Packet one) {
        one.setLocal(false);
        agentFrontend.sendToRoute(one);
    }

    @Override
    public void shutdown() throws Exception {
        logger.info("shutdown agentService {} , port {} , routeLocal {}!",
                getAgentConfig().getId(), getAgentPort(), getAgentConfig().isRouteLocal());
        // Closes the channel of every tracked connection, then stops listening on the port.
        Iterator<AgentConnection> conns = agentConnectionMap.values().iterator();
        while (conns.hasNext()) {
            AgentConnection conn = conns.next();
            conn.close();
        }
        portListenManager.unregisterListen(this);
        this.isRunning = false;
    }

    @Override
    public void startup() throws Exception {
        logger.info("startup agentService {} , port {} , type {},routeLocal {} !",
                getAgentConfig().getId(), getAgentPort(), AgentType.toDesc(getAgentType()), getAgentConfig().isRouteLocal());
        portListenManager.registerListen(this);
        this.isRunning = true;
    }

    public String toDesc() {
        return String.format("id:%s,type:%s,port:%s", config.getId(), AgentType.toDesc(config.getAgentType()),
                config.getAgentPort());
    }

    /**
     * The first call only stores the config. Later, a changed port or type shuts the service down
     * without restarting it. Every tracked connection then receives applyNewConfig.
     */
    public void updateConfig(AgentServiceConfig newCfg) throws Exception {
        if (config == null) {
            config = newCfg;
        } else {
            if (!config.getAgentPort().equals(newCfg.getAgentPort())) {
                shutdown();
            }
            if (config.getAgentType() != newCfg.getAgentType()) {
                shutdown();
            }
            config = newCfg;
        }
        Iterator<AgentConnection> conns = agentConnectionMap.values().iterator();
        while (conns.hasNext()) {
            AgentConnection conn = conns.next();
            conn.applyNewConfig();
        }
    }
}
