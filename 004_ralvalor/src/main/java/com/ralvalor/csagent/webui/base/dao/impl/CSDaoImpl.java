/*
 * Persists agent parameter records, user operation logs, users and user-to-menu links through
 * Spring JDBC, using `limit ?,?` paging syntax. Each agent parameter is stored as one JSON
 * document in t_json, keyed by n_id. Every agent list method therefore loads all rows, parses
 * them, filters in memory and sorts by agent port. Log and user queries build SQL by appending
 * optional bound conditions after `WHERE 1=1`, and each count query repeats the filters of its
 * page query. Batch inserts bind named parameters from bean properties.
 */
package com.ralvalor.csagent.webui.base.dao.impl;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.ralvalor.common.util.JsonUtils;
import com.ralvalor.common.util.PinYin4j;
import com.ralvalor.common.util.SpringInsertBuilder;
import com.ralvalor.common.util.SpringSqlBuilder;
import com.ralvalor.csagent.engine.Utils;
import com.ralvalor.csagent.webui.base.bean.AgentInfoBean;
import com.ralvalor.csagent.webui.base.bean.OperateLogBean;
import com.ralvalor.csagent.webui.base.bean.UserBean;
import com.ralvalor.csagent.webui.base.bean.UserToMenuBean;
import com.ralvalor.csagent.webui.base.dao.ICSDao;
import com.ralvalor.csagent.webui.base.entity.AgentParam;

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
 * 代理服务器的相关配置数据接口的Mysql实现
 */
@Repository
public class CSDaoImpl implements ICSDao {
    /**
     * The positional template runs the `?` statements; the named template below is used only for
     * the `:name` batch inserts.
     */
    @Autowired
    public JdbcTemplate jdbcTemplate;
    @Autowired
    public NamedParameterJdbcTemplate namedJdbcTemplate;

