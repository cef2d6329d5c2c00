/*
 * Declares the persistence operations the agent server needs for proxy service configs, IP
 * black/white list entries and the links between them, roles, users, resources, user-role and
 * role-resource links, and operation logs. Each paged query takes a sample bean, a page size and a
 * page number, and has a count method that takes the same sample, so a caller can fetch one page
 * and the total separately. Link rows can be addressed by their own id or by the ids at either
 * end.
 */
package com.ralvalor.csagent.agentServer.dao;

import com.ralvalor.csagent.agentServer.bean.AgentConfigBean;
import com.ralvalor.csagent.agentServer.bean.BlackWhiteIpBean;
import com.ralvalor.csagent.agentServer.bean.OperateLogBean;
import com.ralvalor.csagent.agentServer.bean.ResourceBean;
import com.ralvalor.csagent.agentServer.bean.RoleBean;
import com.ralvalor.csagent.agentServer.bean.RoleToResourceBean;
import com.ralvalor.csagent.agentServer.bean.UserBean;
import com.ralvalor.csagent.agentServer.bean.UserToRoleBean;
import com.ralvalor.csagent.agentServer.entity.BlackWhiteIp;

import java.util.Date;
import java.util.List;

/**
 * 数据库操作接口。
 * 
 */
public interface ICSDao {

    AgentConfigBean findAgentConfig(String id);

    void saveAgentConfig(AgentConfigBean agent);

    void updateAgentConfig(AgentConfigBean agent);

    void deleteAgentConfig(String id);

    List<AgentConfigBean> findAgentConfigList();

    List<AgentConfigBean> findAgentConfigList(AgentConfigBean sample, Integer pageSize, Integer pageNo);
    int countAgentConfigList(AgentConfigBean sample);

    /**
     * Returns a list rather than one config, so a caller checking whether a port is in use must
     * handle zero, one or several matches.
     */
    List<AgentConfigBean> findAgentConfigByPort(Integer port);
    /**根据name获取agentConfig*/
    List<AgentConfigBean> findAgentConfigByServerName(String name);
    /**保存服务与黑白名单关联关系*/
    void saveAgentConfigToBlackWhiteIp(String agentConfigId, String blackWhiteIpId);
    /**删除服务与黑白名单表中指定的关联关系*/
    void deleteAgentConfigToBlackWhiteIp(String id);
    /**
     * Link rows can also be removed by the exact config-entry pair, by entry id alone, or by
     * config id alone.
     */
    void deleteAgentConfigToBlackWhiteIpByAgentConfigAndBlackWhiteIp(String agentConfigId, String blackWhiteIpId);
    void deleteAgentConfigToBlackWhiteIpByBlackWhiteIpId(String blackWhiteIpId);
    void deleteAgentConfigToBlackWhiteIpByAgentConfig(String agentConfigId);

    /**根据资源id查找角色*/
    List<RoleBean> findRoleByResource(String resourceId);
    /**根据角色id查找资源*/
    List<ResourceBean> findResourceByRole(String roleId);

    /**查询所有黑白名单*/
    List<BlackWhiteIp> findBlackWhiteIpList(BlackWhiteIpBean sample, Integer pageSize, Integer pageNo);
    /**
     * Counts with the same sample as findBlackWhiteIpList above, which returns plain BlackWhiteIp
     * while the other lookups here return BlackWhiteIpBean.
     */
    int countBlackWhiteIp(BlackWhiteIpBean sample);
    /**根据ip及类型查询黑白名单*/
    List<BlackWhiteIpBean> findBlackWhiteIpByIpAndType(String ip, Integer type);
    BlackWhiteIpBean findBlackWhiteIp(String id);
    /**保存黑白名单*/
    void saveBlackWhiteIp(BlackWhiteIpBean blackWhiteIpBean);
    void updateBlackWhiteIp(BlackWhiteIpBean blackWhiteIpBean);
    void deleteBlackWhiteIp(String id);
    void deleteBlackWhiteIpByIp(String ip);

    /**根据配置查询黑白名单*/
    List<BlackWhiteIpBean> findBlackWhiteIpByAgentConfig(String agentConfigId);
    /**
     * Narrows the by-config lookup to one entry type. Here type is an Integer, but it is a
     * primitive int in findBlackWhiteIpWhichNotUsed, so only that method cannot receive null.
     */
    List<BlackWhiteIpBean> findBlackWhiteIpByAgentConfigAndType(String agentConfigId, Integer type);
    /**查找未被服务使用的黑白名单*/
    List<BlackWhiteIpBean> findBlackWhiteIpWhichNotUsed(String agentConfigId, int type);

