/*
 * Holds one set of setup values as a mutable JavaBean. Each private field has a default, and a
 * matching getX_y/setX_y pair reads or replaces it with no checking, conversion or cross-field
 * rule. A fresh instance already describes a full default setup; only the fields without an
 * initializer start at 0 or null. Setters may be called in any order and any number of times, and
 * the last call wins. Nothing here is synchronized, so an instance shared between threads needs
 * outside coordination. A standalone main prints a listing of the AppPropConst enum.
 */
package com.ralvalor.csagent.webui.functions.setup.bean;

import com.ralvalor.csagent.webui.base.manager.AppPropConst;
import com.ralvalor.csagent.webui.base.utils.PortRangeUtils;

public class SetupBean {

    /**
     * Standalone entry point that never touches a SetupBean instance. It only lists the
     * AppPropConst constants to standard output, in the declaration order that values() returns.
     */
    public static void main(String[] args) {
        for (AppPropConst one : AppPropConst.values()) {
            // Each line is the constant's getDesc() text, a pipe, then the constant's name
            // lowercased. For a constant named FOO_BAR whose description is "x", the line reads
            // "x|foo_bar".
            System.out.println(one.getDesc() + "|" + one.name().toLowerCase());
        }
    }

    /**
     * No initializer, so a new bean reports 0 here until setCommunication_type is called. Unlike
     * most fields below, it has no explicit default.
     */
    private int communication_type;

    /**
     * Explicit defaults for the placement fields are 0 for location and 1 for channel direction.
     * The code gives these ints no fixed set of allowed values.
     */
    private int network_location = 0;

    private int network_channel_direction = 1;

    /**
     * Null until set, like the username and password fields below. Callers that read them before a
     * setter runs must handle null.
     */
    private String network_dest_host;

    /**
     * Destination and local ports both default to 11000. The int type accepts any value, so
     * nothing keeps a port within 0 to 65535.
     */
    private int network_dest_port = 11000;

    /**
     * Defaults to 0, unlike the other two port fields, which start at 11000.
     */
    private int network_src_port = 0;

    private int network_local_port = 11000;

    /**
     * Credential strings are stored exactly as passed, and their getters return the same
     * reference. This class does no masking or encoding.
     */
    private String network_dest_username;

    private String network_dest_password;

    private String network_local_username;

    private String network_local_password;

    /**
     * Default 2000, which in milliseconds is 2 seconds.
     */
    private int swap_request_max_interval_millis = 2000;

    /**
     * Default cap of 200. The bean does not reject zero or negative counts.
     */
    private int swap_http_data_max_count = 200;

    /**
     * Defaults are 10000 ms (10 s) to connect and 300000 ms (5 min) idle. As ints, the largest
     * storable value, 2147483647 ms, is about 24.8 days.
     */
    private int agent_connect_timeout_millis = 10000;

    private int agent_connection_idle_max_millis = 300000;

    /**
     * Integer flag defaulting to 0, while the header-replace flag below defaults to 1. The bean
     * stores any int, not only 0 or 1.
     */
    private int integrate_prs_enable = 0;

    /**
     * Default 30000 ms, that is 30 seconds.
     */
    private int integrate_prs_resource_sync_period_millis = 30000;

    /**
     * Each of the three JDBC URL defaults contains a literal {host} token, and each driver default
     * names the same Oracle driver class. The bean only stores this text; it does no substitution
     * and loads no driver.
     */
    private String integrate_prs_auth_mdp_jdbc_url = "jdbc:oracle:thin:@{host}:1521:ora11g";

    private String integrate_prs_auth_mdp_jdbc_driver = "oracle.jdbc.driver.OracleDriver";

    /**
     * No default, so null until set. The same holds for the other JDBC username and password
     * fields.
     */
    private String integrate_prs_auth_mdp_jdbc_username;

    private String integrate_prs_auth_mdp_jdbc_password;

