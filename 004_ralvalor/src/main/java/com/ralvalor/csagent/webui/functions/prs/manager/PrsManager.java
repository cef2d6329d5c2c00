package com.ralvalor.csagent.webui.functions.prs.manager;

import com.ralvalor.csagent.webui.functions.prs.bean.PrsAgentParamBean;

import java.util.List;

/**
 * 用于给prs前端调用的接口
 * <p/>
 */
public interface PrsManager {

    /**
     * prs集成开启校验
     */
    void assertPrsManagerEnable();

    /**
     * 删除指定id的prs配置
     *
     * @param resourceId 指定的prs资源ID
     */
    void deletePrsAgentParam(String resourceId) throws Exception;

    /**
     * 获取所有prs配置
     *
     * @return agent agent配置list
     */
    List<PrsAgentParamBean> getPrsAgentParamList();

    /**
     * 网络连接测试
     *
     * @param resourceId 资源ID
     * @param location   网络类型
     * @param agentType  代理类型
     * @param host       地址
     * @param port       端口
     * @param timeout    超时时间
     * @return true表示连接可用，false表示连接失败
     */
    boolean netConnect(String resourceId, Integer location, Integer agentType, String host, Integer port, String contextPath, Integer timeout);


    /**
     * 添加或修改prs配置
     *
     * @param bean prs配置实体
     */
    void saveOrUpdatePrsAgentParam(PrsAgentParamBean bean) throws Exception;
}
