/*
 * Runs the frontend side of the configuration sync. A LastUpdateTimeReq is answered at once with
 * the local last update time. An UpdateConfigListReq is queued to a single-thread executor, so
 * updates apply one at a time in arrival order. Each update task rechecks the time, then replaces
 * the local PRS-group agent parameters with the received list, flipping each entry's routeLocal
 * between 0 and 1. It stores the sender's time only when every step succeeded. The executor is
 * created with the object and shut down by close.
 */
package com.ralvalor.csagent.webui.functions.prs.routeListener;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ralvalor.common.util.Collections3;
import com.ralvalor.common.util.ICallback;
import com.ralvalor.common.util.JsonUtils;
import com.ralvalor.csagent.engine.AgentRoute;
import com.ralvalor.csagent.engine.IRoutePacketListener;
import com.ralvalor.csagent.engine.packet.Packet;
import com.ralvalor.csagent.webui.base.entity.AgentParam;
import com.ralvalor.csagent.webui.base.manager.AgentManager;
import com.ralvalor.csagent.webui.base.utils.AgentGroup;
import com.ralvalor.csagent.webui.functions.prs.PrsModuleStatus;
import com.ralvalor.csagent.webui.functions.prs.packet.ConfigSyncPacket;
import com.ralvalor.csagent.webui.functions.prs.packet.LastUpdateTimeReq;
import com.ralvalor.csagent.webui.functions.prs.packet.LastUpdateTimeResp;
import com.ralvalor.csagent.webui.functions.prs.packet.UpdateConfigListReq;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigSyncFrontendPacketListener implements IRoutePacketListener {

    Logger log = LoggerFactory.getLogger(this.getClass());

    private AgentManager agentManager;

    public ConfigSyncFrontendPacketListener(AgentManager agentManager) {
        this.agentManager = agentManager;
    }

    @Override
    public boolean isReceive(Packet packet) {
        return packet instanceof ConfigSyncPacket;
    }


    @Override
    public void init(AgentRoute agentRoute) {
    }

    @Override
    public void close() {
        executorService.shutdownNow();
        executorService = null;
    }

    /**
     * Created at construction rather than in init; its single thread keeps update tasks from
     * overlapping on agentManager.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public void onReceiveFromRoute(final Packet packet, final AgentRoute agentRoute) {
        PrsModuleStatus.ResourceSync_ReceiveLastPacketTime.setTime(System.currentTimeMillis());
        if (packet instanceof LastUpdateTimeReq) {
            log.debug("receive LastUpdateTimeReq from backend listener");
            LastUpdateTimeResp bean = new LastUpdateTimeResp();
            // Answered on the calling thread, since it only reads the stored time.
            Long lastUpdateTime = agentManager.getAgentParamLastUpdateTime();
            bean.setLastUpdateTime(lastUpdateTime);
            log.debug("send LastUpdateTimeResp to frontend listener : " + lastUpdateTime);
            agentRoute.send(bean);
        } else if (packet instanceof UpdateConfigListReq) {
            log.debug("receive UpdateConfigListReq from backend listener " + ((UpdateConfigListReq) packet).getLastUpdateTime());
            UpdateConfigListReq updateConfigListReq = (UpdateConfigListReq) packet;
            // Handed off to the executor because applying a list adds, deletes, starts and stops
            // agents.
            executorService.submit(new UpdateTask(updateConfigListReq));
        }
    }

    @Override
    public void routeSwapDisconnected() {
    }


    private class UpdateTask implements Runnable {
        private final UpdateConfigListReq req;

        public UpdateTask(UpdateConfigListReq updateConfigListReq) {
            req = updateConfigListReq;
        }

        @Override
        public void run() {
            Long lastUpdateTime = req.getLastUpdateTime();
            Long agentConfigLastUpdateTime = agentManager.getAgentParamLastUpdateTime();
            // Rechecked at run time because an earlier queued task may already have stored this
            // time; equals compares values, so two boxed Longs of 5000 match.
            if (!lastUpdateTime.equals(agentConfigLastUpdateTime)) {
                log.debug("begin process UpdateConfigList");
                try {
                    String configListString = req.getConfigListString();
                    // A parse failure lands in the catch below and leaves the stored time
                    // unchanged.
                    List<AgentParam> tmp = JsonUtils.readValue(configListString, ArrayList.class, AgentParam.class);
                    updateConfigList(lastUpdateTime, tmp);
                    log.debug("end process UpdateConfigList");
                } catch (Exception e) {
                    log.error("updateConfigList error!", e);
                }
            } else {
                log.debug("time same, no need update!");
            }
        }
    }

    /**
     * Order matters: flip routeLocal, delete stale group 3 entries, add or update the rest, then
     * store the time. The time is stored only if no delete, add or update failed, so the next
     * request sees a mismatch and the full list is sent again.
     */
    private void updateConfigList(Long lastUpdateTime, List<AgentParam> configs) {
        // Ids from the received list; any local PRS-group entry whose id is absent here is deleted
        // below.
        final Set<String> newKeySet = Sets.newHashSet();
        Collections3.each(configs, new ICallback<AgentParam>() {
            @Override
            public void doWork(int i, AgentParam agentConfigBean) {
                // The id is collected before the flip; the flip changes the parsed objects that
                // are later passed to add or update.
                newKeySet.add(agentConfigBean.getId());
                //配置同步的agent要反向处理
                if (agentConfigBean.getRouteLocal() == 0) {
                    // E.g. a received 0 becomes 1 and a received 1 becomes 0; any other value is
                    // kept as sent.
                    agentConfigBean.setRouteLocal(1);
                } else if (agentConfigBean.getRouteLocal() == 1) {
                    agentConfigBean.setRouteLocal(0);
                }
            }
        });

        // Snapshot taken before any change, so entries added later in this method are never
        // considered for deletion.
        List<AgentParam> olds = Lists.newArrayList(Iterables.filter(agentManager.getAgentParamList(), new Predicate<AgentParam>() {
            @Override
            public boolean apply(AgentParam input) {
                return input.getBelongGroup() == AgentGroup.PRS;
            }
        }));

        // Collects ids whose delete, add, update, start or stop threw; a non-empty set makes the
        // method throw before storing the time.
        Set<String> ids = Sets.newHashSet();

        for (AgentParam one : olds) {
            String oldId = one.getId();
            try {
                // Only group 3 entries can be deleted here. A failed delete is logged and does not
                // stop the loop, but it blocks the time update like a failed add or update.
                if (!newKeySet.contains(oldId)) {
                    // 已经不存在了，则删除
                    log.debug("delete agentService " + oldId);
                    agentManager.stopAgent(oldId);
                    agentManager.deleteAgentParam(oldId);
                }
            } catch (Exception e) {
                ids.add(oldId);
                log.error("同步功能，删除代理服务出错!" + oldId, e);
            }
        }

        for (AgentParam one : configs) {
            String newId = one.getId();
            try {
                // Updates when the id already exists and adds otherwise; either way the agent is
                // then started or stopped by its status.
                if (agentManager.hasAgentParam(newId)) {
                    log.debug("update agentService " + newId);
                    agentManager.updateAgentParam(one);
                } else {
                    log.debug("add agentService " + newId);
                    agentManager.addAgentParam(one);
                }
                // Status 1 starts the agent; any other value, such as 0 or 2, stops it.
                if (one.getStatus() == 1) {
                    agentManager.startAgent(newId);
                } else {
                    agentManager.stopAgent(newId);
                }
            } catch (Exception e) {
                ids.add(newId);
                log.error("同步功能，增加/更新代理服务出错!" + newId, e);
            }

        }
        if (!ids.isEmpty()) {
            // Caught and logged by UpdateTask.run; the entries that did succeed stay applied,
            // since nothing is rolled back.
            throw new RuntimeException("failure ids :" + ids.toString());
        }
        // After this, later LastUpdateTimeReq answers carry the backend's time, so the backend
        // finds the times equal and stops pushing.
        agentManager.setAgentParamLastUpdateTime(lastUpdateTime);
        PrsModuleStatus.ResourceSync_ResourceLastUpdateTime.setTime(lastUpdateTime);

    }
}
