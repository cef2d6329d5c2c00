/*
 * Refuses connections by peer IP address under the port's filter strategy, and closes the channel
 * when one is refused. Both activeIntercept and applyNewConfig run doIntercept, so a changed
 * config can also drop a connection that is already open.
 */
package com.ralvalor.csagent.webui.functions.port.plugins;

import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.plugins.impl.ConnectionPluginAdapter;
import com.ralvalor.csagent.webui.base.bean.DefaultAgentMeta;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpIntercepterPlugin extends ConnectionPluginAdapter {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    @Override
    public boolean activeIntercept(Channel channel, AgentMeta config, Map<String, Object> context){
        return doIntercept(channel,(DefaultAgentMeta)config);
    }

    private boolean doIntercept(Channel channel, DefaultAgentMeta config) {
        boolean result = false;
        InetSocketAddress address = (InetSocketAddress)channel.remoteAddress();
        // Matching is an exact string comparison on this textual address.
        String ip = address.getAddress().getHostAddress();

        Integer strategy = config.getIpFilterStrategy();
        if (strategy == 0) {
            // 不过滤
            result = false;
        } else if (strategy == 1) {
            // 黑名单：命中则拦截
            result = config.getIpBlackList().contains(ip);
        } else if (strategy == 2) {
            // 白名单：未命中则拦截
            result = !config.getIpWhiteList().contains(ip);
        }
        if (result) {
            logger.debug("IP Intercepter : true !");
            channel.close();
        } else {
            logger.debug("IP Intercepter : false !");
        }
        return result;
    }

    public void applyNewConfig(Channel channel,AgentMeta portConfig){
        doIntercept(channel,(DefaultAgentMeta) portConfig);
    }
}
