/*
 * Declares the operations the web UI uses to manage agents: storing, reading and deleting each
 * agent's AgentParam, maintaining per-agent IP filter lists, starting and stopping an agent and
 * querying its run state, and checking that a port or context path is free before use. Most calls
 * are keyed by the agent id string. Listing and paging calls return AgentInfoBean views.
 */
package com.ralvalor.csagent.webui.base.manager;

import com.ralvalor.common.util.page.Pagination;
import com.ralvalor.csagent.engine.bean.DataSwapStatus;
import com.ralvalor.csagent.webui.base.bean.AgentInfoBean;
import com.ralvalor.csagent.webui.base.bean.DefaultAgentMeta;
import com.ralvalor.csagent.webui.base.entity.AgentParam;

import java.util.List;

/**
 * Agent configuration and run-state calls. Most methods take the agent id.
 */
public interface AgentManager {

    void addAgentParam(AgentParam agentParam);

    void addIpToFilter(String agentId, int filterType, String ip, String note);
    
    void deleteAgentParam(String agentId);
    
    void deleteIpFromFilter(String agentId, int filterType, String ip);

    /**
     * disableHttpProtocol is a boxed Boolean, so callers may pass null; how null is handled is left
     * to the implementation.
     */
    void disableHttpProtocol(final String agentId, final Boolean disableHttpProtocol);

    AgentInfoBean getAgentInfo(String agentId);

    List<DefaultAgentMeta> getAgentMetaList();

    boolean hasAgentParam(String agentId);

    AgentParam getAgentParam(String agentId);

    boolean isAgentRun(String agentId);

    /**
     * Port is a boxed Integer, so null can reach the implementation; self is passed alongside the
     * candidate values here, as it is in isAgentPortAvailable.
     */
    boolean isContextPathAvailabel(Integer port, String localContext, String self);

    Long getAgentParamLastUpdateTime();
    /**
     * 获取最大更新时间对应的agentParam列表
     */
    List<AgentParam> getAgentParamList();

    void setAgentParamLastUpdateTime(Long timestamp);
    /**
     * agent ip过滤设置
     * @param filterType 0无ip过滤，1白名单，2黑名单
     */
    void setIpFilter(String agentId, int filterType) throws Exception;

    /**
     * updateAgentParam, setIpFilter, startAgent and stopAgent declare a checked Exception, so
     * callers must handle or rethrow it, unlike addAgentParam and deleteAgentParam.
     */
    void updateAgentParam(AgentParam agentParam) throws Exception;
    
    boolean isAgentPortAvailable(Integer port,Integer destAgentType,String self);

    Pagination<AgentInfoBean> getAgentInfoPage(AgentInfoBean query, Integer pageSize, Integer pageNo);

    List<AgentInfoBean> getAgentInfoList();

    DataSwapStatus getDataSwapStatus();

    void startAgent(String agentId) throws Exception;

    void stopAgent(String agentId) throws Exception;
}
