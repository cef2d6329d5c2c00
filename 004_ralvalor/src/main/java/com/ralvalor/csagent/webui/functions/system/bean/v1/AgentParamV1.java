/*
 * Holds one agent's settings in the V1 export layout as a plain getter/setter bean. TransformV1
 * copies its fields to and from the AgentParam entity in both directions. ExportConfigV1 holds a
 * list of these beans, which ImportAndExportManagerImpl turns into JSON and reads back. No getter
 * or setter here checks or converts a value.
 */
package com.ralvalor.csagent.webui.functions.system.bean.v1;

import com.ralvalor.csagent.webui.base.bean.IpFilterBean;

import java.util.Set;

/**
 * 只是做一个简单的bean
 */
public class AgentParamV1 {
    /**
     * This is the key used on import. If an agent with this id already exists, that agent is
     * updated; otherwise a new agent is added with this id.
     */
    private String id;
    private Integer agentType;

    private Integer routeLocal;
    private Integer agentPort;

    private String note;
    private String agentContext;

    private String destContext;
    private String destHost;
    private Integer destPort;
    private Integer status;

    /**
     * This field is a primitive, so it reads 0 when never set, while the Integer fields read null.
     * The same holds for belongGroup, which reads 0, and disableHttpProtocol, which reads false.
     */
    private int ipFilterStrategy;
    /**
     * The setters store the given sets as they are, without copying. A bean and the entity it was
     * copied from or to therefore share the same set objects.
     */
    private Set<IpFilterBean> ipFilterBlackSet;
    private Set<IpFilterBean> ipFilterWhiteSet;

    private Integer scope;
    private Integer location;

    private int belongGroup;
    private boolean disableHttpProtocol;

    public int getBelongGroup() {
        return belongGroup;
    }

    public void setBelongGroup(int belongGroup) {
        this.belongGroup = belongGroup;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getAgentType() {
        return agentType;
    }

    public void setAgentType(Integer agentType) {
        this.agentType = agentType;
    }

    public Integer getRouteLocal() {
        return routeLocal;
    }

    public void setRouteLocal(Integer routeLocal) {
        this.routeLocal = routeLocal;
    }

    public Integer getAgentPort() {
        return agentPort;
    }

    public void setAgentPort(Integer agentPort) {
        this.agentPort = agentPort;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    public Integer getLocation() {
        return location;
    }

    public void setLocation(Integer location) {
        this.location = location;
    }

    public String getDestContext() {
        return destContext;
    }

    public void setDestContext(String destContext) {
        this.destContext = destContext;
    }

    public String getDestHost() {
        return destHost;
    }

    public void setDestHost(String destHost) {
        this.destHost = destHost;
    }

    public Integer getDestPort() {
        return destPort;
    }

    public void setDestPort(Integer destPort) {
        this.destPort = destPort;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public int getIpFilterStrategy() {
        return ipFilterStrategy;
    }

    public void setIpFilterStrategy(int ipFilterStrategy) {
        this.ipFilterStrategy = ipFilterStrategy;
    }

    public String getAgentContext() {
        return agentContext;
    }

    public void setAgentContext(String agentContext) {
        this.agentContext = agentContext;
    }

    public Set<IpFilterBean> getIpFilterBlackSet() {
        return ipFilterBlackSet;
    }

    public void setIpFilterBlackSet(Set<IpFilterBean> ipFilterBlackSet) {
        this.ipFilterBlackSet = ipFilterBlackSet;
    }

    public Set<IpFilterBean> getIpFilterWhiteSet() {
        return ipFilterWhiteSet;
    }

    public void setIpFilterWhiteSet(Set<IpFilterBean> ipFilterWhiteSet) {
        this.ipFilterWhiteSet = ipFilterWhiteSet;
    }

    /**
     * The boolean getter uses the "is" prefix, and that is the name TransformV1 calls when copying
     * in either direction.
     */
    public boolean isDisableHttpProtocol() {
        return disableHttpProtocol;
    }

    public void setDisableHttpProtocol(boolean disableHttpProtocol) {
        this.disableHttpProtocol = disableHttpProtocol;
    }
}
