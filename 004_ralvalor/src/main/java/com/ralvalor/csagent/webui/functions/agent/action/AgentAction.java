/*
 * Spring MVC controller for the "agent" request paths, covering agent records, their start and
 * stop, IP filter lists and a data swap status. Methods without @ResponseBody return a view name;
 * the rest return a JsonResult. Every JSON method except swapStatus catches any exception and
 * returns its message as a failure result, so Spring Assert checks double as user-facing
 * validation messages. addOne and updateOne share checkAgentArguments before they build or
 * overwrite an AgentParam and hand it to AgentManager. The other operations pass an agentId to
 * AgentManager, and delete and disableHttpProtocol refuse while the agent is running.
 */
package com.ralvalor.csagent.webui.functions.agent.action;

import com.google.common.net.InetAddresses;
import com.ralvalor.common.util.JsonResult;
import com.ralvalor.csagent.engine.CSEngine;
import com.ralvalor.csagent.engine.bean.DataSwapStatus;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.webui.base.action.BaseAction;
import com.ralvalor.csagent.webui.base.bean.AgentInfoBean;
import com.ralvalor.csagent.webui.base.entity.AgentParam;
import com.ralvalor.csagent.webui.base.manager.AgentManager;
import com.ralvalor.csagent.webui.base.utils.PortRangeUtils;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("agent")
public class AgentAction extends BaseAction {

    /**
     * Backs every JSON endpoint except swapStatus, which reads from agentServer instead.
     */
    @Resource private AgentManager agentManager;
    @Resource private CSEngine agentServer;

    /**
     * The four view endpoints return logical view names for the view resolver, not response
     * bodies, and take no parameters.
     */
    @RequestMapping("index")
    public String index(){
        return "agent/index";
    }

    @RequestMapping("detailView")
    public String detailView(){
        return "agent/detail";
    }

    @RequestMapping("addView")
    public String addView(){
        return "agent/add";
    }

    @RequestMapping("editView")
    public String editView(){
        return "agent/edit";
    }

    @RequestMapping("showOne")
    @ResponseBody
    public JsonResult showOne(String agentId){
        try {
            // Assert.hasText throws IllegalArgumentException for null, empty or whitespace-only
            // text, and the catch below turns its message into the failure result.
            Assert.hasText(agentId, "代理ID不能为空");
            AgentInfoBean agent = agentManager.getAgentInfo(agentId);
            return JsonResult.success(agent);
        } catch (Exception e) {
            logger.error("show one agent {} error", agentId,e);
            return JsonResult.failure(e.getMessage());
        }
    }

    @RequestMapping("swapStatus")
    @ResponseBody
    public JsonResult swapStatus(){
        // Not wrapped in try/catch, so an exception here escapes to Spring's own handling instead
        // of becoming a JsonResult failure.
        DataSwapStatus swapStatus = agentServer.getSwapStatus();
        return JsonResult.success(swapStatus);
    }

    @RequestMapping("showAll")
    @ResponseBody
    public JsonResult showAll(){
        try {
            return JsonResult.success(agentManager.getAgentInfoList());
        } catch (Exception e) {
            logger.error("show all agent error",e);
            return JsonResult.failure(e.getMessage());
        }
    }

    @RequestMapping("addOne")
    @ResponseBody
    public JsonResult addOne(Integer agentType,
                             Integer agentPort, String agentContext,
                             String destHost, Integer destPort, String destContext,
                             Integer routeLocal, String note){
        try {
            // Passes null as agentId because no record exists yet, while updateOne passes the real
            // id to the same port and context checks.
            checkAgentArguments(null, agentType, agentPort, agentContext, destHost, destPort, destContext, routeLocal, note);

            // No id is set here.
            AgentParam one = new AgentParam();
            one.setAgentType(agentType);
            one.setAgentPort(agentPort);
            one.setAgentContext(agentContext);
            one.setDestHost(destHost);
            one.setDestPort(destPort);
            one.setDestContext(destContext);

            one.setRouteLocal(routeLocal);

            one.setNote(note);

            agentManager.addAgentParam(one);

            return JsonResult.success(true);
        } catch (Exception e) {
            // Only the message is logged, without the stack trace.
            logger.error("add new agent error:" + e.getMessage());
            return JsonResult.failure(e.getMessage());
        }
    }

