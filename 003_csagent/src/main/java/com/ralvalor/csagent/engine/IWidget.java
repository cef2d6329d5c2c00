/*
 * Shared lifecycle contract: start, stop, and report running state.
 */
package com.ralvalor.csagent.engine;

/**
 * 包含启动和关闭的工具类接口，使用统一的启动和关闭
 *
 */
public interface IWidget<T> {
    T startup() throws Exception;

    void shutdown();

    boolean isRunning();
}
