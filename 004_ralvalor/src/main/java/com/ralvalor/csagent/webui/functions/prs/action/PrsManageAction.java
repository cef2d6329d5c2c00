/*
 * Exposes HTTP endpoints to list, test, save and delete proxy agent service entries, and hands the
 * work to PrsManager. Each endpoint first asks the manager to confirm the feature is enabled. It
 * then builds a map whose rst key holds SUCCESS or FAILURE and whose msg key holds success or an
 * error text from getErrMsg. saveOrUpdate validates and normalises the submitted bean before
 * passing it on, so the manager receives only checked values.
 */
package com.ralvalor.csagent.webui.functions.prs.action;

import com.ralvalor.csagent.engine.Utils;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.webui.functions.prs.bean.PrsAgentParamBean;
import com.ralvalor.csagent.webui.functions.prs.manager.PrsManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PrsManageAction {
    Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private PrsManager prsManager;

    /**
     * Status codes written under the rst key of every response map.
     */
    public static final int FAILURE = 0;
    public static final int SUCCESS = 1;

    
    @RequestMapping("/manage/agentService/delete")
    @ResponseBody
    public Map<String, Object> delete(String resourceId) {
        log.info("删除代理服务{}", resourceId);
        Map<String, Object> rst = new HashMap<>();
        try {
            // Placed inside the try, so a disabled feature is reported as a FAILURE map rather
            // than as an error response.
            prsManager.assertPrsManagerEnable();
            prsManager.deletePrsAgentParam(resourceId);
            rst.put("rst", SUCCESS);
            rst.put("msg", "success");
        } catch (Exception e) {
            log.error("删除代理服务出错！", e);
            rst.put("rst", FAILURE);
            rst.put("msg", getErrMsg(e));
        }
        return rst;
    }

    /**
     * 获取当前代理服务列表
     *
     * @return 列表
     */
    @RequestMapping(value = "/manage/agentService/list")
    @ResponseBody
    public Map<String, Object> list() {
        prsManager.assertPrsManagerEnable();
        Map<String, Object> rst = new HashMap<>();
        try {
            log.info("获取当前代理服务器列表");
            List<PrsAgentParamBean> list = prsManager.getPrsAgentParamList();
            rst.put("list", list);
            rst.put("rst", SUCCESS);
            rst.put("msg", "success");
        } catch (Exception e) {
            log.error("", e);
            rst.put("rst", FAILURE);
            rst.put("msg", getErrMsg(e));
        }
        return rst;
    }

    /**
     * 测试是否可以连接到资源
     *
     * @param resourceId            资源ID
     * @param location              应用位置
     * @param agentType             应用类型
     * @param host                  访问域名
     * @param port                  端口
     * @param contextPath           资源路径
     * @param timeout               超时时间
     */
    @RequestMapping("/manage/agentService/netConnectTest")
    @ResponseBody
    public Map<String, Object> netConnectTest(String resourceId, Integer location, Integer agentType, String host,
                                              Integer port, String contextPath, Integer timeout) {
        log.info("测试网络连接");
        Map<String, Object> rst = new HashMap<>();
        try {
            prsManager.assertPrsManagerEnable();
            // A false result and a thrown exception both yield FAILURE, but only an exception puts
            // the exception class and message in msg.
            boolean connected = prsManager.netConnect(resourceId, location, agentType, host, port, contextPath, timeout);
            if (connected) {
                rst.put("rst", SUCCESS);
                rst.put("msg", "success");
            } else {
                rst.put("rst", FAILURE);
                rst.put("msg", "can't connected");
            }
        } catch (Exception e) {
            log.error("", e);
            rst.put("rst", FAILURE);
            rst.put("msg", getErrMsg(e));
        }
        return rst;
    }


    /**
     * 保存或更新代理服务，某些参数可能为null，但是按照固定业务规则生成的
     */
    @RequestMapping(value = "/manage/agentService/saveOrUpdate", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> saveOrUpdate(PrsAgentParamBean bean) {
        log.info("保存或更新代理服务{}", bean.toString());
        Map<String, Object> rst = new HashMap<>();
        try {
            prsManager.assertPrsManagerEnable();
            // Each Spring Assert failure throws IllegalArgumentException whose message is the
            // field name, so a bad status comes back as msg IllegalArgumentException:status.
            Assert.hasText(bean.getResourceDesc(), "resourceDesc");
            Assert.notNull(bean.getStatus(), "status");
            Assert.isTrue(Arrays.asList(0, 1).contains(bean.getStatus()), "status");
            Assert.notNull(bean.getAgentType(), "agentType");
            Assert.isTrue(Arrays.asList(2,1,3).contains(bean.getAgentType()),"agentType");
            Assert.notNull(bean.getLocation(), "location");
            Assert.isTrue(Arrays.asList(1, 2).contains(bean.getLocation()), "location");
            if(bean.getScope() == null){
                //确保scope参数不为null
                bean.setScope(0);
            }
            // Because a null scope was just set to 0, a request without scope passes this check;
            // only an explicit value outside 0 to 2 is rejected.
            Assert.isTrue(Arrays.asList(0,1,2).contains(bean.getScope()),"scope");
            Integer agentPort = bean.getAgentPort();
            Assert.notNull(agentPort, "agentPort");
            // -1 is accepted as is; otherwise the port must lie strictly between 1024 and 65535,
            // so 1025 and 65534 pass while 1024 and 65535 fail.
            Assert.isTrue(agentPort == -1 || (agentPort > 1024 && agentPort < 65535), "agentPort");
            // Original host and port are required for agent types 1 and 2 only; type 3 skips these
            // checks.
            if (Arrays.asList(2, 1).contains(bean.getAgentType())) {
                //校验原始端口及原始主机
                Integer originalPort = bean.getOriginalPort();
                Assert.notNull(originalPort, "originalPort");
                // Accepts 1 through 65535.
                Assert.isTrue(originalPort > 0 && originalPort <= 65535, "originalPort");
                Assert.hasText(bean.getOriginalHost(), "originalHost");
            }
            // An explicit context path is kept; only a null, empty or blank one is replaced.
            if(AgentType.URLForward == bean.getAgentType() && !StringUtils.hasText(bean.getAgentContextPath())){
                //未指定代理上下文路径时按资源ID生成
                bean.setAgentContextPath(Utils.fixContextPath(bean.getResourceId()));
            }
            if(bean.getOriginalContextPath() == null){
                //确保该参数始终为一个非null值
                bean.setOriginalContextPath("");
            }
            // Reached only when every check passed; any failure from the manager lands in the
            // catch with FAILURE.
            prsManager.saveOrUpdatePrsAgentParam(bean);
            rst.put("rst", SUCCESS);
            rst.put("msg", "success");
            // These values are read from the bean after saving, so the client sees the generated
            // context path and whatever the bean holds for ID and port.
            rst.put("resourceId",bean.getResourceId());
            rst.put("agentPort",bean.getAgentPort());
            rst.put("agentContextPath",bean.getAgentContextPath());
        } catch (Exception e) {
            log.error("保存或更新代理服务出错",e);
            rst.put("rst", FAILURE);
            rst.put("msg", getErrMsg(e));
        }
        return rst;
    }


    /**
     * Joins the simple class name and the message with a colon, for example
     * IllegalArgumentException:agentPort; a message-less exception gives the name followed by
     * :null.
     */
    public static String getErrMsg(Exception e) {
        return e.getClass().getSimpleName() + ":" + e.getMessage();
    }
}
