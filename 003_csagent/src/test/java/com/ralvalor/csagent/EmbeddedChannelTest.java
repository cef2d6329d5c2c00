/*
 * Writes a ByteBuf into Netty's in-memory EmbeddedChannel pipeline and checks what, if anything,
 * comes out of its inbound queue. A separate method prints a concurrent map before and after
 * removing its entries while iterating over it.
 */
package com.ralvalor.csagent;

import com.google.common.collect.Maps;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.ConcurrentMap;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class EmbeddedChannelTest
{
    @Test
    public void test2() throws Exception
    {
        EmbeddedChannel channel = new EmbeddedChannel(new StringDecoder());
        String s = "hello world";
        ByteBuf byteBuf = Unpooled.wrappedBuffer(s.getBytes());
        channel.writeInbound(byteBuf);

        // StringDecoder has turned the ByteBuf into a String, which is queued for readInbound.
        String text = (String) channel.readInbound();
        MatcherAssert.assertThat(text, Matchers.is(s));

        // finish returns false because the only inbound message was already read and nothing was
        // written outbound.
        MatcherAssert.assertThat(channel.finish(), Matchers.is(false));
    }

    @Test
    public void test7() throws Exception
    {
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter()
        {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
            {
                // Releasing the message without passing it on with fireChannelRead consumes it, so
                // nothing reaches the inbound queue and readInbound returns null.
                ReferenceCountUtil.release(msg);
            }
        });
        String s = "hello world";
        ByteBuf byteBuf = Unpooled.wrappedBuffer(s.getBytes());
        channel.writeInbound(byteBuf);

        MatcherAssert.assertThat(channel.readInbound(), Matchers.nullValue());

        MatcherAssert.assertThat(channel.finish(), Matchers.is(false));
    }

    public void test3() throws Exception
    {
        ConcurrentMap<String,String> map = Maps.newConcurrentMap();
        map.put("a", "a");
        map.put("b", "b");
        map.put("c", "c");

        System.out.println(map.toString());

        for ( String one : map.values() )
        {
            // Each key equals its value, so removing by the visited value removes that same entry.
            map.remove(one);
        }

        System.out.println(map.toString());
    }
}
