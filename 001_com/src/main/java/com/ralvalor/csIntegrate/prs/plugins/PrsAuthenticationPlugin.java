package com.ralvalor.csIntegrate.prs.plugins;

import com.ralvalor.csagent.agentCore.AgentService;
import com.ralvalor.csagent.agentCore.AgentServiceConfig;
import com.ralvalor.csagent.agentCore.IWidget;
import com.ralvalor.csagent.agentCore.consts.AgentType;
import com.ralvalor.csagent.agentCore.plugins.IConnectionPlugin;
import com.ralvalor.prs.authentication.Configs;
import com.ralvalor.prs.authentication.IAuthenticate;
import com.ralvalor.prs.authentication.PrsAuthentication;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.Assert;

/**
 * Authenticates connections: type 1 services when the channel becomes active, type 2 services on
 * each HTTP request. Returning true means the connection was rejected and its channel closed;
 * false lets it proceed.
 */
public class PrsAuthenticationPlugin implements IWidget, IConnectionPlugin {
    public static final String AUTHENTICATION_PROPERTIES = "/prs/auth/authentication.properties";
    public static final String AUTHENTICATION_DB_PROPERTIES = "/prs/auth/authentication-db.properties";
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private IAuthenticate authenticate;
    private PrsAuthentication prsAuthentication;

    @Override
    public boolean activeIntercept(final Channel channel, final AgentServiceConfig config, final Map<String, Object> context) {
        if (config == null) {
            return false;
        }
        // 仅处理类型为 1 的代理服务
        if (config.getAgentType() != AgentType.PortForward) {
            return false;
        }

        // Assumes the remote address is an InetSocketAddress; any other type makes the cast throw.
        final String address = ((InetSocketAddress) channel.remoteAddress()).getAddress()
                .getHostAddress();
        final Integer port = ((InetSocketAddress) channel.remoteAddress()).getPort();
        // authenticate is only set in startup, so a call before startup throws
        // NullPointerException.
        boolean pass = authenticate.authenticate(context, address, port, config.getId(), context);
        if(pass) {
            logger.debug("prs authenticate pass !");
            return false;
        }

        logger.debug("prs authenticate failure !");
        // The channel is closed on failure, and true is returned so the caller treats the event as
        // intercepted.
        channel.close();
        return true;
    }

    @Override
    public void applyNewConfig(Channel channel, AgentServiceConfig portConfig) {

    }

    @Override
    public boolean httpRequestIntercept(final Channel channel, final AgentServiceConfig config, final Map<String, Object> context, final String destHost, final int destPort, final String destPath) {

        if (config == null) {
            return false;
        }
        // 仅处理类型为 2 的代理服务
        if (config.getAgentType() != AgentType.URLForward) {
            return false;
        }

        final String address = ((InetSocketAddress) channel.remoteAddress()).getAddress()
                .getHostAddress();
        final Integer port = ((InetSocketAddress) channel.remoteAddress()).getPort();
        boolean pass = authenticate.authenticate(context, address, port, config.getId());
        if(pass) {
            logger.debug("prs authenticate pass !");
            return false;
        }

        logger.debug("prs authenticate failure !");
        channel.close();
        return true;
    }

    @Override
    public void onConnectOver(AgentService agentService, Map<String, Object> context, String destAddress, boolean success, long startTime, long endTime, int networkFlow) {

    }

    @Override
    public void shutdown() throws Exception {
        // prsAuthentication is null until startup has run.
        prsAuthentication.stop();
    }

    @Override
    public void startup() throws Exception {
        // Both property files must be on the classpath, or Assert throws IllegalArgumentException
        // naming the missing file. The DB file is loaded into the same Properties, so its keys
        // override equal keys from the first file.
        ClassPathResource resource = new ClassPathResource(AUTHENTICATION_PROPERTIES);
        Assert.isTrue(resource.exists(), AUTHENTICATION_PROPERTIES);
        Properties props = PropertiesLoaderUtils.loadProperties(resource);
        ClassPathResource dbResource = new ClassPathResource(AUTHENTICATION_DB_PROPERTIES);
        Assert.isTrue(dbResource.exists(), AUTHENTICATION_DB_PROPERTIES);
        PropertiesLoaderUtils.fillProperties(props,dbResource);

        Configs cfgs = new Configs(props);
        prsAuthentication = new PrsAuthentication(cfgs);
        authenticate = prsAuthentication.getAuthenticate();
    }

}
