/*
 * Converts PRS settings between the form the web front end exchanges and the AgentParam that the
 * agent manager stores. Saving goes through transferToAgentConfig, which stamps the PRS group,
 * fixes the IP filter strategy and works out whether the route is local. Reading goes back through
 * transferFromAgentConfig, which copies only the fields the front end shows. A round trip keeps
 * every field of this bean, while group, filter strategy and local-route flag exist only on the
 * AgentParam side.
 */
package com.ralvalor.csagent.webui.functions.prs.bean;

import com.ralvalor.csagent.webui.base.entity.AgentParam;
import com.ralvalor.csagent.webui.base.utils.AgentGroup;

/**
 * prs前后端交互的model对象
 * <p/>
 */
public class PrsAgentParamBean {
    /**
     * 资源id
     * 每项prs配置为一项资源
     */
    private String resourceId;
    /**
     * 资源描述
     */
    private String resourceDesc;
    /**
     * 项启用状态
     * 1表示启用
     * 0表示禁用
     */
    private Integer status;
    /**
     * 代理类型使用
     * 0表示系统使用
     * 1表示ip端口
     * 2 表示 ip 上下文路径
     */
    private Integer agentType;
    /**
     * 所属区域
     */
    private Integer location;
    /**
     * 可见范围
     */
    private Integer scope;
    /**
     * 上层代理端口
     */
    private Integer agentPort;
    /**
     * 原服务端口
     */
    private Integer originalPort;
    /**
     * 上层代理上下文路径
     * 上下文是以/开头
     */
    private String agentContextPath;
    /**
     * 原服务器上下文路径
     */
    private String originalContextPath;
    /**
     * 原始服务器地址
     */
    private String originalHost;

    public PrsAgentParamBean() {
    }

    /**
     * currentNetLocation must be non-null, because equals is called on it. Every other value is
     * copied as it stands, nulls included, so checking ports and ids is left to the caller.
     */
    public static AgentParam transferToAgentConfig(PrsAgentParamBean one, Integer currentNetLocation) {
        AgentParam rst = new AgentParam();
        rst.setId(one.getResourceId());
        rst.setNote(one.getResourceDesc());

        // Marks the entry as PRS-owned. PrsManagerImpl.getPrsAgentParamList keeps only entries
        // with this group, so dropping this line would hide the saved entry from the PRS list.
        rst.setBelongGroup(AgentGroup.PRS);
        rst.setIpFilterStrategy(0);

        rst.setStatus(one.getStatus());
        rst.setAgentType(one.getAgentType());
        rst.setAgentPort(one.getAgentPort());
        rst.setAgentContext(one.getAgentContextPath());
        rst.setDestContext(one.getOriginalContextPath());
        rst.setDestHost(one.getOriginalHost());
        rst.setDestPort(one.getOriginalPort());

        // routeLocal is 1 only when the resource sits in the same network area as this node. With
        // currentNetLocation 2, location 2 gives 1 and location 1 gives 0; a null location also
        // gives 0, since equals(null) is false.
        if (currentNetLocation.equals(one.getLocation())) {
            rst.setRouteLocal(1);
        } else {
            rst.setRouteLocal(0);
        }

        rst.setLocation(one.getLocation());
        rst.setScope(one.getScope());

        return rst;

    }


    /**
     * Copies each bean field from its AgentParam counterpart, with id becoming resourceId, note
     * becoming resourceDesc and the dest* fields becoming original*. Group, ipFilterStrategy and
     * routeLocal are not carried over.
     */
    public static PrsAgentParamBean transferFromAgentConfig(AgentParam input) {
        PrsAgentParamBean rst = new PrsAgentParamBean();

        rst.setAgentType(input.getAgentType());
        rst.setResourceDesc(input.getNote());
        rst.setAgentPort(input.getAgentPort());
        rst.setAgentContextPath(input.getAgentContext());
        rst.setStatus(input.getStatus());
        rst.setOriginalContextPath(input.getDestContext());
        rst.setOriginalHost(input.getDestHost());
        rst.setOriginalPort(input.getDestPort());
        rst.setResourceId(input.getId());
        rst.setLocation(input.getLocation());
        rst.setScope(input.getScope());
        return rst;
    }

    public String getAgentContextPath() {
        return agentContextPath;
    }

    public void setAgentContextPath(String agentContextPath) {
        this.agentContextPath = agentContextPath;
    }

    public Integer getAgentPort() {
        return agentPort;
    }

    public void setAgentPort(Integer agentPort) {
        this.agentPort = agentPort;
    }

    public Integer getAgentType() {
        return agentType;
    }

    public void setAgentType(Integer agentType) {
        this.agentType = agentType;
    }

    public Integer getLocation() {
        return location;
    }

    public void setLocation(Integer location) {
        this.location = location;
    }

    public String getOriginalContextPath() {
        return originalContextPath;
    }

    public void setOriginalContextPath(String originalContextPath) {
        this.originalContextPath = originalContextPath;
    }

    public String getOriginalHost() {
        return originalHost;
    }

    public void setOriginalHost(String originalHost) {
        this.originalHost = originalHost;
    }

    public Integer getOriginalPort() {
        return originalPort;
    }

    public void setOriginalPort(Integer originalPort) {
        this.originalPort = originalPort;
    }

    public String getResourceDesc() {
        return resourceDesc;
    }

    public void setResourceDesc(String resourceDesc) {
        this.resourceDesc = resourceDesc;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * The output prints every field, so a logged bean shows the target host, ports and context
     * paths.
     */
    @Override
    public String toString() {
        return "PrsAgentConfigBean{" +
                "resourceId='" + resourceId + '\'' +
                ", resourceDesc='" + resourceDesc + '\'' +
                ", status=" + status +
                ", agentType=" + agentType +
                ", location=" + location +
                ", scope=" + scope +
                ", agentPort=" + agentPort +
                ", originalPort=" + originalPort +
                ", agentContextPath='" + agentContextPath + '\'' +
                ", originalContextPath='" + originalContextPath + '\'' +
                ", originalHost='" + originalHost + '\'' +
                '}';
    }
}
