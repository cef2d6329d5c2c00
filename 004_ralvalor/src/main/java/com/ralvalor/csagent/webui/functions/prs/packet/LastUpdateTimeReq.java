package com.ralvalor.csagent.webui.functions.prs.packet;

/**
 * <pre>
 * Desc：后台到前台echo请求，主动请求前台更新时间。
 * </pre>
 **/
public class LastUpdateTimeReq extends ConfigSyncPacket{

}
