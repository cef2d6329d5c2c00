/*
 * Contract for exporting all agent settings as a string and importing them back from one.
 */
package com.ralvalor.csagent.webui.functions.system.manager;

public interface ImportAndExportManager {

    public void importConfig(String param) throws Exception;

    public String exportConfig();
}