    private String integrate_prs_auth_prs_jdbc_url = "jdbc:oracle:thin:@{host}:1521:ora11g";

    private String integrate_prs_auth_prs_jdbc_driver = "oracle.jdbc.driver.OracleDriver";

    private String integrate_prs_auth_prs_jdbc_username;

    private String integrate_prs_auth_prs_jdbc_password;

    private String integrate_prs_auth_pams_jdbc_url = "jdbc:oracle:thin:@{host}:1521:ora11g";

    private String integrate_prs_auth_pams_jdbc_driver = "oracle.jdbc.driver.OracleDriver";

    private String integrate_prs_auth_pams_jdbc_username;

    private String integrate_prs_auth_pams_jdbc_password;

    /**
     * This default also carries the literal {host} token. Its port 19999 matches the default of
     * integrate_prs_auth_receive_http_data_port, but changing one field leaves the other as it
     * was.
     */
    private String integrate_prs_auth_sync_url = "http://{host}:19999/sync/updatePermission";

    /**
     * Default 60000 ms, that is one minute, twice the 30000 resource sync default.
     */
    private int integrate_prs_auth_sync_period_millis = 60000;

    private String integrate_prs_auth_http_proxy_host = "127.0.0.1";

    private int integrate_prs_auth_http_proxy_port = 11008;

    /**
     * Both lists are kept as single strings and are null until set. The bean does no splitting, so
     * the element format is up to whatever reads them.
     */
    private String integrate_prs_auth_gateway_ip_list;

    private String integrate_prs_auth_gateway_port_list;

    /**
     * Defaults are 9988 and 19999. As with the other ports, no range or clash check is made.
     */
    private int integrate_prs_auth_receive_gateway_port = 9988;

    private int integrate_prs_auth_receive_http_data_port = 19999;

    /**
     * Both defaults come from PortRangeUtils constants when the instance is built. A setter
     * changes only this instance's field, never the constants.
     */
    private int integrate_prs_self_http_proxy_port = PortRangeUtils.SELF_HTTP_PROXY_PORT;

    private int integrate_prs_self_socks_proxy_port = PortRangeUtils.SELF_SOCKS_PROXY_PORT;

    /**
     * Int flag defaulting to 1, the opposite default of integrate_prs_enable.
     */
    private int agent_http_header_replace_enable = 1;

    /**
     * Default header text kept until a setter replaces it. Null or an empty string is accepted and
     * stored like any other value.
     */
    private String agent_http_header_user_agent = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.93 Safari/537.36";

    public int getNetwork_location() {
        return network_location;
    }

    /**
     * Stores the value as given. No setter in this class validates its argument.
     */
    public void setNetwork_location(int network_location) {
        this.network_location = network_location;
    }

    public int getNetwork_channel_direction() {
        return network_channel_direction;
    }

    public void setNetwork_channel_direction(int network_channel_direction) {
        this.network_channel_direction = network_channel_direction;
    }

    public String getNetwork_dest_host() {
        return network_dest_host;
    }

    public void setNetwork_dest_host(String network_dest_host) {
        this.network_dest_host = network_dest_host;
    }

    public int getNetwork_dest_port() {
        return network_dest_port;
    }

    /**
     * Accepts any int, including negatives or values above 65535.
     */
    public void setNetwork_dest_port(int network_dest_port) {
        this.network_dest_port = network_dest_port;
    }

    public int getSwap_request_max_interval_millis() {
        return swap_request_max_interval_millis;
    }

    public void setSwap_request_max_interval_millis(int swap_request_max_interval_millis) {
        this.swap_request_max_interval_millis = swap_request_max_interval_millis;
    }

    public int getSwap_http_data_max_count() {
        return swap_http_data_max_count;
    }

    public void setSwap_http_data_max_count(int swap_http_data_max_count) {
        this.swap_http_data_max_count = swap_http_data_max_count;
    }

    public int getAgent_connect_timeout_millis() {
        return agent_connect_timeout_millis;
    }

