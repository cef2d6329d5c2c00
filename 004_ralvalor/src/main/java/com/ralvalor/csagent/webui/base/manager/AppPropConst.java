/*
 * Enumerates each application property key with its display label, a sort position, a default
 * value kept as a string, a free-text note and an AppPropType group. Every constant is built
 * through the single constructor and read only through getters, so each entry is fixed at class
 * load. Numeric and flag defaults such as "1000" or "0" are strings, so any reader has to parse
 * them itself.
 */
package com.ralvalor.csagent.webui.base.manager;

/**
 * app_prop的key常量定义
 */
public enum AppPropConst {
	/**
	 * Arguments follow the constructor order desc, sortNumber, defVal, note, type. Sort numbers
	 * rise in declaration order, from 1 here to 170 for the last constant, with gaps between them,
	 * and no two constants share one.
	 */
	NETWORK_LOCATION("网络位置", 1, "0", "0:无,1:内网,2:接入网", AppPropType.app_base),
    COMMUNICATION_TYPE("通信链路类型", 3, "0", "0:http双向通信,1:ftp单向通信", AppPropType.app_base),
    NETWORK_CHANNEL_DIRECTION("网闸通道方向", 5, "1", "0:无,1:接入网->内网,2:内网->接入网", AppPropType.app_base),
    NETWORK_SRC_PORT("本端连接源端口", 6, "0", "0:由系统分配", AppPropType.app_base),
    NETWORK_LOCAL_PORT("本地ftp服务器监听端口", 7, "11000", "ftp单向通信时使用", AppPropType.app_base),
    NETWORK_LOCAL_USERNAME("本地ftp服务器账号", 8, "", "ftp单向通信时使用", AppPropType.app_base),
    NETWORK_LOCAL_PASSWORD("本地ftp服务器密码", 9, "", "ftp单向通信时使用", AppPropType.app_base),
    NETWORK_DEST_HOST("网闸通道对端IP", 10, "", "",AppPropType.app_base),
    /**
     * Same default port, 11000, as NETWORK_LOCAL_PORT at sort number 7.
     */
    NETWORK_DEST_PORT("网闸通道端口", 20, "11000", "默认使用11000",AppPropType.app_base),
    NETWORK_DEST_USERNAME("目的ftp服务器账号", 21, "", "ftp单向通信时使用", AppPropType.app_base),
    NETWORK_DEST_PASSWORD("目的ftp服务器密码", 22, "", "ftp单向通信时使用", AppPropType.app_base),
    SWAP_REQUEST_MAX_INTERVAL_MILLIS("[DataSwap]轮询周期上限(毫秒)", 25, "1000", "",AppPropType.app_optional),
    SWAP_HTTP_DATA_MAX_COUNT("[DataSwap]单个http请求或响应.最多携带的数据条数", 26, "200", "",AppPropType.app_optional),
    AGENT_CONNECT_TIMEOUT_MILLIS("连接建立超时时长(毫秒)", 35, "10000", "",AppPropType.app_optional),
    AGENT_CONNECTION_IDLE_MAX_MILLIS("连接闲置时间上限(毫秒)", 40, "300000", "", AppPropType.app_optional),


    /**
     * Sort numbers 45 to 140 hold the PRS keys. This switch is prs_base. The gateway and receive
     * ports at 115 to 130 are prs_frontend. The rest are prs_backend.
     */
    INTEGRATE_PRS_ENABLE("是否启用PRS集成模块", 45,"0", "0:不启用,1:启用",AppPropType.prs_base),
    INTEGRATE_PRS_RESOURCE_SYNC_PERIOD_MILLIS("资源配置同步周期(毫秒)", 47,"30000", "", AppPropType.prs_backend),

    // PRS后台应用机
    INTEGRATE_PRS_AUTH_MDP_JDBC_URL("MDP数据库地址", 60, "jdbc:oracle:thin:@host:1521:ora11g", "", AppPropType.prs_backend),
    INTEGRATE_PRS_AUTH_MDP_JDBC_DRIVER("MDP数据库驱动", 65, "oracle.jdbc.driver.OracleDriver", "", AppPropType.prs_backend),
    INTEGRATE_PRS_AUTH_MDP_JDBC_USERNAME("MDP数据库账号", 70, "", "", AppPropType.prs_backend),
    INTEGRATE_PRS_AUTH_MDP_JDBC_PASSWORD("MDP数据库密码", 75, "", "", AppPropType.prs_backend),

