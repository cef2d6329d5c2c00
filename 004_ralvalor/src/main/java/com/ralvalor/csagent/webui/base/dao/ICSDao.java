/*
 * Persistence contract covering agent parameters, operation logs, user-to-menu bindings and users.
 * Each entity has save, update, delete or find operations as needed. Users and agent parameters
 * can be looked up singly by id, as full lists, or as filtered pages.
 */
package com.ralvalor.csagent.webui.base.dao;

import com.ralvalor.csagent.webui.base.bean.AgentInfoBean;
import com.ralvalor.csagent.webui.base.bean.OperateLogBean;
import com.ralvalor.csagent.webui.base.bean.UserBean;
import com.ralvalor.csagent.webui.base.bean.UserToMenuBean;
import com.ralvalor.csagent.webui.base.entity.AgentParam;

import java.util.Date;
import java.util.List;

/**
 * Paged lookups take pageSize, then pageNo. The matching count methods take the same filter bean,
 * giving the total across all pages.
 */
public interface ICSDao {

    void saveAgentParam(AgentParam agentParam);

    void updateAgentParam(AgentParam agentParam);

    void deleteAgentParam(String id);

    AgentParam findAgentParam(String id);

    List<AgentParam> findAgentParamList();

    List<AgentParam> findAgentParamList(AgentInfoBean agentInfo, Integer pageSize, Integer pageNo);

    int countAgentParamList(AgentInfoBean agentInfo);

    /**
     * The result is a list, so a port lookup can return no agent parameters or several.
     */
    List<AgentParam> findAgentParamByPort(Integer port);

    int countOperateLog(OperateLogBean operator);

    List<OperateLogBean> findOperateLog(OperateLogBean operator, Integer pageSize, Integer pageNo);

    /**
     * Operation logs are saved as a batch, in a single call per list.
     */
    void saveOperateLog(List<OperateLogBean> logsUsers);

    /**
     * Removes the operation logs that fall in the window from startTime to endTime.
     */
    void deleteOperateLogBetweenTime(Date startTime, Date endTime);

    void deleteAllOperateLog();

    void saveUserToMenu(UserToMenuBean userToMenu);

    /**
     * This overload saves many bindings in one call; the one above saves a single binding.
     */
    void saveUserToMenu(List<UserToMenuBean> list);

    /**
     * Removes every menu binding of the given user id.
     */
    void deleteUserToMenuByUser(String userId);

    List<UserToMenuBean> findUserToMenuByUser(String userId);

    UserBean findUser(String id);

    UserBean findUserByName(String userName);

    List<UserBean> findUserList();

    /**
     * Returns the number of users with this name, so a result above zero means the name is already
     * taken.
     */
    int countUserByName(String userName);

    void updateUser(UserBean user);

    void saveUser(UserBean userBean);

    void deleteUser(String id);

    int countUser(UserBean userBean);

    List<UserBean> findUserList(UserBean userBean, Integer pageSize, Integer pageNo);
}
