/*
 * Carries out the PRS operations the front end calls, on top of the shared agent store and
 * application properties. Saving converts a PrsAgentParamBean to an AgentParam and, under a lock
 * on this instance, either updates an existing entry or adds a new one with a generated id, port
 * and context path. The agent is then started or stopped to match its status. Listing filters the
 * store to PRS entries, and the connection test picks a direct or SOCKS-proxied probe based on the
 * configured network location.
 */
package com.ralvalor.csagent.webui.functions.prs.manager.impl;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.ralvalor.common.util.NetworkTester;
import com.ralvalor.csagent.engine.Utils;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.webui.base.entity.AgentParam;
import com.ralvalor.csagent.webui.base.manager.AgentManager;
import com.ralvalor.csagent.webui.base.manager.AppPropConst;
import com.ralvalor.csagent.webui.base.manager.AppPropManager;
import com.ralvalor.csagent.webui.base.utils.AgentGroup;
import com.ralvalor.csagent.webui.base.utils.PortRangeUtils;
import com.ralvalor.csagent.webui.exception.InvalidAgentPortException;
import com.ralvalor.csagent.webui.functions.prs.bean.PrsAgentParamBean;
import com.ralvalor.csagent.webui.functions.prs.manager.PrsManager;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * prs配置管理的实现
 * <p/>
 */
@Service
public class PrsManagerImpl implements PrsManager {
    Logger log = LoggerFactory.getLogger(getClass());
    private Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private AgentManager agentManager;

    @Resource
    private AppPropManager appPropManager;

    /**
     * 自动分配端口，根据当前agentPort查询出最小的可用端口，既没有被占用的端口
     */
    private Integer autoGeneratePort() {
        // Ports are collected from every stored agent, not only PRS ones, so a port taken by any
        // group is skipped.
        List<AgentParam> currents = agentManager.getAgentParamList();

        if (currents.size() > 0) {
            // The transformed list is a lazy view, so each contains call below walks the agent
            // list again.
            List<Integer> ports = Lists.transform(currents, new Function<AgentParam, Integer>() {
                @Override
                public Integer apply(AgentParam input) {
                    return input.getAgentPort();
                }
            });

            // Scans upward from the lower end of CS_OUT and never reaches the upper endpoint. With
            // ports [lower, lower+1] taken, the result is lower+2.
            for (int i = PortRangeUtils.CS_OUT.lowerEndpoint(); i < PortRangeUtils.CS_OUT.upperEndpoint(); i++) {
                if (!ports.contains(i)) {
                    return i;
                }
            }
            logger.error("无法自动分配端口");
            throw new IllegalStateException("无法自动分配端口");
        } else {
            // With no agents stored, the lower endpoint is returned without further checks.
            return PortRangeUtils.CS_OUT.lowerEndpoint();
        }

    }


    @Override
    public void assertPrsManagerEnable() {
        // Throws IllegalArgumentException with the message unless the integration property's
        // integer value is exactly 1.
        Assert.isTrue(appPropManager.findOne(AppPropConst.INTEGRATE_PRS_ENABLE).getInt() == 1, "prs集成未开启");
    }

    @Override
    public void deletePrsAgentParam(String resourceId) throws Exception {
        // The runtime state is checked after the stored entry is removed, and the agent is stopped
        // only if it is still running.
        agentManager.deleteAgentParam(resourceId);

        if (agentManager.isAgentRun(resourceId)) {
            agentManager.stopAgent(resourceId);
        }
    }

    @Override
    public List<PrsAgentParamBean> getPrsAgentParamList() {
        List<AgentParam> tmp = agentManager.getAgentParamList();

        Iterable<AgentParam> prsAgentParams = Iterables.filter(tmp, new Predicate<AgentParam>() {
            @Override
            public boolean apply(AgentParam input) {
                // Keeps only PRS-group entries, the group stamped by
                // PrsAgentParamBean.transferToAgentConfig.
                return input.getBelongGroup() == AgentGroup.PRS;
            }
        });

        Iterable<PrsAgentParamBean> prsAgentParamBeanIterable = Iterables.transform(prsAgentParams, new Function<AgentParam, PrsAgentParamBean>() {
            @Override
            public PrsAgentParamBean apply(AgentParam input) {
                return PrsAgentParamBean.transferFromAgentConfig(input);
            }
        });
        // Copies the lazy filtered view into a LinkedList, so the result no longer depends on the
        // store's list.
        return Lists.newLinkedList(prsAgentParamBeanIterable);
    }

