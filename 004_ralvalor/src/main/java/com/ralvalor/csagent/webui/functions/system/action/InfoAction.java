/*
 * Serves the system-information page: index only maps the page URL, and show builds a flat list of
 * label/value rows and returns it as JSON. Rows typed "base" come from configuration, the schema
 * constant, the working directory and ProgramInfo figures for the OS, JVM and process; rows typed
 * "run" come from the engine's data-swap status and backend connection count. Any exception while
 * collecting is logged and turned into a failure result, so no partial list is returned.
 */
package com.ralvalor.csagent.webui.functions.system.action;

import com.google.common.collect.Lists;
import com.ralvalor.common.util.JsonResult;
import com.ralvalor.common.util.ProgramInfo;
import com.ralvalor.csagent.engine.CSEngine;
import com.ralvalor.csagent.engine.bean.DataSwapStatus;
import com.ralvalor.csagent.webui.base.action.BaseAction;
import com.ralvalor.csagent.webui.base.listener.H2Helper;
import com.ralvalor.csagent.webui.base.listener.SystemPropertyInitListener;
import com.ralvalor.csagent.webui.functions.system.bean.InfoBean;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 系统 >> 系统信息 Action
 */
@Controller("baseInfoAction")
@RequestMapping(value = "system/info")
public class InfoAction extends BaseAction{

    /**
     * CS 软件版本，取自配置项 version
     */
    @Value("${version}")
    private String version;

    /**
     * Engine whose swap status and backend are read afresh on every show call to fill the run-time
     * rows.
     */
    @Resource
    private CSEngine agentServer;

    /**
     * With a void return and no response body, Spring derives the view name from the request path.
     */
    @RequestMapping(value="index")
    public void index (){}

    @RequestMapping(value="show")
    @ResponseBody
    public JsonResult show () {



        try {
            // Rows keep the order in which they are added below.
            List<InfoBean> rst = Lists.newArrayList();



            // The type string lets the caller group rows, separating process and host facts from
            // run-time connection state.
            String baseType = "base";
            rst.add(new InfoBean("软件版本", version, baseType));
            // The schema version is the one H2Helper checks, not read from configuration.
            rst.add(new InfoBean("Schema版本", H2Helper.NEW_VERSION, baseType));
            rst.add(new InfoBean("工作目录(csHome)", SystemPropertyInitListener.getCsHome(), baseType));

            rst.add(new InfoBean("操作系统", ProgramInfo.getOSnfo(), baseType));
            rst.add(new InfoBean("JAVA HOME", ProgramInfo.getJVMHome(), baseType));
            rst.add(new InfoBean("JAVA Vendor", ProgramInfo.getJVMVendor(), baseType));
            rst.add(new InfoBean("JAVA Version", ProgramInfo.getJVMVersion(), baseType));
            // InfoBean takes a string value here, so the count is converted, e.g. 42 becomes "42".
            rst.add(new InfoBean("线程数量", String.valueOf(ProgramInfo.getThreadCount()), baseType));
            rst.add(new InfoBean("内存占用", ProgramInfo.getMemoryInfo(), baseType));
            rst.add(new InfoBean("运行时间", ProgramInfo.getUpTime(), baseType));
            rst.add(new InfoBean("PID", ProgramInfo.getPID(), baseType));
            rst.add(new InfoBean("本机IP", ProgramInfo.getIpInfo(), baseType));
            rst.add(new InfoBean("启动用户", ProgramInfo.getOSUser(), baseType));

            /*---- Run time info -----*/
            String appType = "run";
            DataSwapStatus swapStatus = agentServer.getSwapStatus();
            rst.add(new InfoBean("数据交换模式", swapStatus.getMode(), appType));
            boolean swapConnected =  swapStatus.getConnected();
            // The boolean is shown as a label, 已连接 when true and 未连接 when false.
            rst.add(new InfoBean("数据交换连接状态", swapConnected ? "已连接" : "未连接", appType));
            rst.add(new InfoBean("数据交换远程地址", swapStatus.getRemoteAddress(), appType));
            rst.add(new InfoBean("数据交换本地地址", swapStatus.getLocalAddress(), appType));
            // Concatenating with an empty string turns the connected count into text, e.g. 3
            // becomes "3".
            rst.add(new InfoBean("Backend Connection", agentServer.getAgentBackend().getConnectedCount()+"", appType));

            return JsonResult.success(rst);
        }catch (Exception e){
            logger.error("show system status info error", e);
            // getMessage may be null for exceptions created without a message.
            return JsonResult.failure(e.getMessage());
        }
    }
}
