package com.ralvalor.csIntegrate.prs.dao;

import com.ralvalor.csIntegrate.prs.bean.AccessLogBean;

import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class AccessLogDao {
	
	/**
	 * One pool per DAO instance; clean() closes it.
	 */
	private final BasicDataSource dataSource = new BasicDataSource();
	
	private NamedParameterJdbcTemplate jdbcTemplate;
	
	public AccessLogDao(Properties accessLogProps){
		dataSource.setDriverClassName(accessLogProps.getProperty("accessLog.jdbc.driver"));
		dataSource.setUrl(accessLogProps.getProperty("accessLog.jdbc.url"));
		dataSource.setUsername(accessLogProps.getProperty("accessLog.jdbc.username"));
		dataSource.setPassword(accessLogProps.getProperty("accessLog.jdbc.password"));
		// Each insert commits on its own, so a failed row never rolls back earlier ones.
		dataSource.setDefaultAutoCommit(true);
		dataSource.setInitialSize(1);
		// At most 3 connections, kept between 1 and 2 idle.
		dataSource.setMaxActive(3);
		dataSource.setMaxIdle(2);
		dataSource.setMinIdle(1);
		dataSource.setTestWhileIdle(true);
		dataSource.setValidationQuery("select 1");
		
		this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}
	
	/**
	 * 关闭连接池
	 * @throws SQLException
	 */
	public void clean() throws SQLException {
		if (dataSource != null) {
			dataSource.close();
		}
	}
	
	/**
	 * 存入数据库
	 * @param take
	 */
	public void storeToDb(AccessLogBean take){
		StringBuilder sql = new StringBuilder();
		sql.append("insert into T_CS_ACCESS_LOG ");
		sql.append("(ID,AGENT_SERVICE_ID,ACCESS_USER_TYPE,ACCESS_USER,DEST_ADDRESS,IS_SUCCESS,NETWORK_FLOW,CONSUME_TIME,ACCESS_TIMESTAMP)");
		sql.append("values");
		sql.append("(:id,:agentServiceId,:accessUserType,:accessUser,:destAddress,:isSuccess,:networkFlow,:consumeTime,:accessTimestamp)");
		
		jdbcTemplate.update(sql.toString(), new BeanPropertySqlParameterSource(take));
	}
}
