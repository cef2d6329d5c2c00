package com.ralvalor.csagent.agentCore;

import com.ralvalor.csagent.agentCore.consts.PacketSource;
import com.ralvalor.csagent.agentCore.packet.ChannelPacket;
import com.ralvalor.csagent.agentCore.packet.Packet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 处理前台逻辑代理
 */
public class AgentFrontend implements IRoutePacketListener {

    private final AgentRoute agentRoute;
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Keyed by the config id; adding an existing id replaces the previous entry.
     */
    private Map<String, AgentService> agentServiceMap = new HashMap<>();
    private PortListenManager portListenManager;

    public AgentFrontend(AgentRoute agentRoute) {
        this.agentRoute = agentRoute;
        this.agentRoute.addPacketListener(this);
        this.portListenManager = new PortListenManager();
    }

    /**
     * The config is applied before the service is stored, so if updateConfig throws, the service
     * is not added.
     */
    public void addAgentService(AgentServiceConfig agentServiceConfig) throws Exception {
        AgentService agentService = new AgentService(this, portListenManager);
        agentService.updateConfig(agentServiceConfig);
        agentServiceMap.put(agentServiceConfig.getId(), agentService);
    }

    public AgentService getAgentService(String id) {
        return agentServiceMap.get(id);
    }

    /**
     * Returns the map's live key view, so later adds and removes show through it.
     */
    public Set<String> getAgentServiceIds(){
        return agentServiceMap.keySet();
    }

    public boolean isListening() {
        for (AgentService one : agentServiceMap.values()) {
            if (one.isRunning()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isReceive(Packet bean) {
        if (bean instanceof ChannelPacket) {
            // Accepts every ChannelPacket not sent by the frontend itself.
            return ((ChannelPacket) bean).getSource() != PacketSource.Frontend;
        }
        return false;
    }

    @Override
    public void onReceiveFromRoute(Packet packet, AgentRoute route) {
        ChannelPacket bean = (ChannelPacket) packet;
        // Linear scan; the first service that owns the channel id gets the packet.
        Iterator<AgentService> iter = agentServiceMap.values().iterator();
        while (iter.hasNext()) {
            AgentService one = iter.next();
            if (one.containsConnection(bean.getChannelId())) {
                one.onReceiveFromRoute(bean);
                return;
            }
        }
        logger.warn("Ignore packet for {} !! class name is {}", bean.getChannelId(), bean.getClass().getSimpleName());
    }

    public void removeAgentService(String id) throws Exception {
        // An unknown id makes stopAgentService throw before anything is removed.
        stopAgentService(id);
        agentServiceMap.remove(id);
    }

    void sendToRoute(Packet one) {
        // Only ChannelPackets are stamped as Frontend; other packets keep their source.
        if (one instanceof ChannelPacket) {
            ((ChannelPacket) one).setSource(PacketSource.Frontend);
        }
        agentRoute.send(one);
    }

    /**
     * 优雅的结束
     */
    public void shutdown() throws Exception {
        // Every service is shut down, running or not, before the shared port listener manager.
        Iterator<AgentService> iter = agentServiceMap.values().iterator();
        while (iter.hasNext()) {
            AgentService one = iter.next();
            one.shutdown();
        }
        portListenManager.shutdown();
    }


    /**
     * 启动指定的服务
     */
    public void startAgentService(final String id) throws Exception {
        final AgentService agentService = agentServiceMap.get(id);
        // Assert.notNull throws IllegalArgumentException with this message when the id is unknown.
        Assert.notNull(agentService, "id为" + id + "的代理服务不存在");
        if (!agentService.isRunning()) {
            agentService.startup();
        }
    }

    /**
     * 启动正常配置的服务
     */
    public void startup() throws Exception {
        logger.info("Start AgentFrontend....");
        portListenManager.startup();
        for (AgentService one : agentServiceMap.values()) {
            try {
                // Only services whose config status is 1 start automatically; a failure is logged
                // and does not stop the remaining ones.
                if (one.getAgentConfig().getStatus() == 1) {
                    one.startup();
                }
            } catch (Exception e) {
                logger.error("start AgentService {} error!", one.toDesc(), e);
            }
        }
        logger.info("Start AgentFrontend Over!!!");
    }

    /**
     * 停止指定的服务
     */
    public void stopAgentService(String id) throws Exception {
        final AgentService agentService = agentServiceMap.get(id);
        Assert.notNull(agentService, "id为" + id + "的代理服务不存在");
        if (agentService.isRunning()) {
            agentService.shutdown();
        }
    }
}
