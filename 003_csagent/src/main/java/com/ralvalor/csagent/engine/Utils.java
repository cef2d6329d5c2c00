package com.ralvalor.csagent.engine;

import com.ralvalor.csagent.engine.packet.ChannelPacket;
import com.ralvalor.csagent.engine.packet.FeedbackPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * 引擎公用工具
 */
public class Utils {

    private static final AttributeKey<String> CHANNEL_ID = AttributeKey.valueOf("csagent.channelId");

    /**
     * 连接Id，作为两端引擎中连接的key，需全局唯一；同一channel总是得到同一个Id
     */
    public static String channelId(Channel channel) {
        Attribute<String> attr = channel.attr(CHANNEL_ID);
        String id = attr.setIfAbsent(uuid());
        return id != null ? id : attr.get();
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * 写完缓冲区中的数据后关闭
     */
    public static void closeOnFlush(Channel channel) {
        if (channel.isActive()) {
            channel.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * 规范上下文路径：补齐开头的"/"，去掉结尾的"/"；null、空或"/"(根)为""，拼接其后的路径时恰好隔一个"/"。
     * 例如 "hehe" -> "/hehe"，"/hrsystem/" -> "/hrsystem"
     */
    public static String fixContextPath(String contextPath) {
        String path = contextPath == null ? "" : contextPath.trim();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.isEmpty() || path.startsWith("/") ? path : "/" + path;
    }

    /**
     * 提取主机名，去掉协议头、端口与路径。例如 "http://127.0.0.1:8080/a" -> "127.0.0.1"
     */
    public static String extractHost(String host) {
        String rst = host.trim();
        int index = rst.indexOf("://");
        if (index > -1) {
            rst = rst.substring(index + 3);
        }
        index = rst.indexOf('/');
        if (index > -1) {
            rst = rst.substring(0, index);
        }
        index = rst.indexOf(':');
        if (index > -1) {
            rst = rst.substring(0, index);
        }
        return rst;
    }

    /**
     * 请求地址转为URL，缺少协议头时补"http://"。未写端口时URL.getPort()为-1
     */
    public static URL fixUrl(String uri) throws MalformedURLException {
        if (uri.contains("://")) {
            return new URL(uri);
        }
        return new URL("http://" + uri);
    }

    /**
     * 取出EmbeddedChannel已编码的全部出站数据并释放，没有数据时返回空数组
     */
    public static byte[] getOutboundBytes(EmbeddedChannel channel) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Object msg;
        while ((msg = channel.readOutbound()) != null) {
            try {
                if (msg instanceof ByteBuf) {
                    ByteBuf buf = (ByteBuf) msg;
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.readBytes(bytes);
                    out.write(bytes, 0, bytes.length);
                }
            } finally {
                ReferenceCountUtil.release(msg);
            }
        }
        return out.toByteArray();
    }

    /**
     * 关闭EmbeddedChannel并释放残留消息
     */
    public static void embeddedChannelCleanup(EmbeddedChannel channel) {
        channel.finish();
        Object msg;
        while ((msg = channel.readOutbound()) != null) {
            ReferenceCountUtil.release(msg);
        }
        while ((msg = channel.readInbound()) != null) {
            ReferenceCountUtil.release(msg);
        }
    }

    /**
     * 记录找不到连接而被丢弃的数据包
     */
    public static void loggingIgnorePacket(ChannelPacket packet, Logger logger) {
        if (packet instanceof FeedbackPacket) {
            logger.debug("ignore feedback type {} , channel {}", ((FeedbackPacket) packet).getType(), packet.getChannelId());
        } else {
            logger.debug("ignore packet {} , channel {}", packet.getClass().getSimpleName(), packet.getChannelId());
        }
    }
}
