package com.ralvalor.common.util;

import java.beans.PropertyEditorSupport;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.util.StringUtils;

/**
 * 日期转换：请求参数转为Date(yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd)，以及日期的显示格式
 */
public class FreeworkDateEditor extends PropertyEditorSupport {

    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /**
     * A blank text binds as null.
     */
    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        if (!StringUtils.hasText(text)) {
            setValue(null);
            return;
        }
        try {
            setValue(DateUtils.parseDate(text.trim(), PARSE_PATTERNS));
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式错误: " + text, e);
        }
    }

    /**
     * For example 2015-12-18 13:23:05.
     */
    public static String formatYYYYMMDDHHMMSS(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Digits only, for file names: for example 20151218132305.
     */
    public static String formatLongStr(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    }
}
