package com.ralvalor.csagent.agentCore.consts;

/**
 * Type codes shared across agents; toDesc maps each back to its name.
 */
public final class AgentType{

    public static final int PortForward	=   1;
    public static final int URLForward	=   2;
    public static final int HttpProxy   =   3;
    public static final int Socks       =   4;

    /**
     * Any code outside 1 to 4 falls through the switch to the fallback text.
     */
    public static String toDesc(int agentType){
        switch (agentType){
            case PortForward:{
                return "PortForward";
            }
            case URLForward:{
                return "URLForward";
            }
            case HttpProxy:{
                return "HttpProxy";
            }
            case Socks:{
                return "Socks";
            }
        }

        return "未知";
    }
}
