/*
 * Netty codec for the client side of an HTTP transfer. Each outgoing TransferBean is serialized
 * into the body of an HTTP/1.1 POST to urlPath with the configured Host header. Each incoming full
 * HTTP response has its whole body deserialized back into a TransferBean. Inbound full messages
 * that are not responses produce no output. The codec expects whole messages, so chunked bodies
 * must be aggregated before it.
 */
package com.ralvalor.csagent.dataswap.core.communication.netty.codec;

import com.ralvalor.csagent.dataswap.comm.TransferUtils;
import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpMessage;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.util.List;

/**
 * Http客户端请求编解码器
 */
public class TransferBeanClientCodec extends MessageToMessageCodec<FullHttpMessage, TransferBean> {

    private final String urlPath;
    private final String host;

    public TransferBeanClientCodec(String host, String urlPath) {
        super();
        this.urlPath = urlPath;
        this.host = host;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, TransferBean msg, List<Object> out) throws Exception {
        byte[] content = TransferUtils.serialize(msg);
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST,
                urlPath, Unpooled.wrappedBuffer(content));
        request.headers().set("Host", host);
        // Set from the wrapped buffer's readable bytes, so the length always matches the
        // serialized body.
        request.headers().set("Content-Length", request.content()
                .readableBytes());

        out.add(request);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, FullHttpMessage msg, List<Object> out) throws Exception {
        // Any other FullHttpMessage, such as a request, is dropped; the base codec still releases
        // it after decode.
        if (msg instanceof FullHttpResponse) {
            int length = msg.content().readableBytes();
            byte[] array = new byte[length];
            // Copies the full body and advances the reader index to its end.
            msg.content().readBytes(array);

            TransferBean transferBean = TransferUtils.deserialize(array, TransferBean.class);
            out.add(transferBean);
        }
    }
}
