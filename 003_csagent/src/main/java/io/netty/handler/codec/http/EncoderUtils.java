package io.netty.handler.codec.http;

import io.netty.channel.embedded.EmbeddedChannel;

import com.ralvalor.csagent.engine.Utils;

/**
 * HTTP消息编码为字节
 */
public class EncoderUtils {

    /**
     * 编码状态行与头部；FullHttpResponse连同内容一起编码。编码后消息被释放（引用计数减一）
     */
    public static byte[] encodehttpResponse(HttpResponse response) {
        EmbeddedChannel channel = new EmbeddedChannel(new HttpResponseEncoder());
        channel.writeOutbound(response);
        byte[] bytes = Utils.getOutboundBytes(channel);
        Utils.embeddedChannelCleanup(channel);
        return bytes;
    }
}
