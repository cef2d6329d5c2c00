package com.ralvalor.csIntegrate.prs.packet;

/**
 * Carries no data; the backend sends it periodically to ask for the frontend's last update time.
 */
public class LastUpdateTimeReq extends ConfigSyncPacket {

}
