/*
 * Carries the sync list as one string together with a boxed Long update time; both fields start
 * null and are read and written only through plain accessors.
 */
package com.ralvalor.csagent.webui.functions.prs.packet;

/**
 * <pre>
 * Desc：echo响应同步列表数据。
 * </pre>
 **/
public class UpdateConfigListReq extends ConfigSyncPacket {
    private Long lastUpdateTime;

    public String getConfigListString() {
        return configListString;
    }

    public void setConfigListString(String configListString) {
        this.configListString = configListString;
    }

    private String configListString;

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
