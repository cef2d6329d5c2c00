/*
 * Connects stored agent configurations with the running engine for the web UI. Every configuration
 * change is first written through the DAO. If the engine is running that agent, the change is then
 * pushed to it in one of two ways: by editing its live DefaultAgentMeta and calling
 * reApplyAgentMeta, or by rebuilding the meta from the stored parameters with
 * transferAgentParam2AgentMeta and passing it to updateAgentMeta. Read methods merge stored
 * parameters with live engine state (running, available, connection counts) into AgentInfoBean
 * views. A shared timestamp, moved forward on add, delete and full update, lets callers tell when
 * the stored configuration has changed.
 */
package com.ralvalor.csagent.webui.base.manager.impl;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.ralvalor.common.util.Collections3;
import com.ralvalor.common.util.ICallback;
import com.ralvalor.common.util.page.Pagination;
import com.ralvalor.csagent.engine.CSEngine;
import com.ralvalor.csagent.engine.Utils;
import com.ralvalor.csagent.engine.bean.DataSwapStatus;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.webui.base.bean.AgentInfoBean;
import com.ralvalor.csagent.webui.base.bean.AgentInfoState;
import com.ralvalor.csagent.webui.base.bean.DefaultAgentMeta;
import com.ralvalor.csagent.webui.base.bean.IpFilterBean;
import com.ralvalor.csagent.webui.base.dao.ICSDao;
import com.ralvalor.csagent.webui.base.entity.AgentParam;
import com.ralvalor.csagent.webui.base.manager.AgentManager;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * 信息管理器
 */
@Service
public class AgentManagerImpl implements AgentManager {
    @Resource
    private CSEngine engine;

    @Resource
    private ICSDao dao;

    /**
     * Starts at the moment the bean is constructed; triggerUpdateTime or an outside call to
     * setAgentParamLastUpdateTime moves it forward, so callers can compare it with a value they
     * saw earlier to detect changes.
     */
    private Long agentConfigLastUpdateTime = System.currentTimeMillis();

    /**
     * The new parameters are only persisted; nothing is started in the engine, and a later
     * startAgent is needed to run the agent.
     */
    @Override
    public void addAgentParam(AgentParam portBean) {
        dao.saveAgentParam(portBean);

        triggerUpdateTime();
    }

    /**
     * A type of 1 means the black list and 2 means the white list. Any other type changes neither
     * set but still rewrites the record and re-applies the meta. This method does not move the
     * last-update timestamp.
     */
    @Override
    public void addIpToFilter(String agentId, int type, final String ip, String note) {
        AgentParam one = this.dao.findAgentParam(agentId);

        if(one!=null){
            final IpFilterBean bean = new IpFilterBean(ip,note);

            if(type == 1){
                // 判断不允许访问列表
                Assert.isTrue(one.getIpFilterBlackSet().add(bean), "添加失败,可能已存在");
            }else if(2 == type){
                // 判断允许访问列表
                Assert.isTrue(one.getIpFilterWhiteSet().add(bean), "添加失败,可能已存在");
            }

            this.dao.updateAgentParam(one);

            // The stored record and the live meta are kept in step: the live meta only gets the
            // bare ip string, and reApplyAgentMeta makes the running agent use the edited sets.
            if(engine.hasAgent(agentId)){
                final DefaultAgentMeta meta = (DefaultAgentMeta)engine.getAgentMeta(agentId);
                if(type == 1){
                    meta.getBlackIpSet().add(ip);
                }else if (type == 2){
                    meta.getWhiteIpSet().add(ip);
                }

                engine.reApplyAgentMeta(agentId);
            }
        }
    }

    @Override
    public void deleteAgentParam(String id) {
        this.dao.deleteAgentParam(id);

        triggerUpdateTime();
    }


