/*
 * Builds one access log entry for each finished connection and either queues it locally or sends
 * it as a JSON packet over the agent route. When the constructor is given a store manager, entries
 * go straight to it. When it is given null, entries are sent over the route that the listener's
 * init captured. In that case the listener from getRoutePacketListener must be registered and
 * initialized before any connection ends. That listener accepts no packets; it only records the
 * route.
 */
package com.ralvalor.csagent.webui.functions.prs.plugins;

import com.ralvalor.common.util.JsonUtils;
import com.ralvalor.csagent.engine.Agent;
import com.ralvalor.csagent.engine.AgentRoute;
import com.ralvalor.csagent.engine.IRoutePacketListener;
import com.ralvalor.csagent.engine.Utils;
import com.ralvalor.csagent.engine.packet.Packet;
import com.ralvalor.csagent.engine.plugins.impl.ConnectionPluginAdapter;
import com.ralvalor.csagent.webui.functions.prs.PrsModuleStatus;
import com.ralvalor.csagent.webui.functions.prs.bean.AccessLogBean;
import com.ralvalor.csagent.webui.functions.prs.manager.AccessLogManager;
import com.ralvalor.csagent.webui.functions.prs.packet.AccessLogPacket;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.springframework.util.StringUtils;

public class AccessLogProcessPlugin extends ConnectionPluginAdapter {

    private AccessLogManager storeService;

    public AccessLogProcessPlugin(AccessLogManager storeService) {
        this.storeService = storeService;
    }

    private AgentRoute route;

    private IRoutePacketListener routePacketListener = new IRoutePacketListener() {
        @Override
        public boolean isReceive(Packet packet) {
            return false;
        }

        @Override
        public void init(AgentRoute agentRoute) {
            route = agentRoute;
        }

        @Override
        public void close() {
        }

        @Override
        public void onReceiveFromRoute(Packet packet, AgentRoute agentRoute) {

        }

        @Override
        public void routeSwapDisconnected() {

        }
    };

    public IRoutePacketListener getRoutePacketListener() {
        return routePacketListener;
    }

    private byte SUCCESS = 1;
    private byte FAILURE = 0;

    private String getAccessUser(Map<String, Object> context) {
        // Commons-lang ObjectUtils.toString turns a missing key into an empty string rather than
        // null.
        return ObjectUtils.toString(context.get("auth.identity"));
    }

    private String getAccessUserType(Map<String, Object> context) {
        return ObjectUtils.toString(context.get("auth.identityType"));
    }

    @Override
    public void onConnectOver(Agent agent, Map<String, Object> context, String destAddress, boolean success, long startTime, long endTime, int networkFlow) {
        AccessLogBean alb = new AccessLogBean();
        alb.setAgentServiceId(agent.getAgentMeta().getId());
        // Milliseconds, since startTime is also used as a Date; e.g. start 1000 and end 1250 give
        // 250.
        alb.setConsumeTime((int) (endTime - startTime));
        if (StringUtils.hasText(destAddress)) {
            // Only addresses longer than 1010 characters are cut, and then to 1000; a
            // 1005-character address is kept whole.
            if (destAddress.length() > 1010) {  //截断过长的目标地址
                destAddress = destAddress.substring(0, 1000);
            }
            alb.setDestAddress(destAddress);
        }
        alb.setIsSuccess(success ? SUCCESS : FAILURE);
        alb.setNetworkFlow(networkFlow);
        if (context != null) {
            alb.setAccessUser(getAccessUser(context));
            alb.setAccessUserType(getAccessUserType(context));
        }
        alb.setAccessTimestamp(new Date(startTime));
        alb.setId(Utils.uuid());

        AccessLogPacket log = new AccessLogPacket();
        // The JSON payload is built even when the entry is queued locally; only the route branch
        // sends it.
        log.setPayload(JsonUtils.toJsonStr(alb));
        // Counts every generated entry, including ones the manager's offer rejects when its queue
        // is full.
        PrsModuleStatus.AccessLog_GenerateCount.increment();
        if (storeService != null) {
            storeService.offer(alb);
        } else {
            log.setLocal(false);
            route.send(log);
        }
    }
}