    @RequestMapping("updateOne")
    @ResponseBody
    public JsonResult updateOne(String agentId,
                                Integer agentType,
                             Integer agentPort, String agentContext,
                             String destHost, Integer destPort, String destContext,
                             Integer routeLocal, String note){
        try {
            // Checked before checkAgentArguments, so a blank id fails with this message before any
            // port lookup runs.
            Assert.hasText(agentId, "代理ID不能为空");
            checkAgentArguments(agentId, agentType, agentPort, agentContext, destHost, destPort, destContext, routeLocal, note);

            // Loaded only after validation passes, so invalid input never touches the stored
            // record.
            AgentParam one = agentManager.getAgentParam(agentId);

            Assert.notNull(one, "ID为" + agentId + "的代理不存在");

            // Every field is overwritten, including destination fields the chosen type does not
            // require, which may therefore become null.
            one.setAgentType(agentType);
            one.setAgentPort(agentPort);
            one.setAgentContext(agentContext);
            one.setDestHost(destHost);
            one.setDestPort(destPort);
            one.setDestContext(destContext);

            one.setRouteLocal(routeLocal);

            one.setNote(note);

            agentManager.updateAgentParam(one);

            return JsonResult.success(true);
        } catch (Exception e) {
            // The exception message is joined into the format string, and the remaining {} is
            // still filled with agentId.
            logger.error("update agent {} error:" + e.getMessage(), agentId);
            return JsonResult.failure(e.getMessage());
        }
    }

    private void checkAgentArguments(String agentId, Integer agentType,
                                     Integer agentPort, String agentContext,
                                     String destHost, Integer destPort, String destContext,
                                     Integer routeLocal, String note){

        Assert.notNull(agentType, "代理类型不能为空");
        Assert.notNull(agentPort, "监听端口不能为空");
        Assert.isTrue(PortRangeUtils.ALL_PORT.contains(agentPort), "监听端口无效");
        // Runs only after the range check, so the manager is never asked about a port outside
        // ALL_PORT.
        Assert.isTrue(agentManager.isAgentPortAvailable(agentPort, agentType, agentId), "监听端口已被使用");

        // agentType is unboxed here and is known to be non-null from the first assert. Case labels
        // must be compile-time constants.
        switch (agentType){
            case AgentType.TcpForward:
                Assert.hasText(destHost, "目标地址不能为空");
                Assert.notNull(destPort, "目标端口不能为空");
                Assert.isTrue(PortRangeUtils.ALL_PORT.contains(destPort), "目标端口无效");
                break;
            case AgentType.URLForward:
                Assert.hasText(agentContext, "代理上下文不能为空");
                // hasText runs first, so startsWith is never called on null.
                Assert.isTrue(agentContext.startsWith("/"), "代理上下文必须以\"/\"开始");
                // Availability is checked against agentPort together with the context, not the
                // context alone.
                Assert.isTrue(agentManager.isContextPathAvailabel(agentPort, agentContext, agentId), "代理上下文已被使用");

                Assert.hasText(destHost, "目标地址不能为空");
                Assert.isTrue(destHost.startsWith("http://"), "目标地址必须以\"http://\"开始");
                Assert.notNull(destPort, "目标端口不能为空");
                Assert.isTrue(PortRangeUtils.ALL_PORT.contains(destPort), "目标端口无效");
                Assert.hasText(destContext, "目标上下文不能为空");
                Assert.isTrue(destContext.startsWith("/"), "目标上下文必须以\"/\"开始");
                break;
            // These types need no destination, so destination fields pass through as given, even
            // when null.
            case AgentType.HttpProxy:
            case AgentType.Socks:
                break;
            case AgentType.UdpForward:
                Assert.hasText(destHost, "目标地址不能为空");
                Assert.notNull(destPort, "目标端口不能为空");
                Assert.isTrue(PortRangeUtils.ALL_PORT.contains(destPort), "目标端口无效");
                break;
            default:
                // Thrown directly and caught by the calling endpoint, just like the Assert
                // failures.
                throw new IllegalArgumentException("代理类型错误");
        }

        Assert.notNull(routeLocal, "本地路由不能为空");
        // A non-blank note is required for every agent type.
        Assert.hasText(note, "用途不能为空");
    }

