/*
 * Operations on the operation log: saving a batch, listing with or without paging, and deleting
 * entries by a time range taken from the query bean.
 */
package com.ralvalor.csagent.webui.functions.system.manager;

import com.ralvalor.common.util.page.Pagination;
import com.ralvalor.csagent.webui.base.bean.OperateLogBean;

import java.util.List;

public interface LogsUserManager {

    public void addLogs(List<OperateLogBean> logs);

    public Pagination getLogsList(OperateLogBean logs, int pageSize, int pageNo);

    public List<OperateLogBean> getLogsList(OperateLogBean logs);

    public void deleteLogs(OperateLogBean logs);

}
