/*
 * Immutable holder for one agent's configuration: id, type, listening port, optional destination
 * host and port, context paths and two flags. The shorter constructors delegate to the
 * nine-argument one and pass null for each field they omit. Every field is final and set once, and
 * the getters return it unchanged.
 */
package com.ralvalor.csagent.engine;

/**
 * 代理服务元数据，用于管理代理服务配置
 */
public class AgentMeta {

  private final String id;
  private final Integer agentType;
  private final String destHost;
  private final Integer destPort;
  private final String agentContext;
  private final String destContext;
  private final Integer agentPort;
  private final Boolean routeLocal;
  private final boolean disableHttpProtocol;

  public AgentMeta(String id, Integer agentType, Boolean routeLocal,
                   Integer agentPort, boolean disableHttpProtocol) {
    // Leaves agentContext, destHost, destPort and destContext null, so calling getDestPort on such
    // an instance throws NullPointerException.
    this(id, agentType, routeLocal, agentPort, null, null, null, null, disableHttpProtocol);
  }

  public AgentMeta(String id, Integer agentType, Boolean routeLocal,
         Integer agentPort, String destHost, Integer destPort, boolean disableHttpProtocol) {

    // Only the two context paths stay null here; the destination host and port are kept.
    this(id, agentType, routeLocal, agentPort, null, destHost, destPort, null, disableHttpProtocol);
  }

  public AgentMeta(String id, Integer agentType, Boolean routeLocal,
                   Integer agentPort, String agentContext, String destHost,
                   Integer destPort, String destContext, boolean disableHttpProtocol) {

    this.id = id;
    this.agentType = agentType;
    this.destHost = destHost;
    this.destPort = destPort;
    this.agentContext = agentContext;
    this.destContext = destContext;
    this.agentPort = agentPort;
    this.routeLocal = routeLocal;
    this.disableHttpProtocol = disableHttpProtocol;
  }

  public boolean isRouteLocal() {
    // Auto-unboxes routeLocal, so a null value throws NullPointerException here, while
    // getRouteLocal returns the null as is.
    return routeLocal;
  }

  public int getAgentType() {
    // Unboxes agentType; a null type passed to any constructor makes this throw
    // NullPointerException.
    return agentType;
  }

  public String getAgentContext() {
    return agentContext;
  }

  public String getDestContext() {
    return destContext;
  }

  public Integer getAgentPort() {
    return agentPort;
  }

  public String getDestHost() {
    return destHost;
  }

  public int getDestPort() {
    // Unboxes destPort the same way, so it throws for instances built without a destination.
    return destPort;
  }

  public String getId() {
    return id;
  }

  public Boolean getRouteLocal() {
    return routeLocal;
  }

  public boolean isDisableHttpProtocol() {
    return disableHttpProtocol;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("AgentMeta{");
    sb.append("id='").append(id).append('\'');
    sb.append(", agentType=").append(agentType);
    sb.append(", destHost='").append(destHost).append('\'');
    sb.append(", destPort=").append(destPort);
    sb.append(", agentContext='").append(agentContext).append('\'');
    sb.append(", destContext='").append(destContext).append('\'');
    sb.append(", agentPort=").append(agentPort);
    sb.append(", routeLocal=").append(routeLocal);
    sb.append('}');
    return sb.toString();
  }
}
