/*
 * Common contract for import/export formats: each one reports the version string it carries.
 */
package com.ralvalor.csagent.webui.functions.system.bean;

/**
 * 接口用以统一一下导入导出的格式
 */
public interface IExport {

    public String getVersion();
}
