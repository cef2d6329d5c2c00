/*
 * Deletes operation logs older than a retention window by asking LogsUserManager to remove those
 * timed between the epoch and now minus retainDay days.
 */
package com.ralvalor.csagent.web.userLogs;

import com.ralvalor.csagent.agentServer.bean.OperateLogBean;
import com.ralvalor.csagent.web.system.manager.LogsUserManager;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogsCleaner {
	public static final Date BAS_DAY = new Date(0);
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private LogsUserManager manager;
	private int retainDay = 30;
	
	public void setRetainDay(int retainDay) {
		this.retainDay = retainDay;
	}

	public void setManager(LogsUserManager manager) {
		this.manager = manager;
	}

	public void doClean() {
		logger.info("开始执行日志清理操作..........");
		try {
			// With the default of 30 days, a run at noon on a 31st of a month sets the cutoff at
			// noon on the 1st. Errors are only logged, not rethrown.
			Date date = DateUtils.addDays(new Date(), -(this.retainDay));
			OperateLogBean bean = new OperateLogBean();
			bean.setSearchStartTime(BAS_DAY);
			bean.setSearchEndTime(date);
			this.manager.deleteLogs(bean);
		} catch (Exception e) {
			logger.error("执行日志清理操作出错!", e);
		}
	}
}
