/*
 * Brings the embedded H2 configuration database up to the schema version held in NEW_VERSION.
 * initDatabase builds a file-based JDBC URL under the CS home directory and reads the version row
 * from t_sql_version if that table exists, returning early when it matches. Otherwise it runs the
 * bundled DDL script and inserts a new version row. getH2JdbcUrl returns null until initDatabase
 * has run.
 */
package com.ralvalor.csagent.webui.base.listener;

import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.sql.Driver;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.util.StringUtils;

public class H2Helper {
    // SQL schema 版本号
    public static final String NEW_VERSION = "201512181323";

    static final Logger logger = LoggerFactory.getLogger(H2Helper.class);
    private static String JDBC_H2_FILE_CSAGENT_CONFIG;

    public static String getH2JdbcUrl() {
        return JDBC_H2_FILE_CSAGENT_CONFIG;
    }

    public static void initDatabase() throws Exception {
        String csHome = SystemPropertyInitListener.getCsHome();
        // Example: a CS home of /opt/cs gives jdbc:h2:file:/opt/cs/conf/sys.
        JDBC_H2_FILE_CSAGENT_CONFIG = "jdbc:h2:file:" + csHome + "/conf/sys";
        Driver driver = (Driver) Class.forName("org.h2.Driver").newInstance();
        logger.info("use jdbc url [{}]", JDBC_H2_FILE_CSAGENT_CONFIG);
        SimpleDriverDataSource dataSource = new SimpleDriverDataSource(driver, JDBC_H2_FILE_CSAGENT_CONFIG, "sa", "");
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        String ddlSql = loadInnerSql();

        Number count = jdbcTemplate.queryForObject("select count(1) from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA='PUBLIC' and TABLE_NAME='T_SQL_VERSION'", Number.class);
        // The DDL runs when the version table is missing, when it has no row or a blank version,
        // or when the version differs from NEW_VERSION.
        if (count.intValue() > 0) {
            List<String> versions = jdbcTemplate.queryForList("select version_id from t_sql_version limit 1 offset 0", String.class);
            String version = Iterables.getFirst(versions, null);
            if (StringUtils.hasText(version)) { //本次 检查 schema 版本 是否一致
                if (NEW_VERSION.equals(version)) {
                    logger.info("current database schema is latest! " + NEW_VERSION);
                    return; // 版本一致则直接停止
                } else {
                    logger.warn("current database schema is {}!", version);
                }
            }
        }

        // 替换跟新数据
        logger.warn("prepare update database schema to {}!", NEW_VERSION);
        try {
            // The whole script goes to one execute call; on any failure the error is logged and
            // rethrown, and no version row is inserted.
            jdbcTemplate.execute(ddlSql);
            // 替换版本号
            jdbcTemplate.update("INSERT INTO `t_sql_version` VALUES ('" + NEW_VERSION + "',NOW())");
            logger.warn("update database schema success !");
        } catch (Exception e) {
            logger.error("replace database schema failure! error message is {}", e.getMessage());
            throw e;
        }
    }

    private static String loadInnerSql() throws IOException {
        // The script is read as UTF-8 text from the classpath root.
        URL resource = H2Helper.class.getResource("/h2ddl/csagent.sql");
        logger.info("current use database schemal location is [{}]", resource.toString());
        return Resources.toString(resource, Charsets.UTF_8);
    }
}
