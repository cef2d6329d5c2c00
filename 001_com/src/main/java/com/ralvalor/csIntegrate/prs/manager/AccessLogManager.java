package com.ralvalor.csIntegrate.prs.manager;

import com.ralvalor.csIntegrate.prs.bean.AccessLogBean;
import com.ralvalor.csagent.agentCore.IWidget;

public interface AccessLogManager extends IWidget {
    /**
     * 将日志放入队列
     * @param accessLogBean
     * @return
     */
	boolean offer(AccessLogBean accessLogBean);
}
