package com.ralvalor.csagent.dataswap.core.communication.netty.codec;

import com.ralvalor.csagent.dataswap.comm.TransferUtils;
import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.util.List;

/**
 * Http服务端编解码器, 与 TransferBeanClientCodec 对应; 响应后连接保持打开
 */
public class TransferBeanServerCodec extends MessageToMessageCodec<FullHttpRequest, TransferBean> {

    private final boolean keepAlive;

    public TransferBeanServerCodec(boolean keepAlive) {
        super();
        this.keepAlive = keepAlive;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, TransferBean msg, List<Object> out) throws Exception {
        byte[] content = TransferUtils.serialize(msg);
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                Unpooled.wrappedBuffer(content));
        response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, response.content().readableBytes());
        if (keepAlive) {
            response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
        }

        out.add(response);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, FullHttpRequest msg, List<Object> out) throws Exception {
        int length = msg.content().readableBytes();
        byte[] array = new byte[length];
        msg.content().readBytes(array);

        TransferBean transferBean = TransferUtils.deserialize(array, TransferBean.class);
        out.add(transferBean);
    }
}
