/*
 * Brings the embedded H2 database up to the schema version held in NEW_VERSION. initDatabase first
 * lets the db.file system property replace the shared JDBC URL. It then connects and, if the
 * t_sql_version table exists, reads its first version row and returns early on a match. Otherwise
 * it runs the bundled DDL script and records the new version. getH2JdbcUrl reads the same static
 * field, so it shows an override only after initDatabase has run.
 */
package com.ralvalor.csagent.util;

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

	public static final String NEW_VERSION = "201510121005"; 

	static final Logger logger = LoggerFactory.getLogger(H2Helper.class);
	
	private static String JDBC_H2_FILE_CSAGENT_CONFIG 	= "jdbc:h2:file:~/.csagent/config" ;
	
	public static String getH2JdbcUrl() {
		return JDBC_H2_FILE_CSAGENT_CONFIG;
	}
	
	public static void initDatabase() throws Exception {
		String property = System.getProperty("db.file");
		if(StringUtils.hasText(property)) {
			// Overwrites the URL for the whole process, e.g. db.file=/data/cfg gives
			// jdbc:h2:file:/data/cfg.
			JDBC_H2_FILE_CSAGENT_CONFIG = "jdbc:h2:file:"+property;
			logger.info("set property from command line , db.file [{}]",property);
		}
		
		Driver driverClass = (Driver) Class.forName("org.h2.Driver").newInstance();
		logger.info("use jdbc url [{}]",JDBC_H2_FILE_CSAGENT_CONFIG);
		SimpleDriverDataSource sdds = new SimpleDriverDataSource(driverClass , JDBC_H2_FILE_CSAGENT_CONFIG, "sa", "");
		JdbcTemplate jdbcTemplate = new JdbcTemplate(sdds);
		String ddlSql = loadInnerSql();
		// The catalog is checked first so that on a fresh database the version query below is not
		// run against a table that does not exist yet.
		Number number = jdbcTemplate.queryForObject(
				"select count(1) from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA='PUBLIC' and TABLE_NAME='T_SQL_VERSION'",
				Number.class);
		if (number.intValue() > 0) {
			List<String> versions = jdbcTemplate.queryForList(
					"select version_id from t_sql_version limit 1 offset 0",
					String.class);
			String version = Iterables.getFirst(versions, null);
			// An empty table or a blank version falls through to the rebuild, just like a
			// mismatched version.
			if (StringUtils.hasText(version)) {
				if (NEW_VERSION.equals(version)) {
					logger.info("current database schema is latest! "+NEW_VERSION);
					return;
				} else {
					logger.warn("current database schema is {}!", version);
				}
			}
		} 
		
		logger.warn("prepare update database schema to {}!", NEW_VERSION);
		
		try {
			// The whole script goes out as one statement string, and the version row is written
			// only after it runs without error.
			jdbcTemplate.execute(ddlSql);
			jdbcTemplate
					.update("INSERT INTO "
							+ "`t_sql_version` VALUES ('"
							+ NEW_VERSION
							+ "',NOW())");
			logger.warn("update database schema success !");
		} catch (Exception e) {
			logger.error("replace database schema failure! error message is {}", e.getMessage());
			throw e;
		}
	}

	private static String loadInnerSql() throws IOException {
		// The script is loaded before the version check, so this resource must exist even when no
		// update is needed.
		URL resource = H2Helper.class.getResource("/h2ddl/csagent.sql");
		logger.info("current use database schemal location is [{}]", resource.toString());
		return Resources.toString(resource, Charsets.UTF_8);
	}

}
