package com.ralvalor.csagent.webui.functions.prs;

import com.ralvalor.csagent.webui.base.utils.AtomicIntegerWithTime;

import java.util.Date;

/** 用于统计消息的中间类，充当临时数据 */
public class PrsModuleStatus {
    /** PRS规则同步 接收最新数据包时间 */
    public final static Date ResourceSync_ReceiveLastPacketTime = new Date(0);
    /** PRS规则同步 更新最新时间 */
    public final static Date ResourceSync_ResourceLastUpdateTime = new Date(0);
    /** PRS规则同步 触发同步请求时间 */
    public final static Date ResourceSync_LastScheduleTime = new Date(0);

    /** PRS访问记录收到条数 */
    public final static AtomicIntegerWithTime AccessLog_ReceiveCount = new AtomicIntegerWithTime();
    /** PRS访问记录生成条数 */
    public final static AtomicIntegerWithTime AccessLog_GenerateCount = new AtomicIntegerWithTime();
    /** PRS访问记录存储条数 */
    public final static AtomicIntegerWithTime AccessLog_StoreCount = new AtomicIntegerWithTime();

    /** PRS认证失败次数 */
    public final static AtomicIntegerWithTime Auth_AuthenticateFailureCount = new AtomicIntegerWithTime();
    /** PRS认证成功次数 */
    public final static AtomicIntegerWithTime Auth_AuthenticateSuccessCount = new AtomicIntegerWithTime();
}
