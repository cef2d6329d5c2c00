/*
 * Authenticates forwarded connections for the PRS group and tallies the outcome. Both intercept
 * hooks skip metas of another group, then, for the matching forward type, pass the peer's IP and
 * port with the agent id to the authenticator built in the constructor; a rejection closes the
 * connection. Each checked call then bumps a shared success or failure counter in PrsModuleStatus.
 * The returned flag is inverted: true means the connection was refused.
 */
package com.ralvalor.csagent.webui.functions.prs.plugins;

import com.ralvalor.csagent.engine.Agent;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.engine.plugins.IConnectionPlugin;
import com.ralvalor.csagent.webui.base.bean.DefaultAgentMeta;
import com.ralvalor.csagent.webui.base.utils.AgentGroup;
import com.ralvalor.csagent.webui.functions.prs.PrsModuleStatus;
import com.ralvalor.prs.authentication.Configs;
import com.ralvalor.prs.authentication.IAuthenticate;
import com.ralvalor.prs.authentication.PrsAuthentication;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 描述：PRS认证插件
 * </pre>
 */
public class PrsAuthenticationPlugin implements IConnectionPlugin {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private IAuthenticate authenticate;
    private PrsAuthentication prsAuthentication;

    /**
     * Builds the PRS authentication from configs and keeps its authenticator for the intercept
     * hooks; any construction failure propagates and the plugin is not created.
     */
    public PrsAuthenticationPlugin( Configs configs) throws Exception {
        logger.info("initialize PrsAuthenticationPlugin");
        prsAuthentication = new PrsAuthentication(configs);
        authenticate = prsAuthentication.getAuthenticate();
    }


    /**
     * 主动协议，成功返回false,失败返回true
     */
    @Override
    public boolean activeIntercept(AgentConnection connection,
                                   AgentMeta config,
                                   Map<String, Object> context) {

        // Only a DefaultAgentMeta belonging to another group is skipped here, with no counter
        // updated; other meta classes and null continue.
        if(config != null && config instanceof DefaultAgentMeta){
            if(((DefaultAgentMeta)config).getBelongGroup() != AgentGroup.PRS){
                return false;
            }
        }

        boolean rst = false;


        // Null config or a non-TcpForward type leaves rst false, so the call is still counted as a
        // success.
        if (config != null && config.getAgentType() == AgentType.TcpForward) {
            String address = connection.remoteAddress().getAddress().getHostAddress();
            Integer port = connection.remoteAddress().getPort();

            boolean pass =  authenticate.authenticate(context, address, port, config.getId(), context);
            rst =  loggerAndReturn(connection, pass);
        }

        recordStatus(rst);
        return rst;
    }


    @Override
    public void applyNewConfig(AgentConnection connection, AgentMeta portConfig) {

    }

    /**
     * http协议，成功返回false,失败返回true
     */
    @Override
    public boolean httpRequestIntercept(AgentConnection connection, AgentMeta config,
                                        Map<String, Object> context, String destHost,
                                        int destPort, String destPath) {

        if(config != null && config instanceof DefaultAgentMeta
                ){
            if(((DefaultAgentMeta)config).getBelongGroup() != AgentGroup.PRS){
                return false;
            }
        }

        boolean rst = false;



        // Only URLForward metas are authenticated here; the destination host, port and path are
        // not used in the check.
        if (config != null && config.getAgentType() == AgentType.URLForward) {
            String address = connection.remoteAddress().getAddress().getHostAddress();
            Integer port = connection.remoteAddress().getPort();

            boolean pass = authenticate.authenticate(context, address, port, config.getId());
            rst =  loggerAndReturn(connection, pass);
        }


        recordStatus(rst);
        return rst;
    }


    /**
     * Writes to static counters shared by all plugin instances; true, meaning refused, counts a
     * failure.
     */
    private void recordStatus(boolean rst) {

        if(rst){
            PrsModuleStatus.Auth_AuthenticateFailureCount.increment();

        }else{
            PrsModuleStatus.Auth_AuthenticateSuccessCount.increment();
        }


    }

    /**
     * Maps the authenticator result to the intercept flag: a pass gives false, while a failure
     * calls closeSync on the connection before returning true, so the caller sees the refusal only
     * after the close was requested.
     */
    private boolean loggerAndReturn(AgentConnection connection, boolean pass) {
        if(pass){
            logger.debug("prs authenticate pass !");
            return false;
        }else{

            logger.debug("prs authenticate failure !");
            connection.closeSync();
            return true;
        }
    }

    @Override
    public void onConnectOver(Agent agent,
                              Map<String, Object> connectionContext,
                              String destAddress,
                              boolean success,
                              long connectStartTimestamp,
                              long connectEndTimestamp,
                              int transportFlow) {




    }



    @Override
    public void onPluginDestroy() {
        // Stop failures are logged rather than thrown, and the field is nulled so a second destroy
        // call does nothing.
        if(prsAuthentication != null){

            try {
                prsAuthentication.stop();
            } catch (Exception e) {
                logger.error("PrsAuthentication stop error!",e);
            }
            prsAuthentication = null;
        }


    }
}
