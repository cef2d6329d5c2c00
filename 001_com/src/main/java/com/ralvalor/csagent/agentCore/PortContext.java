package com.ralvalor.csagent.agentCore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Port的上下文定义
 * <p>
 *     这里面会记录一个Port对应的所有Agent程序
 */
public class PortContext {

    private final Integer port; // 端口
    private final Integer agentType; // 代理类型

    /**
     * Kept in registration order. The first entry is what getFirstAgentService() returns.
     */
    private  List<AgentService> agentServices = new ArrayList<AgentService>(); // agent 程序

    public PortContext(Integer port,Integer agentType) {
        this.agentType = agentType;
        this.port = port;
    }

    /**
     * 添加一个AgentService
     * @param agentService
     */
    public void addAgentService(AgentService agentService) {
        this.agentServices.add(agentService);
    }

    public Integer getPort() {
        return port;
    }

    public Integer getAgentType() {
        return agentType;
    }

    public List<AgentService> getAgentService() {
        // Returns the live list, not a copy.
        return agentServices;
    }

    /**
     * 移除一个AgentService
     */
    public void removeAgentService(AgentService agentService) {
        // Removes only the first element equal to the argument.
        Iterator<AgentService> iterator = agentServices.iterator();
        while (iterator.hasNext()) {
            AgentService next =  iterator.next();
            if(next.equals(agentService)) {
                iterator.remove();
                break;
            }
        }
    }

    public AgentService getFirstAgentService() {
        // Returns null once no service remains.
        return this.agentServices.isEmpty() ? null : this.agentServices.get(0);
    }

    public boolean hasAgentService() {
        return !this.agentServices.isEmpty();
    }

}