    public void setAgent_connect_timeout_millis(int agent_connect_timeout_millis) {
        this.agent_connect_timeout_millis = agent_connect_timeout_millis;
    }

    public int getAgent_connection_idle_max_millis() {
        return agent_connection_idle_max_millis;
    }

    public void setAgent_connection_idle_max_millis(int agent_connection_idle_max_millis) {
        this.agent_connection_idle_max_millis = agent_connection_idle_max_millis;
    }

    public int getIntegrate_prs_enable() {
        return integrate_prs_enable;
    }

    /**
     * Any int is accepted, so callers comparing against 0 or 1 must allow for other values.
     */
    public void setIntegrate_prs_enable(int integrate_prs_enable) {
        this.integrate_prs_enable = integrate_prs_enable;
    }

    public int getIntegrate_prs_resource_sync_period_millis() {
        return integrate_prs_resource_sync_period_millis;
    }

    public void setIntegrate_prs_resource_sync_period_millis(int integrate_prs_resource_sync_period_millis) {
        this.integrate_prs_resource_sync_period_millis = integrate_prs_resource_sync_period_millis;
    }

    public String getIntegrate_prs_auth_mdp_jdbc_url() {
        return integrate_prs_auth_mdp_jdbc_url;
    }

    /**
     * Replaces the whole URL text, including the {host} token if the new value has one. Nothing
     * checks that the text is a JDBC URL.
     */
    public void setIntegrate_prs_auth_mdp_jdbc_url(String integrate_prs_auth_mdp_jdbc_url) {
        this.integrate_prs_auth_mdp_jdbc_url = integrate_prs_auth_mdp_jdbc_url;
    }

    public String getIntegrate_prs_auth_mdp_jdbc_driver() {
        return integrate_prs_auth_mdp_jdbc_driver;
    }

    public void setIntegrate_prs_auth_mdp_jdbc_driver(String integrate_prs_auth_mdp_jdbc_driver) {
        this.integrate_prs_auth_mdp_jdbc_driver = integrate_prs_auth_mdp_jdbc_driver;
    }

    public String getIntegrate_prs_auth_mdp_jdbc_username() {
        return integrate_prs_auth_mdp_jdbc_username;
    }

    public void setIntegrate_prs_auth_mdp_jdbc_username(String integrate_prs_auth_mdp_jdbc_username) {
        this.integrate_prs_auth_mdp_jdbc_username = integrate_prs_auth_mdp_jdbc_username;
    }

    public String getIntegrate_prs_auth_mdp_jdbc_password() {
        return integrate_prs_auth_mdp_jdbc_password;
    }

    public void setIntegrate_prs_auth_mdp_jdbc_password(String integrate_prs_auth_mdp_jdbc_password) {
        this.integrate_prs_auth_mdp_jdbc_password = integrate_prs_auth_mdp_jdbc_password;
    }

    public String getIntegrate_prs_auth_prs_jdbc_url() {
        return integrate_prs_auth_prs_jdbc_url;
    }

    public void setIntegrate_prs_auth_prs_jdbc_url(String integrate_prs_auth_prs_jdbc_url) {
        this.integrate_prs_auth_prs_jdbc_url = integrate_prs_auth_prs_jdbc_url;
    }

    public String getIntegrate_prs_auth_prs_jdbc_driver() {
        return integrate_prs_auth_prs_jdbc_driver;
    }

    public void setIntegrate_prs_auth_prs_jdbc_driver(String integrate_prs_auth_prs_jdbc_driver) {
        this.integrate_prs_auth_prs_jdbc_driver = integrate_prs_auth_prs_jdbc_driver;
    }

    public String getIntegrate_prs_auth_prs_jdbc_username() {
        return integrate_prs_auth_prs_jdbc_username;
    }

    public void setIntegrate_prs_auth_prs_jdbc_username(String integrate_prs_auth_prs_jdbc_username) {
        this.integrate_prs_auth_prs_jdbc_username = integrate_prs_auth_prs_jdbc_username;
    }