    @RequestMapping("deleteOne")
    @ResponseBody
    public JsonResult deleteOne(String agentId){
        try {
            // The running check comes first, so nothing is deleted while the agent runs. agentId
            // reaches isAgentRun without a blank check.
            if(agentManager.isAgentRun(agentId))
                return JsonResult.failure("删除前请先停止该代理服务!");
            agentManager.deleteAgentParam(agentId);
            return JsonResult.success(true);
        } catch (Exception e) {
            logger.error("delete agent {} error", agentId,e);
            return JsonResult.failure(e.getMessage());
        }
    }

    @RequestMapping("stopOne")
    @ResponseBody
    public JsonResult stopOne(String agentId){
        try {
            // No argument checks here. Whatever stopAgent throws for a bad id becomes the failure
            // message.
            agentManager.stopAgent(agentId);
            return JsonResult.success(true);
        } catch (Exception e) {
            logger.error("stop agent {} error", agentId,e);
            return JsonResult.failure(e.getMessage());
        }
    }

    @RequestMapping("startOne")
    @ResponseBody
    public JsonResult startOne(String agentId){
        try {
            agentManager.startAgent(agentId);
            return JsonResult.success(true);
        } catch (Exception e) {
            logger.error("start agent {} error", agentId,e);
            return JsonResult.failure(e.getMessage());
        }
    }

    @RequestMapping("setIpFilter")
    @ResponseBody
    public JsonResult setIpFilter(String agentId, Integer strategy){
        try {
            Assert.hasText(agentId, "代理ID不能为空");
            Assert.notNull(strategy, "黑白名单策略不能为空");

            // strategy is passed on as given, with no range check at this level.
            agentManager.setIpFilter(agentId, strategy);
            return JsonResult.success(true);
        } catch (Exception e) {
            logger.error("setIpFilter for agent {} error:" + e.getMessage(), agentId);
            return JsonResult.failure(e.getMessage());
        }
    }

    @RequestMapping("addIpFilter")
    @ResponseBody
    public JsonResult addIpFilter(String agentId, int type, String ip, String note){
        try {
            Assert.hasText(agentId, "代理ID不能为空");
            Assert.hasText(ip, "地址不能为空");
            // Guava's isInetAddress accepts only IPv4 or IPv6 literals, not hostnames. It sees the
            // untrimmed value, so an address with surrounding spaces is rejected here.
            Assert.isTrue(InetAddresses.isInetAddress(ip), "地址无效");
            Assert.hasText(note, "备注不能为空");

            // Both values are trimmed, and hasText has already guaranteed the note keeps visible
            // text.
            agentManager.addIpToFilter(agentId, type, ip.trim(), note.trim());
            return JsonResult.success(true);
        } catch (Exception e) {
            logger.error("addIpToFilter for agent {} error :" + e.getMessage(), agentId);
            return JsonResult.failure(e.getMessage());
        }
    }

    @RequestMapping("disableHttpProtocol")
    @ResponseBody
    public JsonResult disableHttpProtocol(String agentId, Boolean disableHttpProtocol){
        try {

            // The run check precedes the argument asserts, so a blank id reaches isAgentRun before
            // it is validated.
            if (agentManager.isAgentRun(agentId))
                return JsonResult.failure("修改前请先停止该代理服务!");

            Assert.hasText(agentId, "代理ID不能为空");
            Assert.notNull(disableHttpProtocol, "http协议禁用状态不能为空");
            agentManager.disableHttpProtocol(agentId, disableHttpProtocol);
            return JsonResult.success(true);
        } catch (Exception e) {
            logger.error("addIpToFilter for agent {} error :" + e.getMessage(), agentId);
            return JsonResult.failure(e.getMessage());
        }
    }

    @RequestMapping("deleteIpFilter")
    @ResponseBody
    public JsonResult deleteIpFilter(String agentId, int type, String ip){
        try {
            Assert.hasText(agentId, "代理ID不能为空");
            Assert.hasText(ip, "地址不能为空");
            // Same literal-address rule as addIpFilter, and the trimmed value is passed so it
            // matches entries stored in trimmed form.
            Assert.isTrue(InetAddresses.isInetAddress(ip), "地址无效");

            agentManager.deleteIpFromFilter(agentId, type, ip.trim());
            return JsonResult.success(true);
        } catch (Exception e) {
            logger.error("deleteIpFromFilter for agent {} error", agentId,e);
            return JsonResult.failure(e.getMessage());
        }
    }
}
