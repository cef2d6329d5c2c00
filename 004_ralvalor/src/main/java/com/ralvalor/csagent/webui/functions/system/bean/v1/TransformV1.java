/*
 * Copies agent settings field by field between the AgentParam entity and the V1 export bean, with
 * one static overload for each direction. Both overloads copy the same seventeen properties. Any
 * AgentParam property not listed here is neither exported nor overwritten on import.
 */
package com.ralvalor.csagent.webui.functions.system.bean.v1;

import com.ralvalor.csagent.webui.base.entity.AgentParam;

public class TransformV1 {
    /**
     * Overwrites every listed field on the target, null values included. On import, an existing
     * agent therefore has these fields replaced, not merged.
     */
    public static void transform(AgentParamV1 from,AgentParam to){
        to.setNote(from.getNote());
        to.setAgentPort(from.getAgentPort());
        to.setAgentType(from.getAgentType());
        to.setDestContext(from.getDestContext());
        to.setDestHost(from.getDestHost());
        to.setDestPort(from.getDestPort());
        to.setId(from.getId());
        to.setIpFilterStrategy(from.getIpFilterStrategy());
        to.setAgentContext(from.getAgentContext());
        to.setRouteLocal(from.getRouteLocal());
        to.setStatus(from.getStatus());
        to.setLocation(from.getLocation());
        to.setScope(from.getScope());
        to.setBelongGroup(from.getBelongGroup());
        // The sets are handed over by reference, not copied, so the target ends up sharing the
        // source's set objects.
        to.setIpFilterBlackSet(from.getIpFilterBlackSet());
        to.setIpFilterWhiteSet(from.getIpFilterWhiteSet());
        to.setDisableHttpProtocol(from.isDisableHttpProtocol());
    }

    public static void transform(AgentParam from,AgentParamV1 to){
        to.setNote(from.getNote());
        to.setAgentPort(from.getAgentPort());
        to.setAgentType(from.getAgentType());
        to.setLocation(from.getLocation());
        to.setDestContext(from.getDestContext());
        to.setDestHost(from.getDestHost());
        to.setDestPort(from.getDestPort());
        to.setScope(from.getScope());
        to.setId(from.getId());
        to.setIpFilterStrategy(from.getIpFilterStrategy());
        to.setAgentContext(from.getAgentContext());
        to.setRouteLocal(from.getRouteLocal());
        to.setStatus(from.getStatus());
        to.setBelongGroup(from.getBelongGroup());
        to.setIpFilterBlackSet(from.getIpFilterBlackSet());
        to.setIpFilterWhiteSet(from.getIpFilterWhiteSet());
        to.setDisableHttpProtocol(from.isDisableHttpProtocol());
    }
}
