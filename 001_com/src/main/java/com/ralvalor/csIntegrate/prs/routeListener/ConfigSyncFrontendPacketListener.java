package com.ralvalor.csIntegrate.prs.routeListener;

import com.google.common.collect.Sets;
import com.ralvalor.csIntegrate.prs.packet.ConfigSyncPacket;
import com.ralvalor.csIntegrate.prs.packet.LastUpdateTimeReq;
import com.ralvalor.csIntegrate.prs.packet.LastUpdateTimeResp;
import com.ralvalor.csIntegrate.prs.packet.UpdateConfigListReq;
import com.ralvalor.csagent.agentCore.AgentRoute;
import com.ralvalor.csagent.agentCore.IRoutePacketListener;
import com.ralvalor.csagent.agentCore.IWidget;
import com.ralvalor.csagent.agentCore.packet.Packet;
import com.ralvalor.csagent.agentServer.bean.AgentConfigBean;
import com.ralvalor.csagent.util.Collections3;
import com.ralvalor.csagent.util.ICallback;
import com.ralvalor.csagent.util.JsonUtils;
import com.ralvalor.csagent.web.port.manager.AgentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frontend side of config sync. It answers time queries and replaces its agent list with the one
 * pushed by the backend.
 */
public class ConfigSyncFrontendPacketListener implements IRoutePacketListener, IWidget {
    Logger log = LoggerFactory.getLogger(this.getClass());
    private AgentManager     agentManager;

    /**
     * A single thread applies updates one at a time, in arrival order.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    public ConfigSyncFrontendPacketListener(final AgentManager agentManager) {
        this.agentManager = agentManager;
    }

    @Override
    public boolean isReceive(final Packet packet) {
        return packet instanceof ConfigSyncPacket;
    }

    @Override
    public void onReceiveFromRoute(final Packet packet, final AgentRoute route) {
        // Time queries are answered on the calling thread; only list updates are queued.
        if (packet instanceof LastUpdateTimeReq) {
            log.debug("receive LastUpdateTimeReq from backend listener");
            LastUpdateTimeResp bean = new LastUpdateTimeResp();
            Long lastUpdateTime = agentManager.getAgentConfigLastUpdateTime();
            bean.setLastUpdateTime(lastUpdateTime);
            log.debug("send LastUpdateTimeResp to frontend listener : " + lastUpdateTime);
            route.send(bean);
        } else if (packet instanceof UpdateConfigListReq) {
            log.debug("receive UpdateConfigListReq from backend listener " + ((UpdateConfigListReq) packet).getLastUpdateTime());
            UpdateConfigListReq updateConfigListReq = (UpdateConfigListReq) packet;

            executorService.submit(new UpdateTask(updateConfigListReq));
        }
    }

    @Override
    public void shutdown() throws Exception {
        executorService.shutdownNow();
    }

    @Override
    public void startup() throws Exception {

    }

    private class UpdateTask implements Runnable{
        private final UpdateConfigListReq req;

        public UpdateTask(UpdateConfigListReq updateConfigListReq) {
            this.req = updateConfigListReq;
        }

        @Override
        public void run() {
            Long lastUpdateTime = req.getLastUpdateTime();
            Long agentConfigLastUpdateTime = agentManager.getAgentConfigLastUpdateTime();
            // Checked again at run time, so a queued duplicate of an already applied list is
            // skipped. A null time in the request throws NullPointerException here.
            if (!lastUpdateTime.equals(agentConfigLastUpdateTime)) {
                log.debug("begin process UpdateConfigList");
                String configListString = req.getConfigListString();
                List<AgentConfigBean> tmp = JsonUtils.readValue(configListString, ArrayList.class, AgentConfigBean.class);
                updateConfigList(lastUpdateTime, tmp);
                log.debug("end process UpdateConfigList");
            } else {
                log.debug("time same, no need update!");
            }
        }
    }

    private void updateConfigList(final Long lastUpdateTime, final List<AgentConfigBean> configs) {
        // Ids from the incoming list; local agents whose id is absent are deleted below.
        final Set<String> newKeySet = Sets.newHashSet();

        // 将 routeLocal 取反（0 与 1 互换）
        Collections3.each(configs, new ICallback<AgentConfigBean>() {
            @Override
            public void doWork(final int index, final AgentConfigBean agentConfigBean) {
                newKeySet.add(agentConfigBean.getId());
                // Values other than 0 and 1 pass through unchanged.
                if (agentConfigBean.getRouteLocal() == 0) {
                    agentConfigBean.setRouteLocal(1);
                } else if (agentConfigBean.getRouteLocal() == 1) {
                    agentConfigBean.setRouteLocal(0);
                }
            }
        });

        // Deletes run before adds and updates. A failure on one agent is logged and skipped, so
        // the rest still sync.
        List<AgentConfigBean> olds = agentManager.queryAgentList();
        for (AgentConfigBean one : olds) {
            String oldId = one.getId();
            try {
                if (!newKeySet.contains(oldId)) {
                    // delete
                    log.debug("delete agentService " + oldId);
                    agentManager.delAgent(oldId);
                }
            } catch (Exception e) {
                log.error( "同步功能，删除代理服务出错!"+oldId);
            }
        }

        for (AgentConfigBean one : configs) {
            String newId = one.getId();
            try {
                if (agentManager.hasAgent(newId)) {
                    // update
                    log.debug("update agentService " + newId);
                    agentManager.updateAgent(one);
                } else {
                    // add
                    log.debug("add agentService " + newId);
                    agentManager.addNewAgent(one);
                }
            } catch (Exception e) {
                log.error( "同步功能，增加/更新代理服务出错!"+newId);
            }
        }

        // Stored even if some agents failed, so later polls see equal times and do not resend the
        // list.
        agentManager.setAgentConfigLastUpdateTime(lastUpdateTime);
    }
}
