/*
 * Agent metadata that adds IP filtering and group membership to AgentMeta. The three constructors
 * pass their arguments unchanged to the matching superclass constructors. The white and black IP
 * sets are final and have no setters, so callers change them through the sets the getters return.
 */
package com.ralvalor.csagent.webui.base.bean;

import com.google.common.collect.Sets;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.webui.base.utils.AgentGroup;

import java.io.Serializable;
import java.util.Set;

/**
 * 描述：代理元数据信息.
 */
public class DefaultAgentMeta extends AgentMeta implements Serializable {

    /**
     * A new instance starts with strategy 0 until setIpFilterStrategy changes it.
     */
    private int ipFilterStrategy = 0;

    private final Set<String> whiteIpSet = Sets.newHashSet();

    private final Set<String> blackIpSet = Sets.newHashSet();

    /**
     * A new instance belongs to AgentGroup.CUSTOM until setBelongGroup assigns another group.
     */
    private int belongGroup = AgentGroup.CUSTOM;

    public DefaultAgentMeta(String id, Integer agentType, Boolean routeLocal, Integer agentPort, boolean disableHttpProtocol) {
        super(id, agentType, routeLocal, agentPort, disableHttpProtocol);
    }

    public DefaultAgentMeta(String id, Integer agentType, Boolean routeLocal, Integer agentPort, String destHost, Integer destPort, boolean disableHttpProtocol) {
        super(id, agentType, routeLocal, agentPort, destHost, destPort, disableHttpProtocol);
    }

    public DefaultAgentMeta(String id, Integer agentType, Boolean routeLocal, Integer agentPort, String agentContext, String destHost, Integer destPort, String destContext, boolean disableHttpProtocol) {
        super(id, agentType, routeLocal, agentPort, agentContext, destHost, destPort, destContext, disableHttpProtocol);
    }

    public int getIpFilterStrategy() {
        return ipFilterStrategy;
    }

    public void setIpFilterStrategy(int ipFilterStrategy) {
        this.ipFilterStrategy = ipFilterStrategy;
    }

    /**
     * The getter returns the field itself, not a copy, so entries a caller adds or removes persist
     * in this object; the same holds for the black list.
     */
    public Set<String> getWhiteIpSet() {
        return whiteIpSet;
    }

    public Set<String> getBlackIpSet() {
        return blackIpSet;
    }

    public int getBelongGroup() {
        return belongGroup;
    }

    public void setBelongGroup(int belongGroup) {
        this.belongGroup = belongGroup;
    }
}
