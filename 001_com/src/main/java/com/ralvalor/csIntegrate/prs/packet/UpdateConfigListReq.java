package com.ralvalor.csIntegrate.prs.packet;

/**
 * The backend's full agent list as JSON, tagged with the backend's update time. The frontend
 * stores that time after applying the list.
 */
public class UpdateConfigListReq extends ConfigSyncPacket {
    /**
     * 规则最后更新时间
     */
    private Long    lastUpdateTime;

    private String configListString;

    public String getConfigListString() {
        return configListString;
    }

    public void setConfigListString(final String configList) {
        this.configListString = configList;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(final Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
