/*
 * Contract for a lifecycle widget that accepts access log entries; offer reports whether each
 * entry was taken.
 */
package com.ralvalor.csagent.webui.functions.prs.manager;

import com.ralvalor.csagent.engine.IWidget;
import com.ralvalor.csagent.webui.functions.prs.bean.AccessLogBean;

public interface AccessLogManager extends IWidget<Void> {

    public abstract boolean offer(AccessLogBean accessLog);

}
