package com.ralvalor.csagent.agentCore;

/**
 * Immutable settings for one agent service. Fields are boxed and may be null, but several getters
 * unbox them.
 */
public class AgentServiceConfig {

    private final String id;
    private final Integer agentType;
    private final String destHost;
    private final Integer destPort;
    private final String localContext;
    private final String destContext;
    private final Integer agentPort;
    private final Boolean routeLocal;
    private final Integer status;

    public AgentServiceConfig(String id, Integer agentType, Boolean routeLocal, Integer status, Integer agentPort) {
        // Leaves localContext, destHost, destPort and destContext null, so getDestPort() throws
        // NullPointerException on this config.
        this(id,agentType,routeLocal,status,agentPort,null,null,null,null);
    }

    public AgentServiceConfig(String id, Integer agentType, Boolean routeLocal, Integer status, Integer agentPort, String destHost, Integer destPort) {
        // Only the two context fields stay null here.
        this(id,agentType,routeLocal,status,agentPort,null,destHost,destPort,null);
    }

    public AgentServiceConfig(String id, Integer agentType, Boolean routeLocal, Integer status, Integer agentPort, String localContext, String destHost, Integer destPort, String destContext) {
        this.id = id;
        this.agentType = agentType;
        this.destHost = destHost;
        this.destPort = destPort;
        this.localContext = localContext;
        this.destContext = destContext;
        this.status = status;
        this.agentPort = agentPort;
        this.routeLocal = routeLocal;
    }

    /**
     * Unboxes, so a null routeLocal throws NullPointerException. getRouteLocal() returns it
     * unchanged.
     */
    public boolean isRouteLocal() {
        return routeLocal;
    }

    /**
     * Unboxes, so agentType must not be null.
     */
    public int getAgentType() {
        return agentType;
    }

    public String getLocalContext() {
        return localContext;
    }

    public String getDestContext() {
        return destContext;
    }

    public Integer getAgentPort() {
        return agentPort;
    }

    public String getDestHost() { return destHost;}

    public int getDestPort() {
        return destPort;
    }

    public String getId() {
        return id;
    }

    public Boolean getRouteLocal() {
        return routeLocal;
    }

    public Integer getStatus() {
        return status;
    }
}
