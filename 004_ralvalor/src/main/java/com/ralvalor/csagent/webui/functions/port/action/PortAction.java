/*
 * Serves the port management pages and their AJAX checks, and hands every request to the injected
 * agent manager. Page handlers return a view name with a first page of 20 agents in the model. The
 * check endpoints invert the manager's availability answer, so true means the value is already
 * taken. Mutating endpoints return true once the manager call completes; only startPort turns a
 * failure into false.
 */
package com.ralvalor.csagent.webui.functions.port.action;

import com.ralvalor.common.util.page.Pagination;
import com.ralvalor.csagent.webui.base.action.BaseAction;
import com.ralvalor.csagent.webui.base.bean.AgentParamBean;
import com.ralvalor.csagent.webui.base.entity.AgentParam;
import com.ralvalor.csagent.webui.base.manager.AppPropManager;
import com.ralvalor.csagent.webui.functions.port.bean.DataSwapStatus;
import com.ralvalor.csagent.webui.functions.port.manager.AgentManager;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 端口管理模块
 */
@Controller
public class PortAction extends BaseAction {
	@Autowired
	private AgentManager agentManager;
	@Resource
	private AppPropManager appPropManager;


	/**
	 * 新增端口
	 * @param map
	 * @param portBean
	 * @return
	 */
	@RequestMapping(value = "/port/addNewPort")
	@ResponseBody
	public boolean addNewPort(ModelMap map,AgentParamBean portBean)throws Exception{//todo 参数校验
		agentManager.addNewAgent(portBean);
		return true;
	}



	/**
	 * 校验Web应用名称是否存在
	 * @param port 服务端口
	 * @param context 服务名称
	 * @param destAgentType 服务类型
	 * @param portId  服务实例id
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/port/checkContextExist")
	@ResponseBody
	public boolean checkContextExist(Integer port, String context,Integer destAgentType,String portId, HttpServletResponse response){
		// Defaults to taken: a null port returns true without asking the manager, and false comes
		// only when the context path has no clash on that port, ignoring the record whose id is
		// portId.
		boolean flag = true;
		if( port != null && agentManager.isContextPathAvailabel(port, context, portId)) {
			flag = false;
		}
		return flag;
	}


	/**
	 * 校验端口是否存在，考虑端口共享的情况
	 * 端口共享意味着端口和服务名称均已占用，但此检查不考虑服务名称，即服务名称的检查在checkContextExist()中
	 * @param port 服务端口
	 * @param destAgentType 服务类型
	 * @param portId 服务id
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/port/checkIsPortExist")
	@ResponseBody
	public boolean checkIsPortExist(Integer port, Integer destAgentType,String portId, HttpServletResponse response){

		// Same inversion as the context check: a null port gives true, and false comes only when
		// the manager finds the port usable for destAgentType.
		boolean flag = true;
		if( port != null&& agentManager.isAgentPortAvailable(port, destAgentType, portId)) {
			flag = false;
		}
		return flag;
	}


	/**
	 * 校验服务名称
	 * @param agentDesc
	 * @param portId
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/port/checkIsServerNameExist")
	@ResponseBody
	public boolean checkIsServerNameExist(String agentDesc,String portId, HttpServletResponse response){
		// A null or blank name short-circuits to true, so it is reported as existing without a
		// lookup.
		if( StringUtils.hasText(agentDesc) && agentManager.isAgentNameAvailable(agentDesc, portId)
		) {
			return false;
		}
		return true;
	}

	@RequestMapping(value = "/port/contextRegister")
	public String contextRegister(AgentParamBean portBean, ModelMap map){
		// Overwrites any agent type sent by the client with 2 before the first 20-row page is
		// queried.
		portBean.setAgentType(2);
		Pagination pagination = agentManager.queryAgentList(portBean,20,1);
		map.put("pagination", pagination);
		return "/port/contextRegister";
	}

	@RequestMapping(value = "/port/delPort")
	@ResponseBody
	public boolean delPort(String id)throws Exception{
		agentManager.delAgent(id);
		return true;
	}
	@RequestMapping(value = "/port/editPort")
	@ResponseBody
	public boolean editPort(ModelMap map,AgentParamBean portBean)throws Exception{//todo 参数校验

		agentManager.updateAgent(portBean);
		return true;
	}

	@RequestMapping(value = "/port/dataSwapStatus")
	@ResponseBody
	public DataSwapStatus getAgentServers(){
		//数据交换通道状态
		return agentManager.queryDataSwapStatus();
	}

	@RequestMapping(value = "/port/ieRegister")
	public String ieRegister(AgentParamBean portBean, ModelMap map){
		// Same flow as contextRegister, with type 3.
		portBean.setAgentType(3);
		Pagination pagination = agentManager.queryAgentList(portBean,20,1);
		map.put("pagination", pagination);
		return "/port/ieRegister";
	}


	@RequestMapping(value = "/port/portList")
	@ResponseBody
	public Pagination portList(AgentParamBean portBean,Integer pageSize, Integer pageNo, ModelMap map) {
		// A missing or zero page size falls back to 20, but only a null page number becomes 1; a
		// zero or negative pageNo is passed on as given.
		if (pageSize == null || pageSize == 0) {
			pageSize = 20;
		}
		if (pageNo == null) {
			pageNo = 1;
		}
		return agentManager.queryAgentList(portBean, pageSize, pageNo);
	}



	@RequestMapping(value = "/port/portMonitor")
	public String portMonitor(AgentParamBean portBean, ModelMap map){
		//默认显示第一页，每页大小20
		Pagination pagination = agentManager.queryAgentList(portBean,20,1);
		// Unlike the register pages, no agent type is forced here, so the list follows whatever
		// filter the request carries and is shown next to the swap channel status.
		DataSwapStatus swapStatus = agentManager.queryDataSwapStatus();
		map.put("dataSwapStatus",swapStatus);
		map.put("pagination", pagination);
		return "/port/portMonitor";
	}

	@RequestMapping(value = "/port/portRegister")
	public String portRegister(AgentParamBean portBean, ModelMap map){
		portBean.setAgentType(1);
		Pagination pagination = agentManager.queryAgentList(portBean,20,1);
		map.put("pagination", pagination);
		return "/port/portRegister";
	}

	@RequestMapping(value = "/port/startPort")
	@ResponseBody
	public boolean startPort(AgentParam agentParam)throws Exception {
		// Every exception is caught, logged and turned into false, including a null id failing at
		// toString, so the client always gets a boolean.
		try{

			logger.info("启动代理服务{}:{}!",agentParam.getId(),agentParam.getAgentDesc());
			agentManager.startAgent(agentParam.getId().toString());
			return true;
		}catch(Exception ex){
			logger.info("启动代理服务失败!", ex);
			return false;
		}

	}

	@RequestMapping(value = "/port/stopPort")
	@ResponseBody
	public boolean stopPort(AgentParam agentParam)throws Exception{
		// Unlike startPort, a null id or a failure in stopAgent is not caught and propagates out
		// of the handler.
		logger.info("停止代理服务{}:{}!",agentParam.getId(),agentParam.getAgentDesc());
		agentManager.stopAgent(agentParam.getId().toString());
		return true;
	}


}
