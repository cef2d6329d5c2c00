/*
 * Stores and reads the agent server's configuration, IP black/white lists, operation logs and
 * user–role–resource permission data in SQL tables through Spring's JdbcTemplate. Lookups by id or
 * name run a fixed query, map rows with one of the hand-written row mappers below, and return the
 * first row or null. Filtered list and count queries build their WHERE clause step by step from
 * the non-empty fields of a query bean, binding each value as a parameter, and the list forms add
 * a MySQL-style "limit offset,count" page. Link tables t_agent_ip, t_resource_role and t_user_role
 * tie agents to IPs, roles to resources and users to roles. Inserts and updates go through
 * SpringInsertBuilder and SpringSqlBuilder, which keep each column paired with its bound value.
 */
package com.ralvalor.csagent.agentServer.dao.impl;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentServer.bean.AgentConfigBean;
import com.ralvalor.csagent.agentServer.bean.BlackWhiteIpBean;
import com.ralvalor.csagent.agentServer.bean.OperateLogBean;
import com.ralvalor.csagent.agentServer.bean.ResourceBean;
import com.ralvalor.csagent.agentServer.bean.RoleBean;
import com.ralvalor.csagent.agentServer.bean.RoleToResourceBean;
import com.ralvalor.csagent.agentServer.bean.UserBean;
import com.ralvalor.csagent.agentServer.bean.UserToRoleBean;
import com.ralvalor.csagent.agentServer.dao.ICSDao;
import com.ralvalor.csagent.agentServer.entity.BlackWhiteIp;
import com.ralvalor.csagent.util.PinYin4j;
import com.ralvalor.csagent.util.SpringInsertBuilder;
import com.ralvalor.csagent.util.SpringSqlBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.ParameterizedBeanPropertyRowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring repository bean; it keeps no state of its own beyond the two injected
 * templates and the stateless row mappers, so one instance can serve concurrent callers.
 */
@Repository
public class CSDaoImpl implements ICSDao
{
	/**
	 * Positional-parameter template used by every query here except the batch log insert.
	 */
	@Autowired
	public JdbcTemplate jdbcTemplate;
	/**
	 * Named-parameter template, used only by saveOperateLog so that the ":name" placeholders can
	 * be filled from OperateLogBean properties.
	 */
	@Autowired
	public NamedParameterJdbcTemplate namedJdbcTemplate;

	/**
	 * Maps a full t_agent row to an AgentConfigBean; it reads columns by name, so every query
	 * using it must select all of these columns, as the "select *" queries do.
	 */
	private RowMapper<AgentConfigBean> agentConfigBeanRowMapper = new RowMapper<AgentConfigBean>() // 代理通道内部类
			{
				public AgentConfigBean mapRow(ResultSet rs, int rowNum) throws SQLException
				{
					AgentConfigBean one = new AgentConfigBean();
					one.setId(rs.getString("n_id"));
					one.setAgentType(rs.getInt("n_agent_type"));
					one.setAgentPort(rs.getInt("n_agent_port"));
					one.setAgentDesc(rs.getString("c_agent_desc"));
					one.setLocalContext(rs.getString("c_local_context"));
					one.setRouteLocal(rs.getInt("n_route_local"));
					one.setDestContext(rs.getString("c_dest_context"));
					one.setDestHost(rs.getString("c_dest_host"));
					one.setDestPort(rs.getInt("n_dest_port"));
					// The agent table names its timestamp d_create_time, while t_ip_filter uses
					// d_createTime; each mapper must use its own table's spelling.
					one.setCreateTime(rs.getDate("d_create_time"));
					one.setIpFilterStrategy(rs.getInt("n_ip_filter_strategy"));
					one.setStatus(rs.getInt("n_status"));
					one.setExtendField(rs.getString("c_extend"));
					return one;
				}
			};

	/**
	 * Maps a t_ip_filter row, or the ipf.* columns of a join onto it, to a BlackWhiteIpBean.
	 */
	private RowMapper<BlackWhiteIpBean> blackWhiteIpBeanRowMapper = new RowMapper<BlackWhiteIpBean>() // 黑白名单IP内部类
			{
				public BlackWhiteIpBean mapRow(ResultSet rs, int rowNum) throws SQLException
				{
					BlackWhiteIpBean one = new BlackWhiteIpBean();
					one.setId(rs.getString("n_id"));
					one.setIp(rs.getString("c_ip"));
					one.setType(rs.getInt("n_type"));
					one.setCreateTime(rs.getDate("d_createTime"));
					return one;
				}
			};

	/**
	 * Maps a t_resource row, including its parent id, to a ResourceBean; the parent name shown in
	 * paged lists is not set here.
	 */
	private RowMapper<ResourceBean> resourceBeanRowMapper = new RowMapper<ResourceBean>() // 资源内部类
			{
				public ResourceBean mapRow(ResultSet rs, int rowNum) throws SQLException
				{
					ResourceBean one = new ResourceBean();
					one.setId(rs.getString("n_id"));
					one.setIcon(rs.getString("c_icon"));
					one.setLink(rs.getString("c_link"));
					one.setName(rs.getString("c_name"));
					one.setNote(rs.getString("c_note"));
					one.setParentId(rs.getString("n_parent_id"));
					one.setType(rs.getString("c_type"));
					return one;
				}
			};

	/**
	 * Maps id, name and note of a t_role row; the join queries below select role.* so this mapper
	 * still finds its columns.
	 */
	private RowMapper<RoleBean> roleBeanRowMapper = new RowMapper<RoleBean>() // 角色内部类
			{
				public RoleBean mapRow(ResultSet rs, int rowNum) throws SQLException
				{
					RoleBean one = new RoleBean();
					one.setId(rs.getString("n_id"));
					one.setName(rs.getString("c_name"));
					one.setNote(rs.getString("c_note"));

					return one;
				}
			};

