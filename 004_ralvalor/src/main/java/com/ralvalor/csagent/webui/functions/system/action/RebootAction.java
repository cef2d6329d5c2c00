/*
 * Controller under system/reboot that starts or stops the injected agent server on request. Each
 * action answers true only after the server call returns, and any exception from startup or
 * shutdown propagates to the caller.
 */
package com.ralvalor.csagent.webui.functions.system.action;

import com.ralvalor.csagent.webui.base.action.BaseAction;
import com.ralvalor.csagent.webui.base.listener.CSAgentServer;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 系统重启动作
 * 
 */
@Controller
@RequestMapping("system/reboot")
public class RebootAction extends BaseAction {

    @Resource
    private CSAgentServer csAgentServer;
	
	@RequestMapping(value = "index")
	public void index() {

	}
	
	@RequestMapping("startAgentServer")
	@ResponseBody
	public Object startAgentServer() throws Exception {
		// Blocks until startup returns before the handler replies true.
		csAgentServer.startup();
		return true;
	}

	@RequestMapping("stopAgentServer")
	@ResponseBody
	public Object stopAgentServer() throws Exception {
		// Blocks until shutdown returns before the handler replies true.
		csAgentServer.shutdown();
		return true;
	}
}