    public String getIntegrate_prs_auth_prs_jdbc_password() {
        return integrate_prs_auth_prs_jdbc_password;
    }

    public void setIntegrate_prs_auth_prs_jdbc_password(String integrate_prs_auth_prs_jdbc_password) {
        this.integrate_prs_auth_prs_jdbc_password = integrate_prs_auth_prs_jdbc_password;
    }

    public String getIntegrate_prs_auth_pams_jdbc_url() {
        return integrate_prs_auth_pams_jdbc_url;
    }

    public void setIntegrate_prs_auth_pams_jdbc_url(String integrate_prs_auth_pams_jdbc_url) {
        this.integrate_prs_auth_pams_jdbc_url = integrate_prs_auth_pams_jdbc_url;
    }

    public String getIntegrate_prs_auth_pams_jdbc_driver() {
        return integrate_prs_auth_pams_jdbc_driver;
    }

    public void setIntegrate_prs_auth_pams_jdbc_driver(String integrate_prs_auth_pams_jdbc_driver) {
        this.integrate_prs_auth_pams_jdbc_driver = integrate_prs_auth_pams_jdbc_driver;
    }

    public String getIntegrate_prs_auth_pams_jdbc_username() {
        return integrate_prs_auth_pams_jdbc_username;
    }

    public void setIntegrate_prs_auth_pams_jdbc_username(String integrate_prs_auth_pams_jdbc_username) {
        this.integrate_prs_auth_pams_jdbc_username = integrate_prs_auth_pams_jdbc_username;
    }

    public String getIntegrate_prs_auth_pams_jdbc_password() {
        return integrate_prs_auth_pams_jdbc_password;
    }

    public void setIntegrate_prs_auth_pams_jdbc_password(String integrate_prs_auth_pams_jdbc_password) {
        this.integrate_prs_auth_pams_jdbc_password = integrate_prs_auth_pams_jdbc_password;
    }

    public String getIntegrate_prs_auth_sync_url() {
        return integrate_prs_auth_sync_url;
    }

    public void setIntegrate_prs_auth_sync_url(String integrate_prs_auth_sync_url) {
        this.integrate_prs_auth_sync_url = integrate_prs_auth_sync_url;
    }

    public int getIntegrate_prs_auth_sync_period_millis() {
        return integrate_prs_auth_sync_period_millis;
    }

    /**
     * A zero or negative period is stored unchanged.
     */
    public void setIntegrate_prs_auth_sync_period_millis(int integrate_prs_auth_sync_period_millis) {
        this.integrate_prs_auth_sync_period_millis = integrate_prs_auth_sync_period_millis;
    }

    public String getIntegrate_prs_auth_http_proxy_host() {
        return integrate_prs_auth_http_proxy_host;
    }

    public void setIntegrate_prs_auth_http_proxy_host(String integrate_prs_auth_http_proxy_host) {
        this.integrate_prs_auth_http_proxy_host = integrate_prs_auth_http_proxy_host;
    }

    public int getIntegrate_prs_auth_http_proxy_port() {
        return integrate_prs_auth_http_proxy_port;
    }

    /**
     * Out-of-range port numbers are kept as given.
     */
    public void setIntegrate_prs_auth_http_proxy_port(int integrate_prs_auth_http_proxy_port) {
        this.integrate_prs_auth_http_proxy_port = integrate_prs_auth_http_proxy_port;
    }

    public String getIntegrate_prs_auth_gateway_ip_list() {
        return integrate_prs_auth_gateway_ip_list;
    }

    /**
     * Null is accepted and stored, putting the field back in its unset state.
     */
    public void setIntegrate_prs_auth_gateway_ip_list(String integrate_prs_auth_gateway_ip_list) {
        this.integrate_prs_auth_gateway_ip_list = integrate_prs_auth_gateway_ip_list;
    }

    public String getIntegrate_prs_auth_gateway_port_list() {
        return integrate_prs_auth_gateway_port_list;
    }

