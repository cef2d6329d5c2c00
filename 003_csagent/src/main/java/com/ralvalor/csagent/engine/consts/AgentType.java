package com.ralvalor.csagent.engine.consts;

public final class AgentType {
    public static final int TcpForward = 1;
    public static final int URLForward = 2;
    public static final int HttpProxy = 3;
    public static final int Socks = 4;
    public static final int UdpForward = 5;

    /**
     * Socks maps to "SocksProxy", not "Socks"; any code outside 1..5 gives "未知".
     */
    public static String toDesc(final int type) {
        switch (type) {
            case TcpForward:
                return "TcpForward";
            case URLForward:
                return "URLForward";
            case HttpProxy:
                return "HttpProxy";
            case Socks:
                return "SocksProxy";
            case UdpForward:
                return "UdpForward";
        }

        return "未知";
    }
}
