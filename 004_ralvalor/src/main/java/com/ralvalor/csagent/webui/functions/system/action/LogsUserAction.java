/*
 * Controller under system/logsUser that serves the log page, returns filtered pages of operation
 * logs, and deletes logs that match the bound criteria. It hands request-bound OperateLogBean
 * fields to the log manager as query or delete conditions.
 */
package com.ralvalor.csagent.webui.functions.system.action;

import com.ralvalor.common.util.page.Pagination;
import com.ralvalor.csagent.webui.base.action.BaseAction;
import com.ralvalor.csagent.webui.base.bean.OperateLogBean;
import com.ralvalor.csagent.webui.functions.system.manager.LogsUserManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 日志管理
 * 
 */
@Controller
@RequestMapping("system/logsUser")
public class LogsUserAction extends BaseAction {
	@Autowired
	private LogsUserManager logsUserManager;
	
	/**
	 * Both the bare path and index map to the same view.
	 */
	@RequestMapping(value={"","index"})
	public String index(){
		return "system/logsUser/index";
	}
	
	/**
	 * 查询日志的分页
	 * @param queryParam 查询条件
	 * @param pageSize 每页条数
	 * @param pageNo 页码
	 * @param model
	 * @return
	 */
	@RequestMapping("searchLogs")
	@ResponseBody
	public Pagination searchLogs(OperateLogBean queryParam,
			@RequestParam(defaultValue="10")Integer pageSize, 
			@RequestParam(defaultValue="1")Integer pageNo,
			Model model) {
		// When the parameters are absent, the request gets page 1 with 10 rows.
		return logsUserManager.getLogsList(queryParam, pageSize, pageNo);
	}
	
	/**
	 * 清除用户日志
	 * @param bean 删除条件
	 * @param model
	 * @return
	 */
	@RequestMapping("cleanLogs")
	@ResponseBody
	public boolean cleanLogs(OperateLogBean bean, Model model) {
		// The reply is always true once deleteLogs returns. An exception from the manager
		// propagates instead.
		logsUserManager.deleteLogs(bean);
		return true;
	}

	
}