    /**
     * This mirrors addIpToFilter, but removing an entry that is not present is silently ignored
     * rather than rejected.
     */
    @Override
    public void deleteIpFromFilter(String agentId, int type, String ip) {
        AgentParam one = this.dao.findAgentParam(agentId);

        if(one!=null){
            // This probe bean carries no note, so matching the stored entry depends on how
            // IpFilterBean defines equality.
            IpFilterBean remove = new IpFilterBean(ip, null);

            if(type == 1){
                one.getIpFilterBlackSet().remove(remove);
            }else if (type ==2){
                one.getIpFilterWhiteSet().remove(remove);
            }

            this.dao.updateAgentParam(one);

            if(engine.hasAgent(agentId)){
                final DefaultAgentMeta meta = (DefaultAgentMeta)engine.getAgentMeta(agentId);
                if(type == 1){
                    meta.getBlackIpSet().remove(ip);
                }
                else if (type == 2){
                    meta.getWhiteIpSet().remove(ip);
                }

                engine.reApplyAgentMeta(agentId);
            }
        }
    }

    @Override
    public AgentParam getAgentParam(String uuid) {
        return this.dao.findAgentParam(uuid);
    }

    /**
     * Only the strategy value is changed, both in the stored record and on the live meta, followed
     * by reApplyAgentMeta; the IP sets are left alone.
     */
    @Override
    public void setIpFilter(String agentId, int strategy) throws Exception {
        AgentParam agentParam = getAgentParam(agentId);
        if (agentParam != null) {
            agentParam.setIpFilterStrategy(strategy);

            this.dao.updateAgentParam(agentParam);

            if (engine.hasAgent(agentId)) {
                final DefaultAgentMeta meta = (DefaultAgentMeta)engine.getAgentMeta(agentId);
                meta.setIpFilterStrategy(strategy);

                engine.reApplyAgentMeta(agentId);
            }
        }
    }

    @Override
    public void disableHttpProtocol(final String agentId, final Boolean disableHttpProtocol) {
        AgentParam one = getAgentParam(agentId);
        // An unknown agent id is ignored without error.
        if (one == null) return;

        one.setDisableHttpProtocol(disableHttpProtocol);
        this.dao.updateAgentParam(one);


        if (engine.hasAgent(agentId)) {
            try {
                // Unlike setIpFilter, this rebuilds a whole meta from the stored record, so every
                // stored field is pushed to the engine, not just the flag.
                engine.updateAgentMeta(transferAgentParam2AgentMeta(one));
            } catch (Exception e) {
                // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
                // checked exceptions in a RuntimeException, so callers see an unchecked failure
                // even though the record was already saved.
                Throwables.propagate(e);
            }
        }
    }


    @Override
    public AgentInfoBean getAgentInfo(String agentId) {
        AgentParam input = this.dao.findAgentParam(agentId);
        if (input != null) {
            AgentInfoBean one = new AgentInfoBean();
            BeanUtils.copyProperties(input, one);

            // The state is stop when the engine has no such agent, start when it has one that is
            // available, and unavailable when it has one that is not available.
            one.setActive(engine.hasAgent(one.getId()));
            AgentInfoState state = AgentInfoState.stop;
            if (engine.hasAgent(one.getId())) {
                state = AgentInfoState.start;
                if (!engine.isAvailable(one.getId())) {
                    state = AgentInfoState.unavailable;
                }
            }
            one.setActiveState(state);
            one.setConnCount(engine.connectionCountUnderAgent(one.getId()));
            one.setHistoryCount(engine.connectedCountUnderAgent(one.getId()));

            return one;
        }

        // Returns null when no stored parameters exist for the id.
        return null;
    }

    @Override
    public Long getAgentParamLastUpdateTime() {
        return agentConfigLastUpdateTime;
    }

    @Override
    public List<AgentParam> getAgentParamList() {
        return this.dao.findAgentParamList();
    }

    @Override
    public boolean hasAgentParam(String id) {
        return this.getAgentParam(id)!=null;
    }