    /**
     * Reads t_user columns by name; n_id is read as a string, and `getInt` turns a SQL NULL status
     * into 0.
     */
    private RowMapper<UserBean> userBeanRowMapper = new RowMapper<UserBean>() {
        @Override
        public UserBean mapRow(ResultSet rs, int rowNum) throws SQLException {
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
     * Maps t_user_menu rows, reading all three id columns as strings.
     */
    private RowMapper<UserToMenuBean> userToMenuBeanRowMapper = new RowMapper<UserToMenuBean>() {
        @Override
        public UserToMenuBean mapRow(ResultSet rs, int rowNum) throws SQLException {
            UserToMenuBean one = new UserToMenuBean();
            one.setId(rs.getString("n_id"));
            one.setMenuId(rs.getString("n_menu_id"));
            one.setUserId(rs.getString("n_user_id"));
            return one;
        }
    };

    @Override
    public void saveAgentParam(AgentParam agentParam) {
        // An id is generated only when the caller left it blank. It is set before serialization,
        // so the JSON in t_json carries the same id as the n_id column.
        if (!StringUtils.hasText(agentParam.getId())) {
            agentParam.setId(Utils.uuid());
        }

        // Only n_id is a separate column, so no other agent field can be filtered in SQL.
        SpringInsertBuilder builder = SpringInsertBuilder.create("insert into t_agent_param")
                .hold("n_id",agentParam.getId())
                .hold("t_json", JsonUtils.toJsonStr(agentParam));

        jdbcTemplate.update(builder.toSql(), builder.toArguments());
    }

    @Override
    public void updateAgentParam(AgentParam agentParam) {
        // The whole JSON document is replaced. The affected-row count returned by `update` is
        // discarded, so an unknown id changes nothing and reports nothing.
        SpringSqlBuilder builder = SpringSqlBuilder.create("update t_agent_param ")
                .append("set t_json=?", JsonUtils.toJsonStr(agentParam))
                .append(" WHERE n_id=?", agentParam.getId());

        jdbcTemplate.update(builder.toSql(), builder.toArguments());
    }

    @Override
    public void deleteAgentParam(String agentParamId) {
        jdbcTemplate.update("DELETE FROM t_agent_param WHERE n_id = ?",agentParamId);
    }

    @Override
    public AgentParam findAgentParam(String agentParamId) {
        // An empty result makes `getFirst` return null, and a blank stored document is also
        // reported as null rather than parsed.
        List<String> jsons = jdbcTemplate.queryForList("select t_json from t_agent_param where n_id=?", String.class, agentParamId);
        String json = Iterables.getFirst(jsons, null);
        if (StringUtils.hasText(json)) {
            return json2AgentParam(json);
        } else {
            return null;
        }
    }

    @Override
    public List<AgentParam> findAgentParamByPort(Integer port) {
        // Every row is loaded and parsed, then matched by `equals` on the port, so a null port
        // argument matches no record.
        List<String> jsons = jdbcTemplate.queryForList("select t_json from t_agent_param", String.class);
        List<AgentParam> rst = Lists.newArrayList();
        for (String json : jsons) {
            AgentParam tmp = json2AgentParam(json);
            if (tmp != null && tmp.getAgentPort().equals(port)) {
                rst.add(tmp);
            }
        }
        sortAgentParamList(rst);
        return rst;
    }

    @Override
    public List<AgentParam> findAgentParamList(AgentInfoBean portBean, Integer pagesize, Integer pageNo) {
        List<String> jsons = jdbcTemplate.queryForList("select t_json from t_agent_param", String.class);
        List<AgentParam> rst = Lists.newArrayList();
        for (String json : jsons) {
            AgentParam tmp = json2AgentParam(json);
            if (tmp != null) {
                // A null or 0 port or type, and a null or empty note, mean "no filter". The note
                // filter is a substring match that drops records whose note is null.
                if (portBean.getAgentPort() != null && portBean.getAgentPort()!=0
                ) {
                    if (!tmp.getAgentPort().equals(portBean.getAgentPort())) {
                        continue;
                    }
                }
                if(portBean.getAgentType()!=null&&portBean.getAgentType()!=0){
                    if(!tmp.getAgentType().equals(portBean.getAgentType())){
                        continue;
                    }
                }
                if(portBean.getNote()!=null&&!"".equals(portBean.getNote())){
                    if(tmp.getNote()==null||!tmp.getNote().contains(portBean.getNote())){
                        continue;
                    }
                }
                rst.add(tmp);
            }
        }
        sortAgentParamList(rst);
        // If either paging value is null, all matching rows are returned, as in findOperateLog.
        if (pageNo != null && pagesize != null) {
            // Pages are 1-based and cut from the sorted list. For example, with 25 matches and
            // pagesize 10, pageNo 2 gives [10,20), pageNo 3 gives [20,25) and pageNo 4 gives
            // start=min(30,25)=25, an empty list. The result is a subList view backed by rst.
            int start = Math.min((pageNo - 1) * pagesize, rst.size());
            return rst.subList(start, Math.min(start + pagesize, rst.size()));
        }
        return rst;
    }

    private void sortAgentParamList(List<AgentParam> rst) {
        // Sorts ascending by agent port; `Collections.sort` is stable, so records sharing a port
        // keep the order in which the rows were returned.
        Collections.sort(rst, new Ordering<AgentParam>() {
            @Override
            public int compare(AgentParam left, AgentParam right) {
                return left.getAgentPort().compareTo(right.getAgentPort());
            }
        });
    }

    /**
     * Callers treat a null result as a row to skip.
     */
    private AgentParam json2AgentParam(String json) {
        return JsonUtils.readValue(json,AgentParam.class);
    }

    @Override
    public int countAgentParamList(AgentInfoBean portBean) {
        // Counting reuses the full filter with paging disabled, so it parses every stored row just
        // to get the size.
        return findAgentParamList(portBean, null, null).size();

    }

    @Override
    public List<AgentParam> findAgentParamList() {
        // Unfiltered variant; only unparseable (null) documents are dropped before sorting by
        // port.
        List<String> jsons = jdbcTemplate.queryForList("select t_json from t_agent_param", String.class);
        List<AgentParam> rst = Lists.newArrayList();
        for (String json : jsons) {
            AgentParam tmp = json2AgentParam(json);
            if (tmp != null) {
                rst.add(tmp);
            }
        }
        sortAgentParamList(rst);
        return rst;
    }

    @Override
    public int countOperateLog(OperateLogBean queryParam) {
        // A null query is treated as having no filters, which counts every log row.
        if (queryParam == null) {
            queryParam = new OperateLogBean();
        }

        // `1=1` lets each optional condition below start with AND regardless of which ones are
        // present.
        SpringSqlBuilder builder = SpringSqlBuilder.create("SELECT count(0) ")
                .append("FROM t_logs_user g WHERE 1=1 ");

        if (StringUtils.hasText(queryParam.getUserName())) {
            // Text filters are substring matches with the value wrapped in `%`. `%` or `_` typed
            // by the user are not escaped, so they act as wildcards.
            builder.append(" AND g.c_user_name like ? ", "%" + queryParam.getUserName() + "%");
        }

        if (queryParam.getResult() != null) {
            builder.append(" AND g.n_result = ? ", queryParam.getResult());
        }

        if (StringUtils.hasText(queryParam.getArgs())) {
            builder.append(" AND g.t_args like ? ", "%" + queryParam.getArgs() + "%");
        }

        if (StringUtils.hasText(queryParam.getNote())) {
            builder.append(" AND g.t_note like ? ", "%" + queryParam.getNote() + "%");
        }
        if (queryParam.getSearchStartTime() != null) {
            builder.append(" AND g.d_createtime >= ?", queryParam.getSearchStartTime());
        }

        if (queryParam.getSearchEndTime() != null) {
            // The end bound is exclusive one day after the given end time. With an end time at
            // midnight, every row of that whole day is included.
            builder.append(" AND g.d_createtime < ?", DateUtils.addDays(queryParam.getSearchEndTime(), 1));
        }
        if (StringUtils.hasText(queryParam.getLogsType())) {
            // The log type is compared against "class.method", the same expression findOperateLog
            // returns as logsType.
            builder.append(" AND concat(g.c_class,'.',g.c_method)= ?", queryParam.getLogsType());
        }


        // `count` is read as a Number and narrowed, because the driver may return a Long or
        // another numeric type.
        return jdbcTemplate.queryForObject(builder.toSql(), builder.toArguments(), Number.class).intValue();
    }


    @Override
    public List<OperateLogBean> findOperateLog(OperateLogBean queryParam, Integer pageSize, Integer pageNo) {
        if (queryParam == null) {
            queryParam = new OperateLogBean();
        }

        // Column aliases match OperateLogBean property names, which is how the bean-property row
        // mapper below fills each field.
        SpringSqlBuilder builder = SpringSqlBuilder.create("SELECT g.n_id as id,g.c_user_name as userName,concat(g.c_class,'.',g.c_method) as logsType,g.c_class as className,g.c_method as methodName,g.t_args as args,g.n_result as result,g.t_note as note,g.d_createtime as createtime,g.n_use_time as userTime,g.c_uuid as uuid ")
                .append("FROM t_logs_user g WHERE 1=1 ");

        // These conditions mirror countOperateLog one for one; changing one without the other
        // makes totals disagree with pages.
        if (StringUtils.hasText(queryParam.getUserName())) {
            builder.append(" AND g.c_user_name like ? ", "%" + queryParam.getUserName() + "%");
        }

        if (queryParam.getResult() != null) {
            builder.append(" AND g.n_result = ? ", queryParam.getResult());
        }

        if (StringUtils.hasText(queryParam.getArgs())) {
            builder.append(" AND g.t_args like ? ", "%" + queryParam.getArgs() + "%");
        }

        if (StringUtils.hasText(queryParam.getNote())) {
            builder.append(" AND g.t_note like ? ", "%" + queryParam.getNote() + "%");
        }
        if (queryParam.getSearchStartTime() != null) {
            builder.append(" AND g.d_createtime >= ?", queryParam.getSearchStartTime());
        }

        if (queryParam.getSearchEndTime() != null) {
            builder.append(" AND g.d_createtime < ?", DateUtils.addDays(queryParam.getSearchEndTime(), 1));
        }
        if (StringUtils.hasText(queryParam.getLogsType())) {
            builder.append(" AND concat(g.c_class,'.',g.c_method)= ?", queryParam.getLogsType());
        }

        // Newest logs come first, and paging is applied after this ordering.
        builder.append(" ORDER BY g.d_createtime desc  ");

        if (pageNo != null && pageSize != null) {
            // Converts the 1-based page to a row offset. For example, pageNo 3 with pageSize 20
            // gives `limit 40,20`.
            int start = (pageNo - 1) * pageSize;
            builder.append(" limit ?,?", start, pageSize);

        }
        return jdbcTemplate.query(builder.toSql(), builder.toArguments(),
                ParameterizedBeanPropertyRowMapper.newInstance(OperateLogBean.class));
    }

    @Override
    public void saveOperateLog(List<OperateLogBean> logs) {
        // Each `:name` is resolved from the matching getter of the log bean by
        // BeanPropertySqlParameterSource.
        String sql = "insert into t_logs_user (n_id,c_user_name,c_class,c_method,t_args,n_result,t_note,d_createtime,n_use_time,c_uuid)" +
                "values(:id,:userName,:className,:methodName,:args,:result,:note,:createtime,:useTime,:uuid)";
        // `Collections2.transform` yields a lazy view; `toArray` materializes one parameter source
        // per log before the batch runs, and an empty list produces an empty batch.
        Collection<SqlParameterSource> sources = Collections2.transform(logs, new Function<OperateLogBean, SqlParameterSource>() {

            @Override
            public SqlParameterSource apply(OperateLogBean input) {
                return new BeanPropertySqlParameterSource(input);
            }
        });
        namedJdbcTemplate.batchUpdate(sql, sources.toArray(new SqlParameterSource[0]));
    }

    @Override
    public void deleteOperateLogBetweenTime(Date startTime, Date endTime) {
        // The end date is widened by one day so that the end day is included, matching the
        // exclusive bound used by the log queries.
        endTime = DateUtils.addDays(endTime, 1);
        String sql = "DELETE FROM t_logs_user where d_createtime >= ? and d_createtime < ?";
        jdbcTemplate.update(sql, startTime, endTime);
    }

    @Override
    public void deleteAllOperateLog() {
        // Removes every log row unconditionally.
        jdbcTemplate.update("delete from t_logs_user");
    }

    @Override
    public void saveUser(UserBean user) {
        // The caller's id is inserted as given; unlike saveAgentParam, no id is generated here.
        SpringInsertBuilder builder = SpringInsertBuilder.create("insert into t_user ")
                .hold("n_id", user.getId())
                .hold("c_name", user.getName())
                .hold("c_password", user.getPassword())
                .hold("n_status", user.getStatus())
                .hold("c_note", user.getNote());

        jdbcTemplate.update(builder.toSql(), builder.toArguments());
    }

    @Override
    public void updateUser(UserBean user) {
        // Name, password, status and note are all set from the bean in one statement, so the bean
        // must carry the current values of all of them.
        SpringSqlBuilder builder = SpringSqlBuilder.create("update t_user set ")
                .append("c_name=?", user.getName())
                .append(",c_password=?", user.getPassword())
                .append(",n_status=?", user.getStatus())
                .append(",c_note=?", user.getNote())
                .append(" where n_id=?", user.getId());

        jdbcTemplate.update(builder.toSql(), builder.toArguments());
    }

    @Override
    public void deleteUser(String userId) {
        jdbcTemplate.update("delete from t_user where n_id=?", userId);
    }

    @Override
    public int countUser(UserBean user) {
        // The name filter is a substring match. The check here is a plain non-empty test, while
        // findUserList uses `hasText`.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(0) FROM t_user t WHERE 1=1 ");
        List<Object> argList = new ArrayList<>();
        if (user != null) {
            if (user.getName() != null && !"".equals(user.getName())) {
                sql.append(" AND t.c_name like ? ");
                argList.add("%" + user.getName() + "%");
            }
        }
        Object[] args = argList.toArray();
        return jdbcTemplate.queryForObject(sql.toString(), args, Integer.class);
    }

    @Override
    public int countUserByName(String name) {
        // Exact name equality, unlike the substring match in countUser.
        return jdbcTemplate.queryForObject("select count(1) from t_user where c_name=?", Integer.class, name);
    }

    @Override
    public UserBean findUser(String userId) {
        // The first matching row, or null when none exists.
        List<UserBean> query = jdbcTemplate.query("select * from t_user where n_id=?", userBeanRowMapper, userId);
        return Iterables.getFirst(query, null);
    }

    @Override
    public List<UserBean> findUserList() {
        return jdbcTemplate.query("select * from t_user", userBeanRowMapper);
    }

    @Override
    public UserBean findUserByName(String name) {
        List<UserBean> query = jdbcTemplate.query("select * from t_user where c_name=?", userBeanRowMapper, name);
        return Iterables.getFirst(query, null);
    }

    @Override
    public List<UserBean> findUserList(UserBean user, Integer pageSize, Integer pageNo) {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT *  FROM t_user t WHERE 1=1 ");
        List<Object> argList = new ArrayList<>();
        if (user != null) {
            if (StringUtils.hasText(user.getName())) {
                sql.append(" AND t.c_name like ? ");
                argList.add("%" + user.getName() + "%");
            }
        }
        // pageNo and pageSize are unboxed here, so both must be non-null. The limit is applied in
        // SQL before sorting, so the database's row order decides which users land on a page.
        sql.append(" limit ?,? ");
        argList.add((pageNo - 1) * pageSize);
        argList.add(pageSize);
        Object[] args = argList.toArray();
        List<UserBean> query = jdbcTemplate.query(sql.toString(), args, userBeanRowMapper);
        // Only the rows of the current page are reordered, by the pinyin spelling of each user's
        // name.
        Collections.sort(query, new Comparator<UserBean>() {
            @Override
            public int compare(UserBean userBean, UserBean t1) {
                String first = PinYin4j.converterToSpell(userBean.getName());
                String second = PinYin4j.converterToSpell(t1.getName());
                return first.compareTo(second);
            }
        });
        return query;
    }

    @Override
    public void saveUserToMenu(UserToMenuBean obj) {
        // Inserts one link with the ids given; no id is generated.
        SpringInsertBuilder builder = SpringInsertBuilder.create("insert into t_user_menu ")
                .hold("n_id", obj.getId())
                .hold("n_user_id", obj.getUserId())
                .hold("n_menu_id", obj.getMenuId());
        jdbcTemplate.update(builder.toSql(), builder.toArguments());
    }

    @Override
    public void saveUserToMenu(List<UserToMenuBean> objs) {
        // Batch form of the single insert, binding `:id`, `:userId` and `:menuId` from each bean's
        // properties.
        String sql = "insert into t_user_menu (n_id,n_user_id,n_menu_id) values (:id,:userId,:menuId)";
        Collection<SqlParameterSource> sources = Collections2.transform(objs, new Function<UserToMenuBean, SqlParameterSource>() {
            @Override
            public SqlParameterSource apply(UserToMenuBean input) {
                return new BeanPropertySqlParameterSource(input);
            }
        });
        namedJdbcTemplate.batchUpdate(sql, sources.toArray(new SqlParameterSource[0]));
    }

    @Override
    public void deleteUserToMenuByUser(String userId) {
        // Deletes every menu link belonging to the user in one statement.
        jdbcTemplate.update("delete from t_user_menu where n_user_id=?", userId);
    }

    @Override
    public List<UserToMenuBean> findUserToMenuByUser(String id) {
        // Returns all links for the user; there is no ORDER BY, so their order is whatever the
        // database returns.
        return jdbcTemplate.query("select * from t_user_menu where n_user_id=?", userToMenuBeanRowMapper, id);
    }
}
