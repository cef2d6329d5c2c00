package com.ralvalor.csagent.engine;

import java.util.Map;
import java.util.Set;

public interface IFrontendParams {
	public boolean isHttpHeaderReplaceEnable();
	/**
	 * Header replacement pairs, each a string key mapped to a string value.
	 */
	public Set<Map.Entry<String, String>> getHttpHeaderReplaceSet();
}
