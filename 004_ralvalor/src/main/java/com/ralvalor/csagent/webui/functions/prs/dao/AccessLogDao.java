/*
 * Writes access log rows over a small pooled database connection, using the Oracle dialect as the
 * User_Tables and dual queries show. The constructor builds the pool and template, then makes sure
 * T_CS_ACCESS_LOG exists, running a classpath script if it is missing. After that, each storeToDb
 * call inserts one AccessLogBean with named parameters, and clean closes the pool when the owner
 * is done.
 */
package com.ralvalor.csagent.webui.functions.prs.dao;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.io.Resources;
import com.ralvalor.csagent.webui.functions.prs.bean.AccessLogBean;

import java.net.URL;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Use Pooled Connection
 * <p/>
 */
public class AccessLogDao {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private final BasicDataSource dataSource;
    public static final String TABLE_NAME = "T_CS_ACCESS_LOG";
    public static final String PRS_ACCESS_LOG_SQL
            = "/prs/accessLog.sql";

    /**
     * Assigned inside initDataSource rather than in the constructor body; it is null until that
     * call returns.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Plain holder for the JDBC driver, URL and credentials that initDataSource copies onto the
     * pool.
     */
    public static class AccessLogProp {
        private String driverClassName;
        private String username;
        private String password;
        private String url;

        public String getDriverClassName() {
            return driverClassName;
        }

        public void setDriverClassName(String driverClassName) {
            this.driverClassName = driverClassName;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Order matters: initDataSource also assigns jdbcTemplate, which checkOrCreateTable uses.
     * Building the DAO therefore takes a pooled connection and may create the table; a failure
     * closes the pool and leaves the constructor.
     */
    public AccessLogDao(AccessLogProp accessLogProps) {
        dataSource = initDataSource(accessLogProps);
        try {
            checkOrCreateTable(jdbcTemplate);
        } catch (RuntimeException e) {
            clean();
            throw e;
        }
    }

    private void checkOrCreateTable(NamedParameterJdbcTemplate jdbc) {
        logger.info("check table {}", TABLE_NAME);
        // Looks in the current schema's dictionary view, where unquoted Oracle table names are
        // stored in upper case, so the constant must stay upper case for the count to find it. A
        // count of 0 means the table is missing.
        int i = jdbc.getJdbcOperations().queryForObject("SELECT COUNT(*) FROM User_Tables WHERE table_name = '" + TABLE_NAME + "'", Number.class).intValue();
        if (i == 0) {
            logger.info("table {} not exist, will create.", TABLE_NAME);
            try {
                // The script is read from /prs/accessLog.sql on the classpath as UTF-8 and run
                // with a single execute call.
                URL sqlResource = getClass().getResource(PRS_ACCESS_LOG_SQL);
                String sql = Resources.toString(sqlResource, Charsets.UTF_8);
                jdbc.getJdbcOperations().execute(sql);
                logger.info("create table {} success", TABLE_NAME);
            } catch (Exception e) {
                logger.error("create table {} failure", TABLE_NAME, e);
                // Checked exceptions are wrapped in RuntimeException and runtime ones are rethrown
                // unchanged, so the constructor's RuntimeException handler sees both.
                Throwables.propagate(e);
            }
        }
    }

    private BasicDataSource initDataSource(AccessLogProp accessLogProps) {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName(accessLogProps.getDriverClassName());
        dataSource.setUrl(accessLogProps.getUrl());
        dataSource.setUsername(accessLogProps.getUsername());
        dataSource.setPassword(accessLogProps.getPassword());
        // With auto-commit on, each insert from storeToDb commits by itself without an explicit
        // transaction.
        dataSource.setDefaultAutoCommit(true);
        // The pool starts with 1 connection, allows at most 3 in use, keeps between 1 and 2 idle,
        // and checks idle connections with the dual query.
        dataSource.setInitialSize(1);
        dataSource.setMaxActive(3);
        dataSource.setMaxIdle(2);
        dataSource.setMinIdle(1);
        dataSource.setTestWhileIdle(true);
        dataSource.setValidationQuery("select 1 from dual");

        jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        return dataSource;
    }

    public void clean() {
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (SQLException e) {
                // A close failure is only logged, not rethrown, so callers of clean never get an
                // exception from it.
                LoggerFactory.getLogger(AccessLogDao.class).info("Close AccessLog DataSource error", e);
            }
        }
    }

    public void storeToDb(AccessLogBean take) {
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(TABLE_NAME).append(" ");
        sql.append("(ID,AGENT_SERVICE_ID,ACCESS_USER_TYPE,ACCESS_USER,DEST_ADDRESS,IS_SUCCESS,NETWORK_FLOW,CONSUME_TIME,ACCESS_TIMESTAMP)");
        sql.append("values");
        sql.append("(:id,:agentServiceId,:accessUserType,:accessUser,:destAddress,:isSuccess,:networkFlow,:consumeTime,:accessTimestamp)");
        // Each :name parameter is resolved from the bean's matching getter, for example
        // :agentServiceId from getAgentServiceId(). The column list and the parameter list must
        // stay in the same order.
        jdbcTemplate.update(sql.toString(), new BeanPropertySqlParameterSource(take));
    }
}
