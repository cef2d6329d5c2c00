/*
 * Carries one boxed Long update time, null until set, as the reply to an update-time request.
 */
package com.ralvalor.csagent.webui.functions.prs.packet;

/**
 * <pre>
 * Desc：LastUpdateTimeReq更新时间响应。
 * </pre>
 **/
public class LastUpdateTimeResp extends ConfigSyncPacket {
    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    private Long lastUpdateTime;
}