	/**
	 * Maps a t_user row including its stored password column and status.
	 */
	private RowMapper<UserBean> userBeanRowMapper = new RowMapper<UserBean>() // 用户内部类
			{
				public UserBean mapRow(ResultSet rs, int rowNum) throws SQLException
				{
					UserBean one = new UserBean();
					one.setNote(rs.getString("c_note"));
					one.setName(rs.getString("c_name"));
					one.setId(rs.getString("n_id"));
					one.setPassword(rs.getString("c_password"));
					one.setStatus(rs.getInt("n_status"));
					return one;
				}
			};
	/**
	 * Maps one t_resource_role link row, pairing a role id with a resource id under its own link
	 * id.
	 */
	private RowMapper<RoleToResourceBean> roleToResourceBeanRowMapper = new RowMapper<RoleToResourceBean>() // 角色关联资源内部类
			{
				public RoleToResourceBean mapRow(ResultSet rs, int rowNum) throws SQLException
				{
					RoleToResourceBean one = new RoleToResourceBean();
					one.setId(rs.getString("n_id"));
					one.setResourceId(rs.getString("n_resource_id"));
					one.setRoleId(rs.getString("n_role_id"));
					return one;
				}
			};

	/**
	 * Maps one t_user_role link row, pairing a user id with a role id under its own link id.
	 */
	private RowMapper<UserToRoleBean> userToRoleBeanRowMapper = new RowMapper<UserToRoleBean>() // 用户关联角色内部类
			{
				public UserToRoleBean mapRow(ResultSet rs, int rowNum) throws SQLException
				{
					UserToRoleBean one = new UserToRoleBean();
					one.setId(rs.getString("n_id"));
					one.setRoleId(rs.getString("n_role_id"));
					one.setUserId(rs.getString("n_user_id"));
					return one;
				}
			};

	/**
	 * Counts agent rows for the same filters findAgentConfigList applies, so a caller can derive
	 * the page count; a null bean counts every row.
	 */
	@Override
	public int countAgentConfigList(AgentConfigBean portBean)
	{
		SpringSqlBuilder builder = SpringSqlBuilder.create("SELECT count(0) ").append("FROM t_agent p WHERE 1=1 ");
		if (portBean != null)
		{
			// A port or type of 0 is treated like null, meaning "no filter"; for example port 8080
			// with type 0 filters on port only.
			if (portBean.getAgentPort() != null && portBean.getAgentPort() != 0)
			{
				builder.append("AND p.n_agent_port = ? ", portBean.getAgentPort());
			}
			if (portBean.getAgentType() != null && portBean.getAgentType() != 0)
			{
				builder.append("AND p.n_agent_type = ? ", portBean.getAgentType());
			}
			if (StringUtils.hasText(portBean.getAgentDesc()))
			{
				// The description filter is a substring match: text "web" binds "%web%".
				builder.append("AND p.c_agent_desc like ? ", '%' + portBean.getAgentDesc() + '%');
			}
		}
		// Reading the count as Number and narrowing with intValue works whichever numeric type the
		// driver returns for count(0).
		return jdbcTemplate.queryForObject(builder.toSql(), builder.toArguments(), Number.class).intValue();
	}

