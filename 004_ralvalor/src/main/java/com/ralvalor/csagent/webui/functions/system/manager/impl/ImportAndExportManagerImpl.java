/*
 * Exports every agent's settings as a V1 JSON document and imports such a document back, adding or
 * updating each agent by id through AgentManager. Export converts the entities to AgentParamV1
 * beans with TransformV1 and wraps them in ExportConfigV1. Import first reads only the version
 * field to choose the layout. It then binds the whole text and, for each agent, either updates the
 * stored one or adds a new one.
 */
package com.ralvalor.csagent.webui.functions.system.manager.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.ralvalor.common.util.JsonUtils;
import com.ralvalor.csagent.webui.base.entity.AgentParam;
import com.ralvalor.csagent.webui.base.manager.AgentManager;
import com.ralvalor.csagent.webui.functions.system.bean.v1.AgentParamV1;
import com.ralvalor.csagent.webui.functions.system.bean.v1.ExportConfigV1;
import com.ralvalor.csagent.webui.functions.system.bean.v1.TransformV1;
import com.ralvalor.csagent.webui.functions.system.manager.ImportAndExportManager;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ImportAndExportManagerImpl implements ImportAndExportManager {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Resource
    private AgentManager agentManager;

    @Override
    public void importConfig(String param) throws Exception {
        // The text is parsed as a tree only to read the version. If the document has no version
        // field, get returns null and asText throws a NullPointerException.
        JsonNode jsonNode = JsonUtils.mapper.readTree(param);
        String version = jsonNode.get("version").asText();
        // Only "V1" is accepted, in any letter case. Any other version is rejected with
        // IllegalArgumentException before any agent is written.
        if(ExportConfigV1.V.equalsIgnoreCase(version)){
            ExportConfigV1 newConfig = JsonUtils.readValue(param, ExportConfigV1.class);
            // Agents are written one at a time, in list order. If one write throws, the loop stops
            // and the remaining agents are not processed.
            for(AgentParamV1 one:newConfig.getAgentList()){
                AgentParam old = agentManager.getAgentParam(one.getId());
                if(old != null){
                    // The stored entity is overwritten in place, so any field the V1 bean does not
                    // carry keeps its stored value.
                    TransformV1.transform(one, old);
                    agentManager.updateAgentParam(old);
                    logger.info("Update AgentParam "+old.getId());
                } else {
                    // A new entity takes the id from the file, so importing the same file again
                    // updates these agents instead of duplicating them.
                    AgentParam tmp = new AgentParam();
                    TransformV1.transform(one,tmp);
                    agentManager.addAgentParam(tmp);
                    logger.info("Add AgentParam "+tmp.getId());
                }
            }
            logger.info("import config over ...");
        }else {
            throw new IllegalArgumentException("unknown version : "+version);
        }
    }

    @Override
    public String exportConfig() {
        ExportConfigV1 export = new ExportConfigV1();
        // Lists.transform returns a lazy view. Each entity is converted only when the list is
        // read, which happens when the export is serialized below.
        export.setAgentList(Lists.transform(agentManager.getAgentParamList(), new Function<AgentParam, AgentParamV1>() {
            @Override
            public AgentParamV1 apply(AgentParam input) {
                AgentParamV1 tmp = new AgentParamV1();
                TransformV1.transform(input,tmp);
                return tmp;
            }
        }));
        return JsonUtils.toJsonStr(export);
    }
}
