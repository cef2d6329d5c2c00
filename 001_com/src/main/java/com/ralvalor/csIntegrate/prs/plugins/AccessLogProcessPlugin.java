package com.ralvalor.csIntegrate.prs.plugins;

import com.ralvalor.csIntegrate.prs.bean.AccessLogBean;
import com.ralvalor.csIntegrate.prs.manager.AccessLogManager;
import com.ralvalor.csIntegrate.prs.packet.AccessLogPacket;
import com.ralvalor.csagent.agentCore.AgentService;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentCore.plugins.impl.ConnectionPluginAdapter;
import com.ralvalor.csagent.util.JsonUtils;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class AccessLogProcessPlugin extends ConnectionPluginAdapter {
    private static final int    MAX_DEST_ADDRESS_LENGTH = 1000;
    private              byte   SUCCESS                 = 1;
    private              byte   FAILURE                 = 0;

    private AccessLogManager storeService;

    public AccessLogProcessPlugin(final AccessLogManager storeService) {
        this.storeService = storeService;
    }

    private String getAccessUser(Map<String, Object> context) {
        return ObjectUtils.toString(context.get("auth.identity"));
    }

    private String getAccessUserType(Map<String, Object> context) {
        return ObjectUtils.toString(context.get("auth.identityType"));
    }

    @Override
    public void onConnectOver(AgentService agentService, Map<String, Object> context,
                              String destAddress, boolean success, long startTime, long endTime,
                              int networkFlow) {
        final AccessLogBean alb = new AccessLogBean();
        alb.setAgentServiceId(agentService.getAgentConfig().getId());
        alb.setConsumeTime((int) (endTime - startTime));
        // Only addresses more than 10 characters over the limit are cut, and then to exactly 1000.
        // Lengths 1001 to 1010 are kept whole. destAddress must not be null.
        if (destAddress.length() > MAX_DEST_ADDRESS_LENGTH + 10) {
            destAddress = destAddress.substring(0, MAX_DEST_ADDRESS_LENGTH);
        }
        alb.setDestAddress(destAddress);
        alb.setIsSuccess(success ? SUCCESS : FAILURE);
        alb.setNetworkFlow(networkFlow);

        // With no context, the user fields stay unset.
        if (context != null) {
            alb.setAccessUser(getAccessUser(context));
            alb.setAccessUserType(getAccessUserType(context));
        }
        alb.setAccessTimestamp(new Date(startTime));
        alb.setId(Utils.uuid());
        // 向路由发送log包
        AccessLogPacket log = new AccessLogPacket();
        log.setPayload(JsonUtils.toJsonStr(alb));

        // With a local store the bean is queued directly. Otherwise the JSON packet goes over the
        // route, and AccessLogForwardPacketListener stores it.
        if (storeService != null) {
            storeService.offer(alb);
        } else {
            agentService.sendToRouteRemote(log);
        }
    }
}