    INTEGRATE_PRS_AUTH_PRS_JDBC_URL("PRS数据库地址", 80, "jdbc:oracle:thin:@host:1521:ora11g", "", AppPropType.prs_backend),
    INTEGRATE_PRS_AUTH_PRS_JDBC_DRIVER("PRS数据库驱动", 85, "oracle.jdbc.driver.OracleDriver", "", AppPropType.prs_backend),
    INTEGRATE_PRS_AUTH_PRS_JDBC_USERNAME("PRS数据库账号", 87, "", "", AppPropType.prs_backend),
    INTEGRATE_PRS_AUTH_PRS_JDBC_PASSWORD("PRS数据库密码", 89, "", "", AppPropType.prs_backend),

    INTEGRATE_PRS_AUTH_PAMS_JDBC_URL("PAMS数据库地址", 90, "jdbc:oracle:thin:@host:1521:ora11g", "", AppPropType.prs_backend),
    INTEGRATE_PRS_AUTH_PAMS_JDBC_DRIVER("PAMS数据库驱动", 92, "oracle.jdbc.driver.OracleDriver", "", AppPropType.prs_backend),
    INTEGRATE_PRS_AUTH_PAMS_JDBC_USERNAME("PAMS数据库账号", 93, "", "", AppPropType.prs_backend),
    INTEGRATE_PRS_AUTH_PAMS_JDBC_PASSWORD("PAMS数据库密码", 95, "", "", AppPropType.prs_backend),
	
    /**
     * The default URL keeps a literal {host} token; nothing in this enum replaces it.
     */
    INTEGRATE_PRS_AUTH_SYNC_URL("鉴权数据同步目标URL", 100, "http://{host}:19999/sync/updatePermission", "", AppPropType.prs_backend),
    INTEGRATE_PRS_AUTH_SYNC_PERIOD_MILLIS("鉴权数据同步周期(毫秒)", 102,"60000", "", AppPropType.prs_backend),
    INTEGRATE_PRS_AUTH_HTTP_PROXY_HOST("鉴权数据同步HttpProxy地址", 105, "127.0.0.1", "", AppPropType.prs_backend),
    /**
     * Default 11008 equals the default of INTEGRATE_PRS_SELF_HTTP_PROXY_PORT at sort number 135.
     */
    INTEGRATE_PRS_AUTH_HTTP_PROXY_PORT("鉴权数据同步HttpProxy端口", 110, "11008", "", AppPropType.prs_backend),
	    
    INTEGRATE_PRS_AUTH_GATEWAY_IP_LIST("网关地址列表(逗号分隔)", 115, "", "", AppPropType.prs_frontend),
    INTEGRATE_PRS_AUTH_GATEWAY_PORT_LIST("网关在线情况查询端口列表(逗号分割)", 120, "", "", AppPropType.prs_frontend),
    INTEGRATE_PRS_AUTH_RECEIVE_GATEWAY_PORT("网关上下线信息接收端口", 125, "9988", "网关需配置过滤服务器", AppPropType.prs_frontend),
	INTEGRATE_PRS_AUTH_RECEIVE_HTTP_DATA_PORT("鉴权信息接收端口", 130, "19999", "", AppPropType.prs_frontend),

    INTEGRATE_PRS_SELF_HTTP_PROXY_PORT("开放平台内部HttpProxy端口", 135, "11008", "小于0则关闭", AppPropType.prs_backend),
    INTEGRATE_PRS_SELF_SOCKS_PROXY_PORT("开放平台内部SocksProxy端口", 140, "11010", "小于0则关闭,资源发布网络连接测试会用到", AppPropType.prs_backend),


    /**
     * The last two constants go back to app_optional; the flag default "1" is a string like every
     * other default.
     */
    AGENT_HTTP_HEADER_REPLACE_ENABLE("HTTP协议代理替换Header信息", 160, "1", "",AppPropType.app_optional),
    AGENT_HTTP_HEADER_USER_AGENT("HTTP协议代理使用的User-Agent", 170,
                            "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.93 Safari/537.36", 
                            "",AppPropType.app_optional);

    /**
     * All five fields are final and set once in the constructor. desc holds the Chinese display
     * label, and note holds a hint such as the allowed codes.
     */
    private final String desc;
    private final String note;
    private final String defVal;
    private final int sortNumber;
    private final AppPropType type;

    AppPropConst(String desc, int sortNumber, String defVal, String note,AppPropType type) {
        this.desc = desc;
        this.sortNumber = sortNumber;
        this.defVal = defVal;
        this.note = note;
        this.type = type;
    }

   
    public AppPropType getType() {
		return type;
	}

	public String getNote() {
        return note;
    }

    public String getDefVal() {
        return defVal;
    }

    public String getDesc() {
        return desc;
    }

	/**
	 * Ordering by this number lists the keys in declaration order, because the values ascend along
	 * the constants.
	 */
	public int getSortNumber() {
		return sortNumber;
	}

}
