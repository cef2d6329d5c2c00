/*
 * Holds one agent's settings as a serializable bean: its identity and type, front-end routing and
 * report port, the destination gateway host, port and context, status, scope, location, owning
 * group, an HTTP switch, and an IP filter strategy with separate black and white sets of
 * IpFilterBean entries. All state sits in private fields reached through plain getters and
 * setters, except that the two set getters replace a null field with an empty set.
 */
package com.ralvalor.csagent.webui.base.entity;

import com.google.common.collect.Sets;
import com.ralvalor.csagent.webui.base.bean.IpFilterBean;
import com.ralvalor.csagent.webui.base.utils.AgentGroup;

import java.io.Serializable;
import java.util.Set;

/**
 * A new instance starts with status 1, scope 0, location 0, ipFilterStrategy 0, belongGroup
 * AgentGroup.CUSTOM, disableHttpProtocol true and both IP filter sets empty; id, agentType,
 * routeLocal, the ports and all strings start as null. Java serialization writes the two sets
 * together with their elements, so IpFilterBean instances must be serializable for a populated
 * object to serialize.
 */
public class AgentParam implements Serializable {
    /**
     * 编号,agentId
     */
    private String id;

    /**
     * agent类型
     */
    private Integer agentType;

    /**
     * 前置机路由方式
     */
    private Integer routeLocal;

    /**
     * 前置机上Agent上报端口
     */
    private Integer agentPort;

    /**
     * 说明
     */
    private String note;

    /**
     * agent上下文
     */
    private String agentContext;

    /**
     * 目的网关上下文
     */
    private String destContext;

    /**
     * 目的网关ip或dns
     */
    private String destHost;

    /**
     * 目的网关上agent端口
     */
    private Integer destPort;

    /**
     * agent所处状态
     */
    private Integer status = 1;
    /**
     * ip 允许访问黑白名单策略
     */
    private int ipFilterStrategy;
    /**
     * IP 黑名单集合
     */
    private Set<IpFilterBean> ipFilterBlackSet = Sets.newHashSet();
    /**
     * IP 白名单集合
     */
    private Set<IpFilterBean> ipFilterWhiteSet = Sets.newHashSet();

    /**
     * scope信息
     */
    private Integer scope = 0;

    /**
     * server或client
     */
    private Integer location = 0;

    /**
     * 归属组
     */
    private int belongGroup = AgentGroup.CUSTOM;

    /**
     * 关闭http协议
     */
    private boolean disableHttpProtocol = true;

    public int getBelongGroup() {
        return belongGroup;
    }

    public void setBelongGroup(int belongGroup) {
        this.belongGroup = belongGroup;
    }

    public String getId() {
        return id;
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

    public String getAgentContext() {
        return agentContext;
    }

    public void setAgentContext(String agentContext) {
        this.agentContext = agentContext;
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

    /**
     * This is a plain int, so an unset strategy reads as 0 rather than null, unlike the
     * Integer-typed fields.
     */
    public int getIpFilterStrategy() {
        return ipFilterStrategy;
    }

    public void setIpFilterStrategy(int ipFilterStrategy) {
        this.ipFilterStrategy = ipFilterStrategy;
    }

    /**
     * Never returns null: a null field, reachable through setIpFilterBlackSet(null), yields a new
     * empty set that is not stored, so the field stays null until a set is assigned.
     */
    public Set<IpFilterBean> getIpFilterBlackSet() {
        if (ipFilterBlackSet == null) {
            return Sets.newHashSet();
        }
        return ipFilterBlackSet;
    }

    /**
     * Stores the caller's set reference as is, so later changes the caller makes to that set show
     * through getIpFilterBlackSet.
     */
    public void setIpFilterBlackSet(Set<IpFilterBean> ipFilterBlackSet) {
        this.ipFilterBlackSet = ipFilterBlackSet;
    }

    /**
     * Same null handling as the black set: a null field yields a fresh empty set, and the field
     * itself stays null.
     */
    public Set<IpFilterBean> getIpFilterWhiteSet() {
        if (ipFilterWhiteSet == null) {
            return Sets.newHashSet();
        }
        return ipFilterWhiteSet;
    }

    public void setIpFilterWhiteSet(Set<IpFilterBean> ipFilterWhiteSet) {
        this.ipFilterWhiteSet = ipFilterWhiteSet;
    }

    public boolean isDisableHttpProtocol() {
        return disableHttpProtocol;
    }

    public void setDisableHttpProtocol(boolean disableHttpProtocol) {
        this.disableHttpProtocol = disableHttpProtocol;
    }
}