    /**
     * 根据当前agent的信息，判断在本地环境下是否可以使用。
     */
    @Override
    public boolean isAgentPortAvailable(final Integer port, final Integer destAgentType, final String self) {
        if (port <= 0 || port >= 65535)
            return false;

        boolean rst = true;
        List<AgentParam> configs = this.dao.findAgentParamByPort(port);
        if (!CollectionUtils.isEmpty(configs)) {
            for (AgentParam one : configs) {
                // Another agent already on this port blocks it unless that agent is URLForward and
                // destAgentType equals its type. For example, two URLForward agents may share port
                // 80, but a URLForward agent and one of another type may not. The agent named by
                // self is skipped so that it can keep its own port.
                if (!one.getId().equals(self)
                        && (!one.getAgentPort().equals(port)
                        || AgentType.URLForward != one.getAgentType()
                        || !one.getAgentType().equals(destAgentType))) {
                    rst = false;
                }
            }
        }

        return rst;
    }

    @Override
    public boolean isAgentRun(String agentId) {
        return engine.hasAgent(agentId);
    }

    /**
     * Among agents on the same port, excluding self, a context path counts as taken when both
     * paths, after Utils.fixContextPath, are equal ignoring case.
     */
    @Override
    public boolean isContextPathAvailabel(final Integer port, final String localContext, final String self) {
        boolean rst = true;

        final List<AgentParam> configs = this.dao.findAgentParamByPort(port);

        if (!CollectionUtils.isEmpty(configs)) {
            for (AgentParam one : configs) {
                if (!one.getId().equals(self)
                        && Utils.fixContextPath(one.getAgentContext())
                        .equalsIgnoreCase(Utils.fixContextPath(localContext))) {
                    rst = false;
                }
            }
        }

        return rst;
    }

    @Override
    public Pagination<AgentInfoBean> getAgentInfoPage(AgentInfoBean portBean, Integer pageSize, Integer pageNo) {
        Pagination<AgentParam> pagination = getAgentParamList(portBean, pageSize, pageNo);


        // Lists.transform returns a lazy view, so this function runs again on every element access
        // and reads engine state at that moment, not when the page was built.
        List<AgentInfoBean> dataList = Lists.transform(pagination.getList(), new Function<AgentParam, AgentInfoBean>() {
            @Override
            public AgentInfoBean apply(AgentParam input) {
                AgentInfoBean one = new AgentInfoBean();
                BeanUtils.copyProperties(input, one);

                one.setActive(engine.hasAgent(one.getId()));
                AgentInfoState state = AgentInfoState.stop;
                if (engine.hasAgent(one.getId())) {
                    state = AgentInfoState.start;
                    if (!engine.isAvailable(one.getId())) {
                        state = AgentInfoState.unavailable;
                    }
                }
                one.setActiveState(state);
                one.setConnCount(engine.connectionCountUnderAgent(one.getId()));
                one.setHistoryCount(engine.connectedCountUnderAgent(one.getId()));


                return one;
            }
        });

        return new Pagination<AgentInfoBean>(pagination.getPageNo()
                , pagination.getPageSize()
                , pagination.getTotalCount()
                , dataList);
    }

    /**
     * The page rows and the total count come from two separate DAO queries that use the same
     * filter bean.
     */
    public Pagination<AgentParam> getAgentParamList(AgentInfoBean portBean, Integer pageSize, Integer pageNo) {
        List<AgentParam> portBeans = this.dao.findAgentParamList(portBean, pageSize, pageNo);

        Pagination<AgentParam> pagination = new Pagination<AgentParam>(pageNo, pageSize, this.dao.countAgentParamList(portBean));

        pagination.setList(portBeans);

        return pagination;
    }

