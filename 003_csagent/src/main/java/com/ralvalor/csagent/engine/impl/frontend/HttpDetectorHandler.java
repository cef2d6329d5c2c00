package com.ralvalor.csagent.engine.impl.frontend;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 禁用HTTP协议：检查连接的首个数据块，是HTTP请求行则关闭连接，否则放行并移除自身。
 * 需放在ByteArrayDecoder之后。
 */
public class HttpDetectorHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpDetectorHandler.class);

    private static final String[] METHODS = {"GET ", "POST ", "HEAD ", "PUT ", "DELETE ", "OPTIONS ", "TRACE ",
            "CONNECT ", "PATCH "};

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof byte[] && isHttpRequest((byte[]) msg)) {
            LOGGER.warn("http protocol is disabled , close {}", ctx.channel().remoteAddress());
            ctx.close();
            return;
        }
        ctx.pipeline().remove(this);
        ctx.fireChannelRead(msg);
    }

    private static boolean isHttpRequest(byte[] bytes) {
        String head = new String(bytes, 0, Math.min(bytes.length, 8), StandardCharsets.US_ASCII);
        for (String method : METHODS) {
            if (head.startsWith(method)) {
                return true;
            }
        }
        return false;
    }
}
