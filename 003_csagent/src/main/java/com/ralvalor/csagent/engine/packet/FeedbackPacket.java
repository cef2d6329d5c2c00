package com.ralvalor.csagent.engine.packet;

/**
 * 通道反馈指令数据包
 *
 */
public class FeedbackPacket extends ChannelPacket {

    /**
     * 内网回话异常透传
     */
    public static final byte CONNECT_CLOSE = 1;

    /**
     * 外网回话异常透传，连接目标IP失败
     */
    public static final byte CONNECT_FAILURE = 2;

    /**
     * （外网回话）通道就绪反馈给内网客户端
     */
    public static final byte CONNECT_SUCCESS = 3;

    /**
     * 请求发送数据失败（异常）
     */
    public static final byte WRITE_FAILURE = 4;

    /**
     * 请求发送数据成功
     */
    public static final byte WRITE_SUCCESS = 5;

    /**
     * BIND绑定端口失败，内网需要进行透传
     */
    public static final byte BIND_FAILURE = 6;

    /**
     * 将类型（byte）解析为描述（string ）
     *
     * @param type 类型
     * @return 类型描述
     */
    public static String typeToDesc(byte type) {
        switch (type) {
            case CONNECT_CLOSE :
                return "CONNECT_CLOSE";
            case CONNECT_FAILURE :
                return "CONNECT_FAILURE";
            case CONNECT_SUCCESS :
                return "CONNECT_SUCCESS";
            case WRITE_FAILURE :
                return "WRITE_FAILURE";
            case WRITE_SUCCESS :
                return "WRITE_SUCCESS";
            case BIND_FAILURE :
                return "BIND_FAILURE";
            default :
                // Any byte outside 1 to 6, including 0, throws instead of getting a fallback name,
                // so describing an unchecked type from the wire can raise an exception.
                throw new IllegalArgumentException("type : " + type);
        }
    }

    private final byte type;

    /**
     * The type is stored without checking it against the constants, so getType may return a value
     * typeToDesc rejects.
     */
    public FeedbackPacket(String channelId, byte type) {
        super(channelId);
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
