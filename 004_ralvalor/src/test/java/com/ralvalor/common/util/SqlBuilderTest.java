package com.ralvalor.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlBuilderTest {

    @Test
    public void insertHoldsColumnsAndArgumentsInOrder() {
        SpringInsertBuilder builder = SpringInsertBuilder.create("insert into t_agent_param")
                .hold("n_id", "a1")
                .hold("t_json", "{}");

        assertEquals("insert into t_agent_param (n_id,t_json) values (?,?)", builder.toSql());
        assertArrayEquals(new Object[]{"a1", "{}"}, builder.toArguments());
    }

    @Test
    public void sqlAppendsFragmentsAndTheirArguments() {
        SpringSqlBuilder builder = SpringSqlBuilder.create("SELECT count(0) FROM t_logs_user g WHERE 1=1 ")
                .append(" AND g.n_result = ? ", true)
                .append(" limit ?,?", 10, 10);

        assertEquals("SELECT count(0) FROM t_logs_user g WHERE 1=1  AND g.n_result = ?  limit ?,?", builder.toSql());
        assertArrayEquals(new Object[]{true, 10, 10}, builder.toArguments());
    }
}