    public void setIntegrate_prs_auth_gateway_port_list(String integrate_prs_auth_gateway_port_list) {
        this.integrate_prs_auth_gateway_port_list = integrate_prs_auth_gateway_port_list;
    }

    public int getIntegrate_prs_auth_receive_gateway_port() {
        return integrate_prs_auth_receive_gateway_port;
    }

    public void setIntegrate_prs_auth_receive_gateway_port(int integrate_prs_auth_receive_gateway_port) {
        this.integrate_prs_auth_receive_gateway_port = integrate_prs_auth_receive_gateway_port;
    }

    public int getIntegrate_prs_auth_receive_http_data_port() {
        return integrate_prs_auth_receive_http_data_port;
    }

    public void setIntegrate_prs_auth_receive_http_data_port(int integrate_prs_auth_receive_http_data_port) {
        this.integrate_prs_auth_receive_http_data_port = integrate_prs_auth_receive_http_data_port;
    }

    public int getIntegrate_prs_self_http_proxy_port() {
        return integrate_prs_self_http_proxy_port;
    }

    /**
     * Overrides the PortRangeUtils default for this instance only.
     */
    public void setIntegrate_prs_self_http_proxy_port(int integrate_prs_self_http_proxy_port) {
        this.integrate_prs_self_http_proxy_port = integrate_prs_self_http_proxy_port;
    }

    public int getIntegrate_prs_self_socks_proxy_port() {
        return integrate_prs_self_socks_proxy_port;
    }

    public void setIntegrate_prs_self_socks_proxy_port(int integrate_prs_self_socks_proxy_port) {
        this.integrate_prs_self_socks_proxy_port = integrate_prs_self_socks_proxy_port;
    }

    public int getAgent_http_header_replace_enable() {
        return agent_http_header_replace_enable;
    }

    /**
     * Stores the flag as given, with no normalisation to 0 or 1.
     */
    public void setAgent_http_header_replace_enable(int agent_http_header_replace_enable) {
        this.agent_http_header_replace_enable = agent_http_header_replace_enable;
    }

    public String getAgent_http_header_user_agent() {
        return agent_http_header_user_agent;
    }

    /**
     * Null is accepted and replaces the default string.
     */
    public void setAgent_http_header_user_agent(String agent_http_header_user_agent) {
        this.agent_http_header_user_agent = agent_http_header_user_agent;
    }

    public int getNetwork_src_port() {
        return network_src_port;
    }

    /**
     * Setting 0 puts the field back to its default.
     */
    public void setNetwork_src_port(int network_src_port) {
        this.network_src_port = network_src_port;
    }

    public int getNetwork_local_port() {
        return network_local_port;
    }

    public void setNetwork_local_port(int network_local_port) {
        this.network_local_port = network_local_port;
    }

    public int getCommunication_type() {
        return communication_type;
    }

    /**
     * Any int is stored, and 0 is also what a bean that was never set reports.
     */
    public void setCommunication_type(int communication_type) {
        this.communication_type = communication_type;
    }

    public String getNetwork_dest_username() {
        return network_dest_username;
    }

    public void setNetwork_dest_username(String network_dest_username) {
        this.network_dest_username = network_dest_username;
    }

    public String getNetwork_dest_password() {
        return network_dest_password;
    }

    /**
     * Kept as plain text in this object, with no encoding.
     */
    public void setNetwork_dest_password(String network_dest_password) {
        this.network_dest_password = network_dest_password;
    }

    public String getNetwork_local_username() {
        return network_local_username;
    }

    public void setNetwork_local_username(String network_local_username) {
        this.network_local_username = network_local_username;
    }

    public String getNetwork_local_password() {
        return network_local_password;
    }

    /**
     * Like every setter above, it overwrites the field and has no other side effect.
     */
    public void setNetwork_local_password(String network_local_password) {
        this.network_local_password = network_local_password;
    }
}
