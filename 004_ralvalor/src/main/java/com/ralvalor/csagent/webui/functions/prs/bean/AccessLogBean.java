package com.ralvalor.csagent.webui.functions.prs.bean;

import com.ralvalor.csagent.webui.functions.prs.entity.AccessLog;

/**
 * 访问日志
 * <p/>
 */
public class AccessLogBean extends AccessLog {
}
