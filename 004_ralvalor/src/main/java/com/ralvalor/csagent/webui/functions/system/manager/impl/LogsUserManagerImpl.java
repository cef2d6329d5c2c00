/*
 * Passes operation-log work to the DAO: saving, counting and then fetching one page, fetching
 * every match, and deleting by time range.
 */
package com.ralvalor.csagent.webui.functions.system.manager.impl;

import com.ralvalor.common.util.page.Pagination;
import com.ralvalor.csagent.webui.base.bean.OperateLogBean;
import com.ralvalor.csagent.webui.base.dao.ICSDao;
import com.ralvalor.csagent.webui.functions.system.manager.LogsUserManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogsUserManagerImpl implements LogsUserManager {
	@Autowired
	private ICSDao dao;

	@Override
    public void addLogs(List<OperateLogBean> logs) {
        dao.saveOperateLog(logs);
    }

    @Override
    public Pagination getLogsList(OperateLogBean logs, int pageSize, int pageNo) {
    	// The total is counted with the same filter before the page is loaded, and both go into
    	// the returned Pagination.
    	int totalCount = dao.countOperateLog(logs);
        Pagination<OperateLogBean> pagination = new Pagination<>(pageNo, pageSize, totalCount);
        List<OperateLogBean> datalist = dao.findOperateLog(logs, pageSize, pageNo);
        pagination.setList(datalist);
        return pagination;
    }

    @Override
    public List<OperateLogBean> getLogsList(OperateLogBean logs) {
        // This unpaged variant differs from the paged one only by passing null for the page size
        // and page number.
        return dao.findOperateLog(logs, null, null);
    }



    @Override
    public void deleteLogs(OperateLogBean logs) {
        // Both bounds are required. If either is null, nothing is deleted and
        // IllegalArgumentException is thrown, so a missing bound never turns into an unbounded
        // delete.
        if(logs.getSearchEndTime()!=null && logs.getSearchStartTime() != null){
            dao.deleteOperateLogBetweenTime(logs.getSearchStartTime(), logs.getSearchEndTime());
        }else{
            throw new IllegalArgumentException("开始时间,结束时间均不能为空!");
        }
    }
}
