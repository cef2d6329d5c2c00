package com.ralvalor.csIntegrate.prs.util;

import java.util.Properties;

import org.springframework.util.StringUtils;

public class PrsProps {

    private final Properties prop;


    /**
     * Set on every constructor call, so the most recently built PrsProps decides it; null when
     * "prs.netLocation" is missing or blank.
     */
    public static Integer PRS_NET_LOCATION;

    public PrsProps(Properties prop) {
        this.prop = prop;
        PRS_NET_LOCATION = getPrsNetLocation();
    }

    /**
     * A missing or blank value yields defVal; non-numeric text throws NumberFormatException.
     */
    public Integer getInt(String key, Integer defVal) {
        String val = prop.getProperty(key);
        if (StringUtils.hasText(val)) {
            return Integer.parseInt(val);
        }
        return defVal;
    }

    public Integer getPrsNetLocation() {
        return getInt("prs.netLocation", null);
    }

    public Integer getPrsSyncPeriod() {
        return getInt("prs.syncPeriod", 60000);
    }
}
