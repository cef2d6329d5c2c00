/*
 * Maps the port-management web URLs onto AgentManager. Page handlers put the first or requested
 * page of agent configs into the model attribute "pagination" and return a view name. The
 * @ResponseBody handlers return booleans, lists or text as response bodies. The validation
 * endpoints turn the manager's availability checks into "already in use" flags, so their results
 * read the opposite way. Create, edit and delete pass straight through to the manager. Start and
 * stop act either on a single agent or on the whole listener.
 */
package com.ralvalor.csagent.web.port.action;

import com.ralvalor.csagent.agentCore.consts.AgentType;
import com.ralvalor.csagent.agentServer.SystemPropertisConfig;
import com.ralvalor.csagent.agentServer.bean.AgentConfigBean;
import com.ralvalor.csagent.agentServer.entity.AgentConfig;
import com.ralvalor.csagent.util.page.Pagination;
import com.ralvalor.csagent.web.base.BaseAction;
import com.ralvalor.csagent.web.port.manager.AgentManager;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PortAction extends BaseAction{
	
	@Autowired
	private AgentManager agentManager;
	
	/**
	 * 添加新代理
	 * @param map
	 * @param portBean
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping("/port/addNewPort")
	@ResponseBody
	public boolean addNewPort(ModelMap map,AgentConfigBean portBean) throws Exception {
		// Any exception from the manager propagates out of the handler, so the client gets true
		// only when saving and registering both finished.
		agentManager.addNewAgent(portBean);
		return true;
	}
	
	/**
	 * 检查Context地址是否已占用
	 * @param port
	 * @param context
	 * @return
	 */
	@RequestMapping("/port/checkContextExist")
	@ResponseBody
	public boolean checkContextExist(Integer port,String context, Integer destAgentType, String portId, HttpServletResponse response) {
		// The result is true when the context path is taken; a null port skips the lookup and also
		// answers true, so the form stays invalid until a port is given.
		boolean flag = true;
		if(port != null) {
			// portId is the record being edited, so its own context path is not counted as a
			// clash; destAgentType is accepted but not used here.
			if(agentManager.isContextPathAvailabel(port, context, portId)) {
				flag = false;
			}
		}
		return flag;
	}
	
	/**
	 * 检查端口是否已受占用
	 * @param port
	 * @return
	 */
	@RequestMapping("/port/checkIsPortExist")
	@ResponseBody
	public boolean checkIsPortExist(Integer port, Integer destAgentType, String portId, HttpServletResponse response) {
		// Same inverted sense as checkContextExist: true means the port cannot be used, including
		// when no port is sent.
		boolean flag = true;
		if(port != null) {
			// The manager also rejects ports outside 1..65534, so port 0 or 65535, for example,
			// comes back as true (in use).
			if(agentManager.isAgentPortAvailable(port, destAgentType, portId)) {
				flag = false;
			}
		}
		return flag;
	}
	
	/**
	 * 检查代理服务ServerName是否占用
	 * @param agentDesc
	 * @return
	 */
	@RequestMapping("/port/checkIsServerNameExist")
	@ResponseBody
	public boolean checkIsServerNameExist(String agentDesc, String portId, HttpServletResponse response) {
		// A blank name short-circuits to true, so an empty server name is reported as taken
		// without any query.
		if(StringUtils.hasText(agentDesc) && agentManager.isAgentNameAvailable(agentDesc, portId)) {
			return false;
		}
		return true;
	}	
	/**
	 * csagent 升级注册入口Context映射
	 * @param map
	 * @return
	 */
	@RequestMapping("/port/contextRegister")
	public String contextRegister(AgentConfigBean portBean,ModelMap map){
		// Forcing the type restricts the listing to URL-forward agents, whatever type the request
		// sent; the first page uses the configured page size.
		portBean.setAgentType(AgentType.URLForward);
		Pagination pageList = agentManager.queryAgentList(portBean,SystemPropertisConfig.getPageSize(), 1);
		map.put("pagination", pageList);
		return "/port/contextRegister";
	}

	/**
	 * 删除代理服务配置
	 * @param id
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping("/port/delPort")
	@ResponseBody
	public boolean delPort(String id) throws Exception {
		// Deletes the stored config and removes the service from the listener; exceptions
		// propagate.
		agentManager.delAgent(id);
		return true;
	}
	
	
	@RequestMapping("demo")
	public String demo(){
		return "/port/demo";
	}
	
	/**
	 * 编辑端口
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping("/port/editPort")
	@ResponseBody
	public boolean editPort(ModelMap map,AgentConfigBean portBean) throws Exception{
			// Storage is updated first, then the running service if the listener holds one.
			agentManager.updateAgent(portBean);
			return true;
	}
	
	@RequestMapping("/port/getAgentServers")
	@ResponseBody
	public List<AgentConfigBean> getAgentServers(){
		// Returns two status entries: the port listener and the data swap link.
		return agentManager.querySystemStatus();
	}
	
	/**
	 * 客户端注册入口IE代理
	 * @param map
	 * @return
	 */
	@RequestMapping("/port/ieRegister")
	public String ieRegister(AgentConfigBean portBean,ModelMap map){
		// Same pattern as contextRegister, restricted to HTTP proxy agents.
		portBean.setAgentType(AgentType.HttpProxy);
		Pagination pagination = agentManager.queryAgentList(portBean, SystemPropertisConfig.getPageSize(), 1);
		map.put("pagination",pagination);
		return "/port/ieRegister";
	}
	/**
	 * 端口映射配置
	 * @param map
	 * @return
	 */
	@RequestMapping("/port/portConfig")
	public String portConfig(AgentConfigBean portBean,Integer pageSize, Integer pageNo,ModelMap map){
		// Only null gets the default; unlike portList, an explicit pageSize of 0 is passed through
		// unchanged to the query.
		if(pageSize == null) {
			pageSize = SystemPropertisConfig.getPageSize();
		}
		if(pageNo==null)pageNo=1;
		Pagination pagination = agentManager.queryAgentList(portBean,pageSize, pageNo);
		map.put("pagination", pagination);
		return "/port/portConfig";
	}
	/**
	 * 获取端口列表
	 * @param map
	 * @param pageSize
	 * @param pageNo
	 * @return
	 */
	@RequestMapping("/port/portList")
	@ResponseBody
	public Pagination portList(AgentConfigBean portBean,Integer pageSize, Integer pageNo,ModelMap map){
		 // Here both null and 0 fall back to the configured page size, so pageSize=0 becomes
		 // SystemPropertisConfig.getPageSize().
		 if(pageSize ==null || pageSize==0){
			 pageSize=SystemPropertisConfig.getPageSize();
		 }
		 if(pageNo==null)pageNo=1;
		 return agentManager.queryAgentList(portBean,pageSize,pageNo);
	}
	/**
	 * 代理服务管理入口
	 * @param map
	 * @return
	 */
	@RequestMapping("/port/portManage")
	public String portManage(AgentConfigBean portBean,ModelMap map){
		Pagination pagination = agentManager.queryAgentList(portBean,SystemPropertisConfig.getPageSize(), 1);
		map.put("pagination", pagination);
		return "/port/portManage";
	}
	/**
	 * 端口监控
	 * @param map
	 * @return
	 */
	@RequestMapping("/port/portMonitor")
	public String portMonitor(AgentConfigBean portBean,ModelMap map){
		// The monitor view gets both the agent page, carrying live running flags and connection
		// counts, and the two system status entries.
		Pagination pagination = agentManager.queryAgentList(portBean, SystemPropertisConfig.getPageSize(), 1);
		
		List<AgentConfigBean> serverList = agentManager.querySystemStatus();
		map.put("serverList", serverList);
		map.put("pagination", pagination);
		return "/port/portMonitor";
	}

	/**
	 * 虚拟端口注册
	 * @param map
	 * @return
	 */
	@RequestMapping("/port/portRegister")
	public String portRegister(AgentConfigBean portBean, ModelMap map){
		// Same pattern again, restricted to port-forward agents.
		portBean.setAgentType(AgentType.PortForward);
		Pagination pagination = agentManager.queryAgentList(portBean, SystemPropertisConfig.getPageSize(), 1);
		map.put("pagination", pagination);
		return "/port/portRegister";
	}
	/**
	 * 开启代理服务
	 * @param agentConfig
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping("/port/startPort")
	@ResponseBody
	public boolean startPort(AgentConfig agentConfig) throws Exception {
		// Unlike stopPort, failures here are logged and reported as false rather than thrown.
		try {
			logger.info("启动代理服务{}:{}!", agentConfig.getId(), agentConfig.getAgentDesc());
			agentManager.startAgent(agentConfig.getId().toString());
			return true;			
		}
		catch (Exception e) {
			logger.info("启动代理服务失败!", e);
			return false;
		}
	}
	@ResponseBody
	@RequestMapping("/port/startReq")
	public String startReq(HttpServletResponse response){
		logger.info("启动请求代理服务....");
		// Sets UTF-8 on the servlet response before the message text is returned.
		response.setCharacterEncoding("UTF-8");
		String ret=null;
		try {
			agentManager.startListen();
			ret = "启动成功！";
		} catch (Exception e) {
			e.printStackTrace();
			// The returned text carries the exception message, so the caller sees why the listener
			// did not start.
			ret = "启动失败,"+e.getMessage();
		}
		return ret;
	}
	/**
	 * 停止代理服务
	 * @param agentConfig
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping("/port/stopPort")
	@ResponseBody
	public boolean stopPort(AgentConfig agentConfig) throws Exception {
		logger.info("停止代理服务{}:{}!", agentConfig.getId(), agentConfig.getAgentDesc());
		// Exceptions from the listener propagate, unlike startPort, which turns them into false.
		agentManager.stopAgent(agentConfig.getId().toString());
		return true;
	}
	@ResponseBody
	@RequestMapping("/port/stopReq")
	public boolean stopReq() throws Exception {
		logger.info("停止请求代理服务....");
		// Shuts down the whole listener rather than a single agent.
		agentManager.stopListen();
		return true;
	}
}
