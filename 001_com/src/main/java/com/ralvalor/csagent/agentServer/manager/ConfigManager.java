/*
 * Contract for storing agent configuration records and turning them into DefaultAgentServiceConfig
 * objects. Records are addressed by a uuid string, and listing returns either the whole set or one
 * page. transferAgentConfig2AgentServiceConfig converts a single record, while
 * getAgentServiceConfig converts every stored record.
 */
package com.ralvalor.csagent.agentServer.manager;

import com.ralvalor.csagent.agentServer.bean.AgentConfigBean;
import com.ralvalor.csagent.agentServer.bean.DefaultAgentServiceConfig;
import com.ralvalor.csagent.util.page.Pagination;

import java.util.List;

public interface ConfigManager {

    void addAgentConfig(AgentConfigBean agentBean);

    void deleteAgentConfig(String uuid);

    void updateAgentConfig(AgentConfigBean agentBean);

    AgentConfigBean getAgentConfig(String uuid);

    List<AgentConfigBean> queryAgentConfigList();

    Pagination<AgentConfigBean> queryAgentConfigList(AgentConfigBean agentBean, Integer pageSize, Integer pageNo);

    DefaultAgentServiceConfig transferAgentConfig2AgentServiceConfig(AgentConfigBean input);

    List<DefaultAgentServiceConfig> getAgentServiceConfig();
}
