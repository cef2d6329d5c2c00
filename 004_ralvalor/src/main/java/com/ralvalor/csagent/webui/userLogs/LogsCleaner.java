/*
 * Deletes operation logs older than the retention period. It passes LogsUserManager a search range
 * from the epoch to now minus retainDay days, and logs any failure instead of throwing it.
 */
package com.ralvalor.csagent.webui.userLogs;

import com.ralvalor.csagent.webui.base.bean.OperateLogBean;
import com.ralvalor.csagent.webui.functions.system.manager.LogsUserManager;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时清理日志:默认保留30天,超过时间的自动删除
 */
public class LogsCleaner {
    /**
     * The epoch, used as the range's start so that every older log falls inside it.
     */
    public static final Date BAS_DAY     = new Date(0);

    private Logger           logger      = LoggerFactory.getLogger(getClass());

    private LogsUserManager  manager;

    /**
     * 日志保留天数,默认30天
     */
    private int              retainDay   = 30;

    public void setRetainDay(int retainDay) {
        this.retainDay = retainDay;
    }

    public void setManager(LogsUserManager manager) {
        this.manager = manager;
    }

    public void doClean() {
        logger.info("开始执行日志清理操作..........");
        try {
            // With retainDay 30, a run at noon removes logs up to noon thirty days earlier. A
            // value of 0 cuts at the current moment.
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
