package com.ralvalor.csagent.webui.functions.prs.packet;

import com.ralvalor.csagent.engine.packet.Packet;

/**
 * 经路由转发的访问记录，payload 为 AccessLogBean 的json
 */
public class AccessLogPacket extends Packet {

    private String payload;

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
