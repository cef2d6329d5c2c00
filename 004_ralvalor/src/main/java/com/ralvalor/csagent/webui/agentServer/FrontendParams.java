/*
 * Takes a one-time snapshot of the HTTP header replacement settings from AppPropManager when it is
 * constructed, so later property changes are not seen by an existing instance. The enable flag is
 * true only when the stored integer is 1, and the replacement map holds a single User-Agent entry.
 */
package com.ralvalor.csagent.webui.agentServer;

import com.google.common.collect.Maps;
import com.ralvalor.csagent.engine.IFrontendParams;
import com.ralvalor.csagent.webui.base.manager.AppPropConst;
import com.ralvalor.csagent.webui.base.manager.AppPropManager;

import java.util.Map;
import java.util.Set;

public class FrontendParams implements IFrontendParams {

	private final boolean httpHeaderReplaceEnable;
	private final Map<String, String> httpHeaderReplaceMap;

	public FrontendParams(AppPropManager appPropManager){
		httpHeaderReplaceEnable = appPropManager.findOne(AppPropConst.AGENT_HTTP_HEADER_REPLACE_ENABLE).getInt() == 1;
		httpHeaderReplaceMap = Maps.newHashMap();
		// 可以放自定义的http头进来
		String value = appPropManager.findOne(AppPropConst.AGENT_HTTP_HEADER_USER_AGENT).getValue();
		// The value is stored whatever the enable flag says.
		httpHeaderReplaceMap.put("User-Agent", value);
	}

	@Override
	public boolean isHttpHeaderReplaceEnable() {
		return this.httpHeaderReplaceEnable;
	}

	@Override
	public Set<Map.Entry<String, String>> getHttpHeaderReplaceSet() {
		// Returns the map's live entry view, not a copy.
		return this.httpHeaderReplaceMap.entrySet();
	}
	
}