    /**查询角色*/
    RoleBean findRole(String roleId);
    RoleBean findRoleByName(String roleName);
    List<RoleBean> findRoleList(RoleBean sample, Integer pageSize, Integer pageNo);
    List<RoleBean> findRoleList();
    int countRole(RoleBean sample);
    /**
     * Returns a single role for a user name, while findRoleByUserId returns a list, so callers
     * working by id must handle several roles.
     */
    RoleBean findRoleByUserName(String userName);
    List<RoleBean> findRoleByUserId(String userId);
    /**保存角色*/
    void saveRole(RoleBean role);
    void updateRole(RoleBean role);
    /**删除角色 */
    void deleteRole(String id);

    /**查询用户*/
    UserBean findUser(String userId);
    List<UserBean> findUserList(UserBean sample, Integer pageSize, Integer pageNo);
    List<UserBean> findUserList();
    int countUser(UserBean sample);
    UserBean findUserByName(String userName);
    /**
     * Counts users with a given name, so a caller can test uniqueness without loading the UserBean
     * that findUserByName returns.
     */
    int countUserByName(String userName);
    /**保存用户*/
    void saveUser(UserBean user);
    void updateUser(UserBean user);
    /**删除用户 */
    void deleteUser(String id);

    /**查询资源*/
    List<ResourceBean> findResourceByType(String type);
    List<ResourceBean> findResourceByUserId(String userId);
    List<ResourceBean> findResourceList(ResourceBean sample, Integer pageSize, Integer pageNo);
    List<ResourceBean> findResourceList();
    List<ResourceBean> findResourceByParent(String parentId);
    int countResource(ResourceBean sample);
    /**保存权限*/
    void saveResource(ResourceBean resource);
    void updateResource(ResourceBean resource);
    /**删除资源 */
    void deleteResource(String id);
    /**
     * Bulk removals keyed by type and by parent id, the same keys that findResourceByType and
     * findResourceByParent query on.
     */
    void deleteResourceByType(String type);
    void deleteResourceByParent(String parent);

    /**查询角色与资源对应关系*/
    RoleToResourceBean findRoleToResource(String id);
    List<RoleToResourceBean> findRoleToResourceList();
    List<RoleToResourceBean> findRoleToResourceByRole(String roleId);
    /**保存角色与资源对应关系 */
    void saveRoleToResource(RoleToResourceBean roleToResourceBean);
    void updateRoleToResource(RoleToResourceBean roleToResourceBean);
    /**删除角色与资源对应关系 */
    void deleteRoleToResource(String id);
    /**
     * Role-resource links can be removed by link id, all at once for one role, or for one exact
     * role-resource pair.
     */
    void deleteRoleToResourceByRole(String roleId);
    void deleteRoleToResourceByRoleAndResource(String roleId, String resourceId);

    /**查询用户与角色对应关系 */
    UserToRoleBean findUserToRole(String id);
    List<UserToRoleBean> findUserToRoleList();
    List<UserToRoleBean> findUserToRoleByRole(String roleId);
    List<UserToRoleBean> findUserToRoleByUser(String userId);
    /**保存用户与角色对应关系 */
    void saveUserToRole(UserToRoleBean userToRoleBean);
    void updateUserToRole(UserToRoleBean userToRoleBean);
    /**删除用户与角色对应关系 */
    void deleteUserToRole(String id);
    void deleteUserToRoleByUser(String userId);

    /**
     * Saves a whole list of log entries in one call.
     */
    void saveOperateLog(List<OperateLogBean> operateLogs);
    List<OperateLogBean> findOperateLog(OperateLogBean searchInfo, Integer pageSize, Integer pageNo);
    /**
     * Removes entries between two times; deleteAllOperateLog below clears them without bounds.
     */
    void deleteOperateLogBetweenTime(Date startTime, Date endTime);
    void deleteAllOperateLog();

    /**
     * Takes the same OperateLogBean criteria as findOperateLog, including its transient time
     * window and log type.
     */
    int countOperateLog(OperateLogBean searchInfo);
}