    @Override
    public boolean netConnect(String resourceId, Integer location, Integer agentType, String host, Integer port, String contextPath, Integer timeout) {

        AgentParam agent = null;
        if (StringUtils.hasText(resourceId)) {
            agent = agentManager.getAgentParam(resourceId);
        }

        // A null or non-positive timeout becomes 10, and the value is multiplied by 1000 before
        // being handed to NetworkTester; timeout 0 therefore becomes 10 and is passed on as 10000.
        if (timeout == null || timeout < 1) {
            timeout = 10;
        }

        // When resourceId names a stored agent, its saved destination host and port replace the
        // ones passed in, while location still comes from the caller.
        if (agent != null) {
            host = agent.getDestHost();
            port = agent.getDestPort();
        }

        Assert.hasText(host, "host");
        Assert.notNull(port, "port");
        Assert.notNull(location, "location");

        Integer networkLocation = appPropManager.findOne(AppPropConst.NETWORK_LOCATION).getInt();

        if (networkLocation.equals(location)) {
            //本地网络,直接连接测试
            logger.debug("本地网络，直接连接测试");
            return NetworkTester.connectDirectTest(host, port, timeout * 1000);
        } else {
            //远程网络，通过socks代理进行连接测试
            logger.debug("远程网络，通过socks代理进行连接测试");
            Integer socksPort = appPropManager.findOne(AppPropConst.INTEGRATE_PRS_SELF_SOCKS_PROXY_PORT).getInt();
            return NetworkTester.connectProxyTest(host, port, timeout * 1000, "127.0.0.1", socksPort);
        }
    }

    @Override
    public void saveOrUpdatePrsAgentParam(PrsAgentParamBean bean) throws Exception {

        // Read before the conversion, because transferToAgentConfig compares it with the bean's
        // location to set routeLocal.
        Integer networkLocation = appPropManager.findOne(AppPropConst.NETWORK_LOCATION).getInt();

        AgentParam acb = PrsAgentParamBean.transferToAgentConfig(bean, networkLocation);

        // Holding the lock on this instance keeps the existence check, port choice, availability
        // checks and the add or update from interleaving between concurrent saves through this
        // bean.
        synchronized (this) {

            //id存在并且已经添加了,进行修改
            if (StringUtils.hasText(acb.getId()) && agentManager.getAgentParam(acb.getId()) != null) {

                // The entry's own id is passed, so keeping its current port does not count as a
                // clash on update.
                if (!agentManager.isAgentPortAvailable(acb.getAgentPort(), acb.getAgentType(), acb.getId())) {
                    throw new InvalidAgentPortException(acb.getAgentPort().toString());
                }

                //修改
                agentManager.updateAgentParam(acb);

            } else {
                //新增
                if (!StringUtils.hasText(acb.getId())) {
                    // A blank id gets a fresh uuid, while a non-blank id that is not stored yet is
                    // kept and added under that id.
                    acb.setId(Utils.uuid());
                }

                //自动分配端口
                if (acb.getAgentPort() == null || acb.getAgentPort() < 0) {
                    // Only a null or negative port is auto-assigned; 0 is kept as given.
                    Integer autoPort = autoGeneratePort();
                    acb.setAgentPort(autoPort);
                }

                //自动补齐上下文路径
                if (AgentType.URLForward == acb.getAgentType() && !StringUtils.hasText(acb.getAgentContext())) {
                    // A URL-forward agent with no context path gets "/" followed by its id, for
                    // example "/abc" for id "abc".
                    acb.setAgentContext("/" + acb.getId());
                }

                if (!agentManager.isAgentPortAvailable(acb.getAgentPort(), acb.getAgentType(), null)) {
                    throw new InvalidAgentPortException(acb.getAgentPort().toString());
                }

                if (!agentManager.isContextPathAvailabel(acb.getAgentPort(), acb.getAgentContext(), null)) {
                    throw new IllegalArgumentException("agentContextPath");
                }

                agentManager.addAgentParam(acb);

            }
        }

        // Start or stop runs outside the lock. Status must be non-null here, since it is unboxed
        // for the comparison with 1.
        if (acb.getStatus() == 1) {
            agentManager.startAgent(acb.getId());
        } else {
            agentManager.stopAgent(acb.getId());
        }

        // Writes the generated id, port and context path back so the caller's bean shows what was
        // stored.
        bean.setResourceId(acb.getId());
        bean.setAgentPort(acb.getAgentPort());
        bean.setAgentContextPath(acb.getAgentContext());
    }
}
