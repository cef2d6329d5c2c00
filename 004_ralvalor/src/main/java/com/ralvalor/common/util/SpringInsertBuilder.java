package com.ralvalor.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 拼接insert语句：create("insert into t_x").hold("c1", v1).hold("c2", v2)
 * 得到 "insert into t_x (c1,c2) values (?,?)" 与参数 [v1, v2]
 */
public class SpringInsertBuilder {

    private final String insert;

    private final List<String> columns = new ArrayList<>();

    private final List<Object> arguments = new ArrayList<>();

    private SpringInsertBuilder(String insert) {
        this.insert = insert;
    }

    public static SpringInsertBuilder create(String insert) {
        return new SpringInsertBuilder(insert);
    }

    public SpringInsertBuilder hold(String column, Object value) {
        columns.add(column);
        arguments.add(value);
        return this;
    }

    public String toSql() {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String column : columns) {
            if (names.length() > 0) {
                names.append(',');
                marks.append(',');
            }
            names.append(column);
            marks.append('?');
        }
        return insert + " (" + names + ") values (" + marks + ")";
    }

    public Object[] toArguments() {
        return arguments.toArray();
    }
}