    @Override
    public List<AgentInfoBean> getAgentInfoList() {
        List<AgentParam> agentParams = getAgentParamList();

        // Like the paged variant, this is a lazy Guava view that re-queries the engine each time
        // an element is read.
        List<AgentInfoBean> dataList = Lists.transform(agentParams, new Function<AgentParam, AgentInfoBean>() {
            @Override
            public AgentInfoBean apply(AgentParam input) {
                AgentInfoBean one = new AgentInfoBean();
                BeanUtils.copyProperties(input, one);

                one.setActive(engine.hasAgent(one.getId()));
                AgentInfoState state = AgentInfoState.stop;
                if (engine.hasAgent(one.getId())) {
                    state = AgentInfoState.start;
                    if (!engine.isAvailable(one.getId())) {
                        state = AgentInfoState.unavailable;
                    }
                }
                one.setActiveState(state);
                one.setConnCount(engine.connectionCountUnderAgent(one.getId()));
                one.setHistoryCount(engine.connectedCountUnderAgent(one.getId()));


                return one;
            }
        });

        return dataList;
    }

    @Override
    public DataSwapStatus getDataSwapStatus() {
        return engine.getSwapStatus();
    }

    /**
     * 启动目标id的隧道服务
     *
     * @param agentId
     * @throws Exception
     */
    @Override
    public void startAgent(String agentId) throws Exception {
        // Starting an agent that is already running does nothing, and so does an id with no stored
        // parameters.
        if (engine.hasAgent(agentId))
            return;

        AgentParam agentParam = getAgentParam(agentId);
        if (agentParam != null) {
            engine.addAgent(transferAgentParam2AgentMeta(agentParam));
        }
    }


    @Override
    public void stopAgent(String agentId) throws Exception {
        // Stopping an agent that is not running does nothing.
        if (engine.hasAgent(agentId))
            engine.removeAgent(agentId);
    }

    private void triggerUpdateTime() {
        setAgentParamLastUpdateTime(System.currentTimeMillis());
    }

    @Override
    public void setAgentParamLastUpdateTime(Long updateTime) {
        agentConfigLastUpdateTime = updateTime;
    }

    /**
     * The record is saved first. A running agent then gets a fully rebuilt meta, and the timestamp
     * moves last. A stopped agent picks up the change only when it is next started.
     */
    @Override
    public void updateAgentParam(AgentParam portBean) throws Exception {
        this.dao.updateAgentParam(portBean);

        if (engine.hasAgent(portBean.getId())) {
            engine.updateAgentMeta(transferAgentParam2AgentMeta(portBean));
        }

        triggerUpdateTime();

    }

    /**
     * 将AgentParam转换为DefaultAgentMeta，包括ip过滤列表
     *
     * @param input
     * @return
     */
    private DefaultAgentMeta transferAgentParam2AgentMeta(final AgentParam input) {
        final DefaultAgentMeta one = new DefaultAgentMeta(input.getId()
                , input.getAgentType()
                , input.getRouteLocal() == 1
                , input.getAgentPort()
                , input.getAgentContext()
                , input.getDestHost()
                , input.getDestPort()
                , input.getDestContext()
                , input.isDisableHttpProtocol());

        one.setIpFilterStrategy(input.getIpFilterStrategy());
        one.setBelongGroup(input.getBelongGroup());
        Collections3.each(input.getIpFilterBlackSet(), new ICallback<IpFilterBean>() {
            @Override
            public void doWork(int index, IpFilterBean ipFilterBean) {
                one.getBlackIpSet().add(ipFilterBean.getIp());
            }
        });
        Collections3.each(input.getIpFilterWhiteSet(), new ICallback<IpFilterBean>() {
            @Override
            public void doWork(int index, IpFilterBean ipFilterBean) {
                one.getWhiteIpSet().add(ipFilterBean.getIp());
            }
        });


        return one;
    }

    @Override
    public List<DefaultAgentMeta> getAgentMetaList() {

        List<AgentParam> agentServiceList = getAgentParamList();

        // Each access to this lazy view builds a new DefaultAgentMeta, so repeated reads of one
        // index give separate objects.
        List<DefaultAgentMeta> dataList = Lists.transform(agentServiceList, new Function<AgentParam, DefaultAgentMeta>() {
            @Override
            public DefaultAgentMeta apply(AgentParam input) {
                return transferAgentParam2AgentMeta(input);
            }
        });

        return dataList;
    }
}
