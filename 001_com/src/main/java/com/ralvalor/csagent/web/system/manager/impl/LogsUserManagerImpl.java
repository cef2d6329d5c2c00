/*
 * Stores, pages and purges operation log records through ICSDao. Paged queries fill in default
 * paging values, count the matches, then fetch one page into a Pagination. Deletion works on a
 * time range only.
 */
package com.ralvalor.csagent.web.system.manager.impl;

import com.ralvalor.csagent.agentServer.SystemPropertisConfig;
import com.ralvalor.csagent.agentServer.bean.OperateLogBean;
import com.ralvalor.csagent.agentServer.dao.ICSDao;
import com.ralvalor.csagent.util.page.Pagination;
import com.ralvalor.csagent.web.system.manager.LogsUserManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogsUserManagerImpl implements LogsUserManager {

	@Autowired
	private ICSDao dao;

	@Override
	public void addLogs(List<OperateLogBean> beans) {
		dao.saveOperateLog(beans);
	}

	@Override
	public Pagination getLogsList(OperateLogBean queryParam, Integer pageSize,
			Integer pageNo) {

		if (pageNo == null) {
			pageNo = 1;
		}

		// A zero page size is kept; only null or negative falls back to the configured size, e.g.
		// pageSize -5 becomes SystemPropertisConfig.getPageSize().
		if (pageSize == null || pageSize < 0) {
			pageSize = SystemPropertisConfig.getPageSize();
		}

		int totalCount = dao.countOperateLog(queryParam);

		Pagination pagination = new Pagination(pageNo, pageSize, totalCount);

		List<OperateLogBean> datalist = dao.findOperateLog(queryParam, pageSize, pageNo);

		pagination.setList(datalist);

		return pagination;

	}

	@Override
	public List<OperateLogBean> getLogsList(OperateLogBean queryParam) {
		// Same query as the paged variant, but with null page size and number instead of a page.
		return dao.findOperateLog(queryParam, null, null);
	}

	@Override
	public void deleteLogs(OperateLogBean bean) {
		// Both bounds are checked before the dao call, so a half-open range never reaches
		// deleteOperateLogBetweenTime.
		if (bean.getSearchEndTime() == null	|| bean.getSearchStartTime() == null) {
			throw new IllegalArgumentException("开始时间,结束时间均不能为空!");
		}

		dao.deleteOperateLogBetweenTime(bean.getSearchStartTime(), bean.getSearchEndTime());
	}

}
