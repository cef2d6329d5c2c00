package com.ralvalor.csagent.listener;

import com.ralvalor.csagent.agentCore.IWidget;

/**
 * 模块集成接口
 */
public interface IntegrationModule extends IWidget {

}
