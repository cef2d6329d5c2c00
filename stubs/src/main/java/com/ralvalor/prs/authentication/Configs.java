/*
 * Stand-in for the PRS product's com.ralvalor.prs.authentication.Configs, an outside product of
 * the maker's that cannot be had. Only the members the console calls.
 */
package com.ralvalor.prs.authentication;

import java.util.Properties;

public class Configs {

    private final Properties props;

    public Configs(Properties props) {
        this.props = props;
    }
}