	/**
	 * Counts IP filter rows using the same ip-substring and exact-type conditions as
	 * findBlackWhiteIpList.
	 */
	@Override
	public int countBlackWhiteIp(BlackWhiteIpBean blackList)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT count(0) FROM t_ip_filter t WHERE 1=1 ");
		List<Object> argList = new ArrayList<>();
		if (blackList != null)
		{
			// An empty ip string is skipped like null, so "" does not become a "%%" match that
			// would still filter out NULL ips.
			if (blackList.getIp() != null && !"".equals(blackList.getIp()))
			{
				sql.append(" AND t.c_ip like ? ");
				argList.add("%"+blackList.getIp()+"%");
			}
			if (blackList.getType() != null)
			{
				sql.append(" AND t.n_type = ? ");
				argList.add(blackList.getType());
			}
		}
		Object[] args = argList.toArray();
		// The argument list grows in step with each appended "?", keeping placeholders and values
		// in the same order.
		return jdbcTemplate.queryForObject(sql.toString(), args, Integer.class);
		
	}
	/**
	 * Counts operation log rows with the same filters as findOperateLog; these two methods must
	 * change together or the page total will not match the listed rows.
	 */
	@Override
	public int countOperateLog(OperateLogBean queryParam)
	{
		// A null query is replaced by an empty bean so the filter checks below can call getters
		// without null checks, and then no filter applies.
		if (queryParam == null)
		{
			queryParam = new OperateLogBean();
		}

		SpringSqlBuilder builder = SpringSqlBuilder.create("SELECT count(0) ").append("FROM t_logs_user g WHERE 1=1 ");
		// 执行用户
		if (StringUtils.hasText(queryParam.getUserName()))
		{
			builder.append(" AND g.c_user_name like ? ", '%' + queryParam.getUserName() + '%');
		}
		// 执行结果
		if (queryParam.getResult() != null)
		{
			builder.append(" AND g.n_result = ? ", queryParam.getResult());
		}
		// 参数
		if (StringUtils.hasText(queryParam.getArgs()))
		{
			builder.append(" AND g.t_args like ? ", '%' + queryParam.getArgs() + '%');
		}
		// 操作动作
		if (StringUtils.hasText(queryParam.getNote()))
		{
			builder.append(" AND g.t_note like ? ", '%' + queryParam.getNote() + '%');
		}
		if (queryParam.getSearchStartTime() != null)
		{
			builder.append(" AND g.d_createtime >= ?", queryParam.getSearchStartTime());
		}
		if (queryParam.getSearchEndTime() != null)
		{
			// The end day is made inclusive by comparing strictly below the end moment plus one
			// day; an end value at midnight of day D keeps every row created on D.
			builder.append(" AND g.d_createtime < ?", DateUtils.addDays(queryParam.getSearchEndTime(), 1));
		}
		// The log type is matched against class and method joined with a dot, so class "A" with
		// method "run" matches the value "A.run".
		if (StringUtils.hasText(queryParam.getLogsType()))
			builder.append(" AND concat(g.c_class,'.',g.c_method)= ?", queryParam.getLogsType());
		return jdbcTemplate.queryForObject(builder.toSql(), builder.toArguments(), Number.class).intValue();
	}

	/**
	 * Counts resources using the same name, id, parent and type filters as the paged
	 * findResourceList.
	 */
	@Override
	public int countResource(ResourceBean functionBean)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT count(0) ");
		sql.append("FROM t_resource WHERE 1=1 ");

		List<Object> argList = new ArrayList<>();
		if (functionBean != null)
		{
			if (functionBean.getName() != null && !"".equals(functionBean.getName()))
			{
				sql.append("AND c_name like ? ");
				argList.add("%" + functionBean.getName() + "%");
			}
			// hasText also rejects whitespace-only ids, so "  " does not restrict the count.
			if (StringUtils.hasText(functionBean.getId()))
			{
				sql.append("AND n_id = ? ");
				argList.add(functionBean.getId());
			}
			if (StringUtils.hasText(functionBean.getParentId()))
			{
				sql.append("AND n_parent_id = ? ");
				argList.add(functionBean.getParentId());
			}
			if (functionBean.getType() != null && !"".equals(functionBean.getType()))
			{
				sql.append("AND c_type = ? ");
				argList.add(functionBean.getType());
			}
		}

		// This overload takes the required type before the varargs parameters, unlike the
		// Object[]-then-type form used by countBlackWhiteIp.
		return jdbcTemplate.queryForObject(sql.toString(), Integer.class, argList.toArray());
	}

	@Override
	public int countRole(RoleBean queryParam)
	{
		return 0;
	}

	/**
	 * Counts users whose name contains the given text; with a null bean or empty name it counts
	 * all users, independent of whether they have roles.
	 */
	@Override
	public int countUser(UserBean user)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT count(0) FROM t_user t WHERE 1=1 ");

		List<Object> argList = new ArrayList<>();
		if (user != null)
		{
			if (user.getName() != null && !"".equals(user.getName()))
			{
				sql.append(" AND t.c_name like ? ");
				argList.add("%" + user.getName() + "%");
			}
		}

		Object[] args = argList.toArray();
		return jdbcTemplate.queryForObject(sql.toString(), args, Integer.class);
	}

	@Override
	public int countUserByName(String userName)
	{
		// Counts exact name matches, so a result above 0 means the name is already taken.
		return jdbcTemplate.queryForObject("select count(1) from t_user where c_name=?", Integer.class, userName);
	}

	@Override
	public void deleteAgentConfig(String uuid)
	{
		// Removes only the agent row; its t_agent_ip links are removed separately with
		// deleteAgentConfigToBlackWhiteIpByAgentConfig.
		jdbcTemplate.update("DELETE FROM t_agent WHERE n_id = ?", uuid);
	}

	@Override
	public void deleteAgentConfigToBlackWhiteIp(String uuid)
	{
		// Deletes one agent–IP link by the link's own id, not by agent or IP id.
		jdbcTemplate.update("delete from t_agent_ip where n_id=?", uuid);
	}

	@Override
	public void deleteAgentConfigToBlackWhiteIpByAgentConfig(String agentServiceId)
	{
		// Deletes every IP link of one agent.
		jdbcTemplate.update("delete from t_agent_ip where n_agent_id=?", agentServiceId);
	}

	@Override
	public void deleteAgentConfigToBlackWhiteIpByAgentConfigAndBlackWhiteIp(String portId, String ipId)
	{
		// Deletes the link between one agent and one IP entry, leaving both the agent and the IP
		// row in place.
		jdbcTemplate.update("delete from t_agent_ip where n_agent_id=? and n_ip_id=?", portId, ipId);
	}

	@Override
	public void deleteAgentConfigToBlackWhiteIpByBlackWhiteIpId(String id)
	{
		// Deletes every agent link that points at one IP entry.
		jdbcTemplate.update("delete from t_agent_ip where n_ip_id=?", id);
	}

	@Override
	public void deleteAllOperateLog()
	{
		// Clears the whole operation log table with no condition.
		jdbcTemplate.update("delete from t_logs_user");
	}

	@Override
	public void deleteBlackWhiteIp(String uuid)
	{
		jdbcTemplate.update("delete from t_ip_filter where n_id=?", uuid);
	}

	@Override
	public void deleteBlackWhiteIpByIp(String ip)
	{
		// Deletes by IP text, so every entry with that exact address goes, whether it is on the
		// black or the white list.
		jdbcTemplate.update("delete from t_ip_filter where c_ip=?", ip);
	}

	@Override
	public void deleteOperateLogBetweenTime(Date start, Date end)
	{
		// The end bound is shifted by one day and used as an exclusive limit, so the whole end day
		// is deleted; a start equal to end removes exactly that day's rows.
		end = DateUtils.addDays(end, 1);
		String sql = "DELETE FROM t_logs_user where d_createtime >= ? and d_createtime < ?";
		jdbcTemplate.update(sql, start, end);
	}

	@Override
	public void deleteResource(String uuid)
	{
		jdbcTemplate.update("delete from t_resource where n_id=?", uuid);
	}

	@Override
	public void deleteResourceByParent(String parentId)
	{
		// Removes only direct children of the given parent; deeper descendants stay.
		jdbcTemplate.update("delete from t_resource where n_parent_id=?", parentId);
	}

	@Override
	public void deleteResourceByType(String type)
	{
		// Removes every resource whose type equals the given value.
		jdbcTemplate.update("delete from t_resource where c_type=?", type);
	}

	@Override
	public void deleteRole(String uuid)
	{
		jdbcTemplate.update("delete from t_role where n_id=?", uuid);
	}

	@Override
	public void deleteRoleToResource(String uuid)
	{
		// Deletes one role–resource link by the link's own id.
		jdbcTemplate.update("delete from t_resource_role where n_id=?", uuid);
	}

	@Override
	public void deleteRoleToResourceByRole(String roleId)
	{
		// Removes all resource grants of one role, which a caller can do before re-saving a new
		// grant set.
		jdbcTemplate.update("delete from t_resource_role where n_role_id=?", roleId);
	}

	@Override
	public void deleteRoleToResourceByRoleAndResource(String roleId, String resId)
	{
		// Removes a single grant pairing one role with one resource.
		jdbcTemplate.update("delete from t_resource_role where n_role_id=? and n_resource_id=?", roleId, resId);
	}

	@Override
	public void deleteUser(String uuid)
	{
		jdbcTemplate.update("delete from t_user where n_id=?", uuid);
	}

	@Override
	public void deleteUserToRole(String uuid)
	{
		jdbcTemplate.update("delete from t_user_role where n_id=?", uuid);
	}

	@Override
	public void deleteUserToRoleByUser(String userId)
	{
		// Removes all role assignments of one user.
		jdbcTemplate.update("delete from t_user_role where n_user_id=?", userId);
	}

	@Override
	public AgentConfigBean findAgentConfig(String uuid)
	{
		// Returns the row for this id or null: getFirst yields null on an empty result and ignores
		// any extra rows.
		List<AgentConfigBean> query = jdbcTemplate.query("select * from t_agent where n_id=?", agentConfigBeanRowMapper, uuid);
		return Iterables.getFirst(query, null);
	}

	@Override
	public List<AgentConfigBean> findAgentConfigByPort(Integer port)
	{
		// Returns every agent on that port as a list, which is empty when none exists, so callers
		// can check whether a port is in use.
		return jdbcTemplate.query("select * from t_agent where n_agent_port=?", agentConfigBeanRowMapper, port);
	}

	@Override
	public List<AgentConfigBean> findAgentConfigByServerName(String serverName)
	{
		// Looks up agents by exact description text.
		return jdbcTemplate.query("select * from t_agent where c_agent_desc=?", agentConfigBeanRowMapper, serverName);
	}

	/**
	 * Pages filtered agents newest first; pageNo is 1-based and both page arguments must be
	 * non-null, because unboxing them to compute the offset throws NullPointerException otherwise.
	 */
	@Override
	public List<AgentConfigBean> findAgentConfigList(AgentConfigBean portBean, Integer pageSize, Integer pageNo)
	{
		SpringSqlBuilder builder = SpringSqlBuilder.create().append("SELECT * FROM t_agent p WHERE 1=1 ");
		if (portBean != null)
		{
			if (portBean.getAgentPort() != null && portBean.getAgentPort() != 0)
			{
				builder.append("AND p.n_agent_port = ? ", portBean.getAgentPort());
			}
			if (portBean.getAgentType() != null && portBean.getAgentType() != 0)
			{
				builder.append("AND p.n_agent_type = ? ", portBean.getAgentType());
			}
			if (portBean.getAgentDesc() != null && !"".equals(portBean.getAgentDesc()))
			{
				builder.append("AND p.c_agent_desc like ? ", '%' + portBean.getAgentDesc() + '%');
			}
		}
		builder.append(" ORDER BY d_create_time desc ");
		// The offset is (pageNo - 1) * pageSize: pageNo 3 with pageSize 10 skips 20 rows and
		// returns rows 21 to 30.
		builder.append(" limit ?,?", (pageNo - 1) * pageSize, pageSize);
		return jdbcTemplate.query(builder.toSql(), builder.toArguments(), agentConfigBeanRowMapper);
	}

	@Override
	public List<AgentConfigBean> findAgentConfigList()
	{
		// Returns every agent, unfiltered and in database order.
		return jdbcTemplate.query("select * from t_agent", agentConfigBeanRowMapper);
	}

	@Override
	public BlackWhiteIpBean findBlackWhiteIp(String id)
	{
		List<BlackWhiteIpBean> query = this.jdbcTemplate.query("select * from t_ip_filter where n_id=?", blackWhiteIpBeanRowMapper, id);
		return Iterables.getFirst(query, null);
	}

	/**
	 * Returns the IP filter entries linked to one agent through t_agent_ip; only ipf.* is selected
	 * so the IP row mapper's columns are present.
	 */
	@Override
	public List<BlackWhiteIpBean> findBlackWhiteIpByAgentConfig(String agentServiceId)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ipf.* from t_agent_ip pip ");
		sql.append("JOIN t_ip_filter ipf ON ipf.n_id = pip.n_ip_id ");
		sql.append("where pip.n_agent_id=?");
		return jdbcTemplate.query(sql.toString(), blackWhiteIpBeanRowMapper, agentServiceId);
	}

	/**
	 * Same join as above, limited to entries of one type.
	 */
	@Override
	public List<BlackWhiteIpBean> findBlackWhiteIpByAgentConfigAndType(String agentServiceId, Integer type)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ipf.* from t_agent_ip pip ");
		sql.append("JOIN t_ip_filter ipf ON ipf.n_id = pip.n_ip_id ");
		sql.append("where pip.n_agent_id=? and ipf.n_type=?");
		return jdbcTemplate.query(sql.toString(), blackWhiteIpBeanRowMapper, agentServiceId, type);
	}

	/**
	 * Finds entries with an exact address and type, which a caller can use to detect a duplicate
	 * before saving.
	 */
	@Override
	public List<BlackWhiteIpBean> findBlackWhiteIpByIpAndType(String ip, Integer type)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ipf.* from t_ip_filter ipf ");
		sql.append("where ipf.c_ip=? and ipf.n_type=?");
		return jdbcTemplate.query(sql.toString(), blackWhiteIpBeanRowMapper, ip, type);
	}

	/**
	 * Pages IP filter entries newest first and maps them to the BlackWhiteIp entity rather than
	 * the bean; both page arguments must be non-null.
	 */
	@Override
	public List<BlackWhiteIp> findBlackWhiteIpList(BlackWhiteIpBean blackList, Integer pageSize, Integer pageNo)
	{
		StringBuilder sql = new StringBuilder();
		// The column aliases equal the entity's property names, which the bean-property row mapper
		// relies on to fill id, ip, type and createTime.
		sql.append("SELECT t.n_id id,t.c_ip ip,t.n_type type,t.d_createTime createTime FROM t_ip_filter t WHERE 1=1 ");

		List<Object> argList = new ArrayList<>();
		if (blackList != null)
		{
			if (blackList.getIp() != null && !"".equals(blackList.getIp()))
			{	
				sql.append(" AND t.c_ip like ? ");
				argList.add("%"+blackList.getIp()+"%");
			}
			if (blackList.getType() != null)
			{
				sql.append(" AND t.n_type = ? ");
				argList.add(blackList.getType());
			}	
		}

		sql.append(" ORDER BY t.d_createTime desc ");
		sql.append(" limit ?,? ");
		// The offset and page size are appended after the filter values, matching the order of the
		// "?" marks in the SQL.
		argList.add((pageNo - 1) * pageSize);
		argList.add(pageSize);

		Object[] args = argList.toArray();
		return jdbcTemplate.query(sql.toString(), args, ParameterizedBeanPropertyRowMapper.newInstance(BlackWhiteIp.class));
	}

	/**
	 * Lists IP entries not yet linked to the given agent, newest first, as candidates to attach.
	 */
	@Override
	public List<BlackWhiteIpBean> findBlackWhiteIpWhichNotUsed(String portId, int type)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ip.n_id id,ip.c_ip ip, ip.n_type type, ip.d_createTime createTime ");
		sql.append(" FROM t_ip_filter ip where not EXISTS ");
		// NOT EXISTS keeps an entry only if no t_agent_ip row links it to this agent; links to
		// other agents do not exclude it.
		sql.append("(SELECT 1 FROM t_agent_ip pip WHERE pip.n_agent_id = ? AND  ip.n_id  = pip.n_ip_id ) ");
		List<Object> args = new ArrayList<>();
		args.add(portId);
		// 仅类型为 1 或 2 时按类型过滤
		if (type == 1 || type == 2)
		{
			// Any type other than 1 or 2, such as 0, adds no condition and lists entries of every
			// type.
			sql.append("AND ip.n_type = ?");
			args.add(type);
		}
		sql.append(" ORDER BY ip.d_createTime desc ");
		return jdbcTemplate.query(sql.toString(), ParameterizedBeanPropertyRowMapper.newInstance(BlackWhiteIpBean.class), args.toArray());
	}

	/**
	 * Lists operation logs newest first with the same filters as countOperateLog; paging is
	 * optional here, and a null pageNo or pageSize returns every matching row.
	 */
	@Override
	public List<OperateLogBean> findOperateLog(OperateLogBean queryParam, Integer pageSize, Integer pageNo)
	{
		if (queryParam == null)
		{
			queryParam = new OperateLogBean();
		}

		// The aliases match OperateLogBean property names for the bean-property mapper; logsType
		// is built as class.method, the same form the logsType filter compares against.
		SpringSqlBuilder builder = SpringSqlBuilder.create(
				"SELECT g.n_id as id,g.c_user_name as userName,concat(g.c_class,'.',g.c_method) as logsType,g.c_class as className,g.c_method as methodName,g.t_args as args,g.n_result as result,g.t_note as note,g.d_createtime as createtime,g.n_use_time as useTime,g.c_uuid as uuid ").append("FROM t_logs_user g WHERE 1=1 ");

		// 执行用户
		if (StringUtils.hasText(queryParam.getUserName()))
		{
			builder.append(" AND g.c_user_name like ? ", '%' + queryParam.getUserName() + '%');
		}

		// 执行结果
		if (queryParam.getResult() != null)
		{
			builder.append(" AND g.n_result = ? ", queryParam.getResult());
		}

		// 参数
		if (StringUtils.hasText(queryParam.getArgs()))
		{
			builder.append(" AND g.t_args like ? ", '%' + queryParam.getArgs() + '%');
		}

		// 操作动作
		if (StringUtils.hasText(queryParam.getNote()))
		{
			builder.append(" AND g.t_note like ? ", '%' + queryParam.getNote() + '%');
		}

		if (queryParam.getSearchStartTime() != null)
		{
			builder.append(" AND g.d_createtime >= ?", queryParam.getSearchStartTime());
		}
		if (queryParam.getSearchEndTime() != null)
		{

			builder.append(" AND g.d_createtime < ?", DateUtils.addDays(queryParam.getSearchEndTime(), 1));
		}
		if (StringUtils.hasText(queryParam.getLogsType()))
			builder.append(" AND concat(g.c_class,'.',g.c_method)= ?", queryParam.getLogsType());
		builder.append(" ORDER BY g.d_createtime desc  ");
		if (pageNo != null && pageSize != null)
		{
			// pageNo 2 with pageSize 50 gives start 50, so rows 51 to 100 are returned.
			int start = (pageNo - 1) * pageSize;
			builder.append(" limit ?,?", start, pageSize);
		}
		return jdbcTemplate.query(builder.toSql(), builder.toArguments(), ParameterizedBeanPropertyRowMapper.newInstance(OperateLogBean.class));
	}

	@Override
	public List<ResourceBean> findResourceByParent(String parentId)
	{
		// Returns the direct children of one parent resource.
		return jdbcTemplate.query("select * from t_resource where n_parent_id=?", resourceBeanRowMapper, parentId);
	}

	@Override
	public List<ResourceBean> findResourceByRole(String uuid)
	{
		// Follows role to its resource links to the resources and orders them by resource id, so
		// the result order is stable between calls.
		String sql = "select f.* from t_resource f " + "join t_resource_role fr on f.n_id=fr.n_resource_id " + "join t_role r on r.n_id=fr.n_role_id " + "where r.n_id=? order by f.n_id";
		return jdbcTemplate.query(sql, resourceBeanRowMapper, uuid);
	}

	@Override
	public List<ResourceBean> findResourceByType(String type)
	{
		// Returns every resource of one type.
		return jdbcTemplate.query("select * from t_resource where c_type=?", resourceBeanRowMapper, type);
	}

	@Override
	public List<ResourceBean> findResourceByUserId(String userId)
	{
		// Walks user to roles to resource links to resources; a resource granted through two of
		// the user's roles appears once per grant, since no DISTINCT is applied.
		String sql = "select f.* from t_resource f " + "join t_resource_role fr on f.n_id=fr.n_resource_id " + "join t_role r on r.n_id=fr.n_role_id " + "join t_user_role ur on r.n_id=ur.n_role_id " + "where ur.n_user_id=? order by f.n_id";
		return jdbcTemplate.query(sql, resourceBeanRowMapper, userId);
	}

	@Override
	public List<ResourceBean> findResourceList()
	{
		// Returns every resource, unpaged and in database order.
		return jdbcTemplate.query("select * from t_resource", resourceBeanRowMapper);
	}

	/**
	 * Pages resources with the same filters as countResource, adding each row's parent name;
	 * without both page arguments it returns all matches.
	 */
	@Override
	public List<ResourceBean> findResourceList(ResourceBean functionBean, Integer pageSize, Integer pageNo)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT n_id id,c_name name,c_type type,c_link link,c_icon icon,n_parent_id parentId,c_note note, ");
		// A correlated subquery fetches the parent's name per row; rows with no matching parent
		// get a null parentName.
		sql.append(" (select c_name from t_resource where n_id = t.n_parent_id) parentName ");
		sql.append(" FROM t_resource t WHERE 1=1 ");

		List<Object> argList = new ArrayList<>();
		if (functionBean != null)
		{
			if (functionBean.getName() != null && !"".equals(functionBean.getName()))
			{
				sql.append("AND c_name like ? ");
				argList.add("%" + functionBean.getName() + "%");
			}
			if (StringUtils.hasText(functionBean.getId()))
			{
				sql.append("AND n_id = ? ");
				argList.add(functionBean.getId());
			}
			if (StringUtils.hasText(functionBean.getParentId()))
			{
				sql.append("AND n_parent_id = ? ");
				argList.add(functionBean.getParentId());
			}
			if (functionBean.getType() != null && !"".equals(functionBean.getType()))
			{
				sql.append("AND c_type = ? ");
				argList.add(functionBean.getType());
			}
		}

		// Ordering by parent then id keeps siblings together across pages.
		sql.append(" ORDER BY n_parent_id,n_id  ");
		if (pageSize != null && pageNo != null)
		{
			sql.append(" limit ?,?");
			argList.add((pageNo - 1) * pageSize);
			argList.add(pageSize);
		}
		Object[] args = argList.toArray();
		return jdbcTemplate.query(sql.toString(), args, ParameterizedBeanPropertyRowMapper.newInstance(ResourceBean.class));
	}

	@Override
	public RoleBean findRole(String uuid)
	{
		// Returns the role with this id or null.
		List<RoleBean> query = jdbcTemplate.query("select * from t_role where n_id=?", roleBeanRowMapper, uuid);
		return Iterables.getFirst(query, null);
	}

	@Override
	public RoleBean findRoleByName(String name)
	{
		// Returns the first role with this exact name, or null when the name is unused.
		List<RoleBean> query = jdbcTemplate.query("select * from t_role where c_name=?", roleBeanRowMapper, name);
		return Iterables.getFirst(query, null);
	}

	@Override
	public List<RoleBean> findRoleByResource(String resId)
	{ 
		// The WHERE on fr.n_resource_id keeps only roles that have a link row for this resource,
		// so the outer join returns the same rows an inner join would.
		String sql = "select role.* from t_role role  left join t_resource_role fr on fr.n_role_id=role.n_id "
				+ " where fr.n_resource_id=?";
		return jdbcTemplate.query(sql, roleBeanRowMapper, resId);
	}

	@Override
	public List<RoleBean> findRoleByUserId(String userId)
	{
		// Returns the roles assigned to one user; as above, the WHERE on the joined column keeps
		// only linked roles.
		String sql = "select role.* from t_role role "
				+ " left join t_user_role ur on ur.n_role_id=role.n_id "
				+ " where ur.n_user_id=?";
		return jdbcTemplate.query(sql, roleBeanRowMapper, userId);
	}

	@Override
	public RoleBean findRoleByUserName(String name)
	{
		// Joins role to user through t_user_role and returns one role for the given user name.
		String sql = "select role.* from t_role role "
				+ " left join t_user_role ur on ur.n_role_id=role.n_id "
				+ " left join t_user u on u.n_id=ur.n_user_id "
				+ " where u.c_name=?";
		List<RoleBean> query = jdbcTemplate.query(sql, roleBeanRowMapper, name);
		
		// Only the first row is returned; with several roles and no ORDER BY, which one comes back
		// depends on the database.
		return Iterables.getFirst(query, null);
	}

	@Override
	public List<RoleBean> findRoleList()
	{
		// Returns every role, unsorted.
		return jdbcTemplate.query("select * from t_role", roleBeanRowMapper);
	}

	/**
	 * Pages roles filtered by name, id and note, then sorts the fetched page by the value
	 * PinYin4j.converterToSpell gives for each note.
	 */
	@Override
	public List<RoleBean> findRoleList(RoleBean queryParam, Integer pageSize, Integer pageNo)
	{
		if (queryParam == null)
		{
			queryParam = new RoleBean();
		}

		SpringSqlBuilder builder = SpringSqlBuilder.create("select * FROM t_role WHERE 1=1 ");
		if (queryParam != null)
		{
			if (StringUtils.hasText(queryParam.getName()))
			{
				builder.append("AND c_name like ? ", '%' + queryParam.getName() + '%');
			}
			if (StringUtils.hasText(queryParam.getId()))
			{
				builder.append("AND n_id = ? ", queryParam.getId());
			}
			if (StringUtils.hasText(queryParam.getNote()))
			{
				builder.append("AND c_note like ? ", '%' + queryParam.getNote() + '%');
			}
		}
		// Without both page arguments every matching role is fetched; with them, the limit is
		// applied in SQL before sorting, so the sort orders only the rows of this page.
		if (pageNo != null && pageSize != null)
		{
			int start = (pageNo - 1) * pageSize;
			builder.append(" limit ?,?", start, pageSize);		
		}
		List<RoleBean> query = jdbcTemplate.query(builder.toSql(), builder.toArguments(), roleBeanRowMapper);
		Collections.sort(query, new Comparator<RoleBean>()
				{
					@Override
					public int compare(RoleBean roleBean, RoleBean other)
					{
						// The comparison uses the converted note strings, so two roles with the
						// same converted note compare as equal and keep their fetched order, as
						// Collections.sort is stable.
						String first = PinYin4j.converterToSpell(roleBean.getNote());
						String second = PinYin4j.converterToSpell(other.getNote());
						return first.compareTo(second);
					}
				});
		return query;
	}

	@Override
	public RoleToResourceBean findRoleToResource(String uuid)
	{
		// Returns one role–resource link by its own id, or null.
		List<RoleToResourceBean> query = jdbcTemplate.query("select * from t_resource_role where n_id=?", roleToResourceBeanRowMapper, uuid);
		return Iterables.getFirst(query, null);
	}

	@Override
	public List<RoleToResourceBean> findRoleToResourceByRole(String roleId)
	{
		// Returns all resource links of one role.
		return jdbcTemplate.query("select * from t_resource_role where n_role_id=?", roleToResourceBeanRowMapper, roleId);
	}

	@Override
	public List<RoleToResourceBean> findRoleToResourceList()
	{
		// Returns every role–resource link.
		return jdbcTemplate.query("select * from t_resource_role ", roleToResourceBeanRowMapper);
	}

	@Override
	public UserBean findUser(String uuid)
	{
		// Returns the user with this id, password column included, or null.
		List<UserBean> query = jdbcTemplate.query("select * from t_user where n_id=?", userBeanRowMapper, uuid);
		return Iterables.getFirst(query, null);
	}

	@Override
	public UserBean findUserByName(String name)
	{
		// Returns the user with this exact name or null, which a login check can then compare
		// against.
		List<UserBean> query = jdbcTemplate.query("select * from t_user where c_name=?", userBeanRowMapper, name);
		return Iterables.getFirst(query, null);
	}

	@Override
	public List<UserBean> findUserList()
	{
		// Returns every user, unpaged.
		return jdbcTemplate.query("select * from t_user", userBeanRowMapper);
	}

	/**
	 * Pages users with their roles collapsed into comma-separated id and note strings, then sorts
	 * that page by the converted user name; both page arguments must be non-null.
	 */
	@Override
	public List<UserBean> findUserList(UserBean user, Integer pageSize, Integer pageNo)
	{
		StringBuilder sql = new StringBuilder();
		// group_concat joins all role ids of a user into userRoleIdGroup and their notes into
		// userRoleNoteGroup, one output row per user.
		sql.append(" SELECT t.n_id id,t.c_name name,t.c_password password,t.n_status status,t.c_note note,group_concat(r.n_id) userRoleIdGroup,group_concat(r.c_note) userRoleNoteGroup   ");
		sql.append(" FROM t_user t,t_user_role ur,t_role r ");
		// The comma joins with these equality conditions act as inner joins, so users with no role
		// assignment do not appear in this list.
		sql.append("  WHERE t.n_id=ur.n_user_id and r.n_id=ur.n_role_id");
		List<Object> argList = new ArrayList<>();
		if (user != null)
		{
			if (user.getName() != null && !"".equals(user.getName()))
			{
				sql.append(" AND t.c_name like ? ");
				argList.add("%" + user.getName() + "%");
			}
		}
		// Grouping by every selected user column lets group_concat aggregate per user while
		// keeping the plain columns valid in the select list.
		sql.append(" group by t.n_id ,t.c_name ,t.c_password ,t.n_status ,t.c_note ");
		sql.append(" limit ?,? ");
		// pageNo 1 with pageSize 20 gives offset 0 and returns the first 20 grouped users.
		argList.add((pageNo - 1) * pageSize);
		argList.add(pageSize);
		Object[] args = argList.toArray();
		List<UserBean> query = jdbcTemplate.query(sql.toString(), args,
				ParameterizedBeanPropertyRowMapper.newInstance(UserBean.class));
		// The sort runs after the limit, so it orders only the users on this page, compared by the
		// converted form of their names.
		Collections.sort(query, new Comparator<UserBean>()
				{
					@Override
					public int compare(UserBean userBean, UserBean other)
					{
						String first = PinYin4j.converterToSpell(userBean.getName());
						String second = PinYin4j.converterToSpell(other.getName());
						return first.compareTo(second);
					}
				});
		return query;
	}

	@Override
	public UserToRoleBean findUserToRole(String uuid)
	{
		// Returns one user–role link by its own id, or null.
		List<UserToRoleBean> query = jdbcTemplate.query("select * from t_user_role where n_id=?", userToRoleBeanRowMapper, uuid);
		return Iterables.getFirst(query, null);
	}

	@Override
	public List<UserToRoleBean> findUserToRoleByRole(String id)
	{
		// Returns every user link to one role.
		return jdbcTemplate.query("select * from t_user_role where n_role_id=?", userToRoleBeanRowMapper, id);
	}

	@Override
	public List<UserToRoleBean> findUserToRoleByUser(String userId)
	{
		// Returns all role links of one user.
		return jdbcTemplate.query("select * from t_user_role where n_user_id=?", userToRoleBeanRowMapper, userId);
	}

	@Override
	public List<UserToRoleBean> findUserToRoleList()
	{
		// Returns every user–role link.
		return jdbcTemplate.query("select * from t_user_role", userToRoleBeanRowMapper);
	}

	/**
	 * Inserts one agent; the id comes from the bean, while the creation time is always the current
	 * time, overriding any time set on the bean.
	 */
	@Override
	public void saveAgentConfig(AgentConfigBean portBean)
	{
		SpringInsertBuilder builder = SpringInsertBuilder.create("insert into t_agent")
				.hold("n_id", portBean.getId())
				.hold("n_agent_type", portBean.getAgentType())
				.hold("n_route_local", portBean.getRouteLocal())
				.hold("n_agent_port", portBean.getAgentPort())
				.hold("c_agent_desc", portBean.getAgentDesc())
				.hold("c_local_context", portBean.getLocalContext())
				.hold("c_dest_context", portBean.getDestContext())
				.hold("c_dest_host", portBean.getDestHost())
				.hold("n_dest_port", portBean.getDestPort())
				.hold("n_status", portBean.getStatus())
				.hold("c_extend", portBean.getExtendField())
				.hold("d_create_time", new Date());
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

	@Override
	public void saveAgentConfigToBlackWhiteIp(String agentServiceId, String bwipId)
	{
		SpringInsertBuilder builder = SpringInsertBuilder.create("insert into t_agent_ip ")
				.hold("n_id", Utils.uuid())
				.hold("n_agent_id", agentServiceId)
				.hold("n_ip_id", bwipId);
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

	/**
	 * Inserts an IP filter entry, taking its id and creation time from the bean as given.
	 */
	@Override
	public void saveBlackWhiteIp(BlackWhiteIpBean bwip)
	{
		SpringInsertBuilder builder = SpringInsertBuilder.create("insert into t_ip_filter ")
				.hold("n_id", bwip.getId())
				.hold("c_ip", bwip.getIp())
				.hold("n_type", bwip.getType())
				.hold("d_createTime", bwip.getCreateTime());
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

	/**
	 * Inserts all log entries in one JDBC batch; each ":name" placeholder is filled from the
	 * OperateLogBean property of the same name.
	 */
	@Override
	public void saveOperateLog(List<OperateLogBean> logs)
	{
		String sql = "insert into t_logs_user (n_id,c_user_name,c_class,c_method,t_args,n_result,t_note,d_createtime,n_use_time,c_uuid)"
				+ "values(:id,:userName,:className,:methodName,:args,:result,:note,:createtime,:useTime,:uuid)";
		// Collections2.transform gives a lazy view over the list, wrapping each bean as a
		// parameter source only when the view is read.
		Collection<SqlParameterSource> sources = Collections2.transform(logs, new Function<OperateLogBean, SqlParameterSource>()
		{
			@Override
			public SqlParameterSource apply(OperateLogBean input)
			{
				return new BeanPropertySqlParameterSource(input);
			}
		});
		// toArray reads the view once and gives the batch one parameter source per log; an empty
		// list yields an empty array.
		namedJdbcTemplate.batchUpdate(sql, sources.toArray(new SqlParameterSource[]
		{}));
	}

	/**
	 * Inserts a resource with the id supplied on the bean.
	 */
	@Override
	public void saveResource(ResourceBean res)
	{
		SpringInsertBuilder builder = SpringInsertBuilder.create("insert into t_resource ")
				.hold("n_id", res.getId())
				.hold("c_name", res.getName())
				.hold("c_type", res.getType())
				.hold("c_link", res.getLink())
				.hold("c_icon", res.getIcon())
				.hold("n_parent_id", res.getParentId())
				.hold("c_note", res.getNote());
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

	/**
	 * Inserts a role with the id supplied on the bean.
	 */
	@Override
	public void saveRole(RoleBean obj)
	{
		SpringInsertBuilder builder = SpringInsertBuilder.create("insert into t_role ")
				.hold("n_id", obj.getId())
				.hold("c_name", obj.getName())
				.hold("c_note", obj.getNote());
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

	/**
	 * Inserts one role–resource link using the link id from the bean.
	 */
	@Override
	public void saveRoleToResource(RoleToResourceBean obj)
	{
		SpringInsertBuilder builder = SpringInsertBuilder.create("insert into t_resource_role ")
				.hold("n_id", obj.getId())
				.hold("n_resource_id", obj.getResourceId())
				.hold("n_role_id", obj.getRoleId());
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

	/**
	 * Inserts a user, writing the password value exactly as the bean holds it.
	 */
	@Override
	public void saveUser(UserBean user)
	{
		SpringInsertBuilder builder = SpringInsertBuilder.create("insert into t_user ")
				.hold("n_id", user.getId())
				.hold("c_name", user.getName())
				.hold("c_password", user.getPassword())
				.hold("n_status", user.getStatus())
				.hold("c_note", user.getNote());
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

	/**
	 * Inserts one user–role link using the link id from the bean.
	 */
	@Override
	public void saveUserToRole(UserToRoleBean obj)
	{
		SpringInsertBuilder builder = SpringInsertBuilder.create("insert into t_user_role ")
				.hold("n_id", obj.getId())
				.hold("n_user_id", obj.getUserId())
				.hold("n_role_id", obj.getRoleId());
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

	/**
	 * Rewrites every editable agent column from the bean for the row matching its id; a null
	 * property stores NULL instead of keeping the old value, and the creation time is left
	 * unchanged.
	 */
	@Override
	public void updateAgentConfig(AgentConfigBean portBean)
	{
		SpringSqlBuilder builder = SpringSqlBuilder.create("update t_agent ")
				.append("set n_agent_type=?", portBean.getAgentType()).append(",n_route_local=?", portBean.getRouteLocal())
				.append(",n_agent_port=?", portBean.getAgentPort()).append(",c_agent_desc=?", portBean.getAgentDesc())
				.append(",c_local_context=?", portBean.getLocalContext()).append(",c_dest_context=?", portBean.getDestContext())
				.append(",c_dest_host=?", portBean.getDestHost()).append(",n_dest_port=?", portBean.getDestPort())
				.append(",n_status=?", portBean.getStatus()).append(",c_extend=?", portBean.getExtendField())
				.append(" WHERE n_id=?", portBean.getId());
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

	/**
	 * Updates the address and type of one entry by id; its creation time and agent links stay as
	 * they were.
	 */
	@Override
	public void updateBlackWhiteIp(BlackWhiteIpBean one)
	{
		SpringSqlBuilder builder = SpringSqlBuilder.create("update t_ip_filter set ")
				.append("c_ip=?", one.getIp())
				.append(",n_type=?", one.getType())
				.append(" where n_id=?", one.getId());
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

	/**
	 * Rewrites all resource columns for one id, so changing the parent id moves the resource under
	 * another parent.
	 */
	@Override
	public void updateResource(ResourceBean res)
	{
		SpringSqlBuilder builder = SpringSqlBuilder.create("update t_resource set ")
				.append("c_name=?", res.getName())
				.append(",c_type=?", res.getType())
				.append(",c_link=?", res.getLink())
				.append(",c_icon=?", res.getIcon())
				.append(",n_parent_id=?", res.getParentId())
				.append(",c_note=?", res.getNote())
				.append(" where n_id=?", res.getId());
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

	/**
	 * Updates name and note of one role by id; its links in t_resource_role and t_user_role are
	 * untouched.
	 */
	@Override
	public void updateRole(RoleBean obj)
	{
		SpringSqlBuilder builder = SpringSqlBuilder.create("update t_role set ")
				.append("c_name=?", obj.getName())
				.append(",c_note=?", obj.getNote())
				.append(" where n_id=?",obj.getId());
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

	/**
	 * Points an existing link row at a new resource and role, identified by the link's own id.
	 */
	@Override
	public void updateRoleToResource(RoleToResourceBean obj)
	{
		SpringSqlBuilder builder = SpringSqlBuilder.create("update t_resource_role set ")
				.append("n_resource_id=?", obj.getResourceId() )
				.append(",n_role_id=?", obj.getRoleId())	
				.append(" where n_id=?", obj.getId());
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

	/**
	 * Rewrites name, password, status and note for one user id; the password column receives
	 * whatever value the bean holds, including null.
	 */
	@Override
	public void updateUser(UserBean user)
	{
		SpringSqlBuilder builder = SpringSqlBuilder.create("update t_user set ")
				.append("c_name=?", user.getName())
				.append(",c_password=?", user.getPassword())
				.append(",n_status=?", user.getStatus())
				.append(",c_note=?", user.getNote())	
				.append(" where n_id=?", user.getId());
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

	/**
	 * Points an existing user–role link at a new user and role, identified by the link's own id.
	 */
	@Override
	public void updateUserToRole(UserToRoleBean obj)
	{
		SpringSqlBuilder builder = SpringSqlBuilder.create("update t_user_role set ")
				.append("n_user_id=?", obj.getUserId() )
				.append(",n_role_id=?", obj.getRoleId())		
				.append(" where n_id=?", obj.getId());
		jdbcTemplate.update(builder.toSql(), builder.toArguments());
	}

}
