package com.ralvalor.csIntegrate.prs.packet;

/**
 * The frontend's reply. The backend unboxes the time, so a null value fails there.
 */
public class LastUpdateTimeResp extends ConfigSyncPacket {

    /**
     * 规则最后更新时间
     */
    private Long  lastUpdateTime;

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(final Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
