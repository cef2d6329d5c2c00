package com.ralvalor.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 拼接带?参数的sql，参数与sql片段一起追加，供JdbcTemplate使用
 */
public class SpringSqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> arguments = new ArrayList<>();

    private SpringSqlBuilder() {
    }

    public static SpringSqlBuilder create(String sql) {
        return new SpringSqlBuilder().append(sql);
    }

    /**
     * Appends the fragment as it is (no space is added) and its arguments in order.
     */
    public SpringSqlBuilder append(String sql, Object... args) {
        this.sql.append(sql);
        this.arguments.addAll(Arrays.asList(args));
        return this;
    }

    public String toSql() {
        return sql.toString();
    }

    public Object[] toArguments() {
        return arguments.toArray();
    }
}
