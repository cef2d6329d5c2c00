/*
 * Top-level object of a V1 export: a version tag plus the list of agent beans, written out as JSON
 * and read back on import.
 */
package com.ralvalor.csagent.webui.functions.system.bean.v1;

import com.ralvalor.csagent.webui.functions.system.bean.IExport;

import java.io.Serializable;
import java.util.List;

public class ExportConfigV1 implements IExport,Serializable {
    /**
     * This field is public, static and not final. importConfig compares the incoming version with
     * it, ignoring case, and each new instance copies it into version.
     */
    public static String V = "V1";
    private final String version = V;
    private List<AgentParamV1> agentList ;

    @Override
    public String getVersion() {
        return version;
    }

    public List<AgentParamV1> getAgentList() {
        return agentList;
    }

    public void setAgentList(List<AgentParamV1> agentList) {
        this.agentList = agentList;
    }
}
