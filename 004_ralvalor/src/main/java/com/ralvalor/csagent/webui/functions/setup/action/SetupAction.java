/*
 * Runs a step-by-step setup wizard over HTTP. GET requests pick the page to show for a step. POST
 * requests check one step's form, can test network or database reachability, and copy accepted
 * values into one cached SetupBean. That bean is loaded once from stored application properties by
 * whichever handler runs first, and every later step reads and edits that same in-memory copy.
 * Nothing is persisted until the "over" step, which saves the bean, starts the agent server, marks
 * setup as finished and removes the needSetup servlet-context attribute.
 */
package com.ralvalor.csagent.webui.functions.setup.action;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.ralvalor.common.util.JsonResult;
import com.ralvalor.common.util.NetworkTester;
import com.ralvalor.common.util.Tuple;
import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.webui.base.bean.AppPropBean;
import com.ralvalor.csagent.webui.base.listener.CSAgentServer;
import com.ralvalor.csagent.webui.base.manager.AppPropManager;
import com.ralvalor.csagent.webui.functions.setup.bean.SetupBean;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.cglib.beans.BeanMap;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 初始化相关处理
 */
@Controller
public class SetupAction {

    /* services */
    @Resource
    private AppPropManager appPropManager;
    /**
     * Started only by the final "over" step, after the collected configuration has been saved.
     */
    @Resource
    private CSAgentServer csAgentServer;

    /* fields */
    private SetupBean setupBean;

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 初始化配置
     * 将数据库中的配置内容加载到bean
     */
    public void initSetupBean() {
        // The bean is loaded at most once per controller instance. Later changes to the stored
        // properties are not re-read, and edits made by earlier wizard steps are kept across
        // requests.
        if (this.setupBean == null) {
            SetupBean setupBean = new SetupBean();
            // Every stored property is read, but only entries with non-blank values are copied, so
            // blank ones leave the SetupBean's own defaults in place.
            List<AppPropBean> all = appPropManager.findAll();
            Map<String, String> values = Maps.newHashMap();
            for (AppPropBean it : all) {
                // Codes are lower-cased so they match the bean's snake_case property names; for
                // example, a code stored as NETWORK_DEST_HOST fills network_dest_host.
                if (StringUtils.hasText(it.getValue())) //仅加载有数据的部分
                    values.put(it.getCode().toLowerCase(), it.getValue());
            }
            // BeanWrapperImpl converts each string to its property's type. Unknown properties are
            // not ignored here, so a stored code with no matching property, or a value that cannot
            // be converted, makes this call throw.
            new BeanWrapperImpl(setupBean).setPropertyValues(values);

            // The field is assigned only after population succeeds, so if loading throws, the
            // field stays null and the next request tries again.
            this.setupBean = setupBean;
        }
    }

    /**
     * Renders the wizard page for the requested step and defaults to the first step, "type".
     */
    @RequestMapping(value = "setup", method = RequestMethod.GET)
    public String setup(@RequestParam(value = "step", required = false, defaultValue = "type") String step, Model model) {
        initSetupBean();
        // BeanMap exposes each bean property as a model attribute, so every page can pre-fill its
        // inputs from the values gathered so far.
        model.addAllAttributes(BeanMap.create(setupBean)); //所有内容写入页面model

        // "base" is a virtual step resolved from the chosen communication type. If the type
        // matches neither constant, step stays "base" and the whitelist below sends the user back
        // to "type".
        if (step.equals("base")) {
            if (SwapConfig.COMMUNICATION_TYPE_FTP_SIMPLEX == setupBean.getCommunication_type())
                step = "ftpSimplex";
            else if(SwapConfig.COMMUNICATION_TYPE_HTTP_DUPLEX == setupBean.getCommunication_type())
                step = "httpDuplex";
        }
        // 只认向导自己的步骤，其余回到第一步
        if (!Arrays.asList("type", "ftpSimplex", "httpDuplex", "prs", "over").contains(step))
            step = "type";

        // The step name becomes the view path; for example, step=prs renders "/setup/prs".
        return "/setup/" + step;
    }

    /**
     * Handles one wizard step's form. With check=true the input is only validated and tested; with
     * check=false (the default) validated values are copied into the cached bean.
     */
    @RequestMapping(value = "setup", method = RequestMethod.POST)
    @ResponseBody
    public JsonResult setup(String step, @RequestParam(required = false, defaultValue = "false") boolean check,
                            SetupBean setup, HttpServletRequest request) {
        // Ensures the shared bean exists even when a POST arrives before any GET.
        initSetupBean();

        try {
            if ("type".equals(step)) {
                // The step accepts only the values 0 and 1; anything else raises
                // IllegalArgumentException with the field label as its message.
                Assert.isTrue(Arrays.asList(0, 1).contains(setup.getCommunication_type()), "通信链路类型");
                setupBean.setCommunication_type(setup.getCommunication_type()); //注意写入内存后在[/step/over]步骤完成时写入数据库

                // 进入[/step/base]之前分流
                return JsonResult.success(true);
            } else if ("ftpSimplex".equals(step)) {
                return processSetupFtpSimplex(check, setup);

            } else if ("httpDuplex".equals(step)) {
                return processSetupHttpDuplex(check, setup);

            } else if ("prs".equals(step)) {
                return processSetupPrs(check, setup);

            } else if ("over".equals(step)) {
                return processSetupOver(request);

            }

        } catch (IllegalArgumentException e) {
            // Spring's Assert throws IllegalArgumentException whose message is the field label, so
            // the reply reads, for example, "网络位置 -> 格式错误,请检查后重新输入!".
            return JsonResult.failure(e.getMessage() + " -> 格式错误,请检查后重新输入!");
        } catch (Exception e) {
            // Connectivity and database test failures throw RuntimeException with their own
            // message, which is returned as is. The same path handles exceptions rethrown by the
            // "over" step.
            return JsonResult.failure(e.getMessage());
        }

        // Reached when step is null or is not one of the five names handled above.
        return JsonResult.failure("unknown");
    }

    /**
     * The order matters: the configuration is saved before the server starts, and setup is marked
     * over only after startup returns. If startup throws, the saved configuration stays but the
     * needSetup attribute is not removed.
     */
    private JsonResult processSetupOver(HttpServletRequest request) throws Exception {
        try {
            appPropManager.updateSystemConfig(setupBean);
            csAgentServer.startup();
            appPropManager.markSetupOver();

            // remove the needSetup flag.
            request.getSession().getServletContext().removeAttribute("needSetup");

            // Only reached when saving, startup and marking all succeed.
            return JsonResult.success(true);
        } catch (Exception e) {
            // The error is logged here and rethrown so the caller's generic handler turns it into
            // a failure reply carrying the exception message.
            logger.error("startup CSAgentServer error", e);
            throw e;
        }
    }

    /**
     * Which fields are required depends on network_location held in the cached bean, set by an
     * earlier ftpSimplex or httpDuplex step, not on the submitted form. Location 1 needs proxy,
     * database and sync settings; location 2 needs gateway settings; any other location skips
     * these field checks.
     */
    private JsonResult processSetupPrs(boolean check, SetupBean setup) {
        if (Arrays.asList(0, 1).contains(setup.getIntegrate_prs_enable())) {
            if (1 == setupBean.getNetwork_location()) {
                if (setup.getIntegrate_prs_enable() == 1) {
                    Assert.isTrue(setup.getIntegrate_prs_resource_sync_period_millis() > 0, "资源配置同步周期");
                    Assert.isTrue(setup.getIntegrate_prs_self_http_proxy_port() > 0, "内部HttpProxy端口");
                    Assert.isTrue(setup.getIntegrate_prs_self_socks_proxy_port() > 0, "内部SocksProxy端口");
                    //MDP
                    Assert.hasText(setup.getIntegrate_prs_auth_mdp_jdbc_url(), "MDP数据库地址");
                    Assert.hasText(setup.getIntegrate_prs_auth_mdp_jdbc_driver(), "MDP数据库驱动");
                    Assert.hasText(setup.getIntegrate_prs_auth_mdp_jdbc_username(), "MDP数据库账号");
                    Assert.hasText(setup.getIntegrate_prs_auth_mdp_jdbc_password(), "MDP数据库密码");
                    // Each database is tested right after its own fields are validated. The first
                    // unreachable one stops the step, and later groups are not checked.
                    if (check) {
                        Tuple<Boolean, String> mdpAvailable = NetworkTester.isOracleJdbcAvailable(setup.getIntegrate_prs_auth_mdp_jdbc_url(), setup.getIntegrate_prs_auth_mdp_jdbc_driver(), setup.getIntegrate_prs_auth_mdp_jdbc_username(), setup.getIntegrate_prs_auth_mdp_jdbc_password());
                        // The tuple's first element is the success flag; the second is appended to
                        // the error message as detail.
                        if (!mdpAvailable.getA()) throw new RuntimeException("MDP数据库配置不可用:" + mdpAvailable.getB());
                    }
                    //PRS
                    Assert.hasText(setup.getIntegrate_prs_auth_prs_jdbc_url(), "PRS数据库地址");
                    Assert.hasText(setup.getIntegrate_prs_auth_prs_jdbc_driver(), "PRS数据库驱动");
                    Assert.hasText(setup.getIntegrate_prs_auth_prs_jdbc_username(), "PRS数据库账号");
                    Assert.hasText(setup.getIntegrate_prs_auth_prs_jdbc_password(), "PRS数据库密码");
                    if (check) {
                        Tuple<Boolean, String> prsAvailable = NetworkTester.isOracleJdbcAvailable(setup.getIntegrate_prs_auth_prs_jdbc_url(), setup.getIntegrate_prs_auth_prs_jdbc_driver(), setup.getIntegrate_prs_auth_prs_jdbc_username(), setup.getIntegrate_prs_auth_prs_jdbc_password());
                        if (!prsAvailable.getA()) throw new RuntimeException("PRS数据库配置不可用:" + prsAvailable.getB());
                    }
                    //PAMS
                    Assert.hasText(setup.getIntegrate_prs_auth_pams_jdbc_url(), "PAMS数据库地址");
                    Assert.hasText(setup.getIntegrate_prs_auth_pams_jdbc_driver(), "PAMS数据库驱动");
                    Assert.hasText(setup.getIntegrate_prs_auth_pams_jdbc_username(), "PAMS数据库账号");
                    Assert.hasText(setup.getIntegrate_prs_auth_pams_jdbc_password(), "PAMS数据库密码");
                    if (check) {
                        Tuple<Boolean, String> pamsAvailable = NetworkTester.isOracleJdbcAvailable(setup.getIntegrate_prs_auth_pams_jdbc_url(), setup.getIntegrate_prs_auth_pams_jdbc_driver(), setup.getIntegrate_prs_auth_pams_jdbc_username(), setup.getIntegrate_prs_auth_pams_jdbc_password());
                        if (!pamsAvailable.getA()) throw new RuntimeException("PAMS数据库配置不可用:" + pamsAvailable.getB());
                    }
                    //鉴权 Sync
                    Assert.hasText(setup.getIntegrate_prs_auth_sync_url(), "鉴权数据同步目标URL");
                    Assert.isTrue(setup.getIntegrate_prs_auth_sync_period_millis() > 0, "鉴权数据同步周期");
                    Assert.hasText(setup.getIntegrate_prs_auth_http_proxy_host(), "鉴权数据同步HttpProxy地址");
                    Assert.isTrue(setup.getIntegrate_prs_auth_http_proxy_port() > 0, "鉴权数据同步HttpProxy端口");
                }
            } else if (2 == setupBean.getNetwork_location()) {
                if (setup.getIntegrate_prs_enable() == 1) {
                    //Gateway
                    Assert.hasText(setup.getIntegrate_prs_auth_gateway_ip_list(), "网关地址列表");
                    Assert.hasText(setup.getIntegrate_prs_auth_gateway_port_list(), "网关在线情况查询端口列表");
                    //[*]:1、网关端口和地址数量必须一致
                    Assert.isTrue(setup.getIntegrate_prs_auth_receive_gateway_port() > 0, "网关上下线信息接收端口");
                    Assert.isTrue(setup.getIntegrate_prs_auth_receive_http_data_port() > 0, "鉴权信息接收端口");

                    int gatewayIpSize = Iterables.size(Splitter.on(",").omitEmptyStrings().split(setup.getIntegrate_prs_auth_gateway_ip_list()));
                    int gatewayPortSize = Iterables.size(Splitter.on(",").omitEmptyStrings().split(setup.getIntegrate_prs_auth_gateway_port_list()));
                    Assert.isTrue(gatewayIpSize == gatewayPortSize, "网关地址与网关查询端口数量不一致");
                }
            }

            // When committing, every PRS field is copied, including those the current location did
            // not validate, so they take whatever the form submitted.
            if(!check){
                //写入内存中的bean
                setupBean.setIntegrate_prs_enable(setup.getIntegrate_prs_enable());
                setupBean.setIntegrate_prs_resource_sync_period_millis(setup.getIntegrate_prs_resource_sync_period_millis());
                setupBean.setIntegrate_prs_self_http_proxy_port(setup.getIntegrate_prs_self_http_proxy_port());
                setupBean.setIntegrate_prs_self_socks_proxy_port(setup.getIntegrate_prs_self_socks_proxy_port());
                //[MDP]
                setupBean.setIntegrate_prs_auth_mdp_jdbc_url(setup.getIntegrate_prs_auth_mdp_jdbc_url());
                setupBean.setIntegrate_prs_auth_mdp_jdbc_driver(setup.getIntegrate_prs_auth_mdp_jdbc_driver());
                setupBean.setIntegrate_prs_auth_mdp_jdbc_username(setup.getIntegrate_prs_auth_mdp_jdbc_username());
                setupBean.setIntegrate_prs_auth_mdp_jdbc_password(setup.getIntegrate_prs_auth_mdp_jdbc_password());
                //[PRS]
                setupBean.setIntegrate_prs_auth_prs_jdbc_url(setup.getIntegrate_prs_auth_prs_jdbc_url());
                setupBean.setIntegrate_prs_auth_prs_jdbc_driver(setup.getIntegrate_prs_auth_prs_jdbc_driver());
                setupBean.setIntegrate_prs_auth_prs_jdbc_username(setup.getIntegrate_prs_auth_prs_jdbc_username());
                setupBean.setIntegrate_prs_auth_prs_jdbc_password(setup.getIntegrate_prs_auth_prs_jdbc_password());
                //[PAMS]
                setupBean.setIntegrate_prs_auth_pams_jdbc_url(setup.getIntegrate_prs_auth_pams_jdbc_url());
                setupBean.setIntegrate_prs_auth_pams_jdbc_driver(setup.getIntegrate_prs_auth_pams_jdbc_driver());
                setupBean.setIntegrate_prs_auth_pams_jdbc_username(setup.getIntegrate_prs_auth_pams_jdbc_username());
                setupBean.setIntegrate_prs_auth_pams_jdbc_password(setup.getIntegrate_prs_auth_pams_jdbc_password());
                //[Sync]
                setupBean.setIntegrate_prs_auth_sync_url(setup.getIntegrate_prs_auth_sync_url());
                setupBean.setIntegrate_prs_auth_sync_period_millis(setup.getIntegrate_prs_auth_sync_period_millis());
                setupBean.setIntegrate_prs_auth_http_proxy_host(setup.getIntegrate_prs_auth_http_proxy_host());
                setupBean.setIntegrate_prs_auth_http_proxy_port(setup.getIntegrate_prs_auth_http_proxy_port());
                //[Gateway]
                setupBean.setIntegrate_prs_auth_gateway_ip_list(setup.getIntegrate_prs_auth_gateway_ip_list());
                setupBean.setIntegrate_prs_auth_gateway_port_list(setup.getIntegrate_prs_auth_gateway_port_list());
                setupBean.setIntegrate_prs_auth_receive_gateway_port(setup.getIntegrate_prs_auth_receive_gateway_port());
                setupBean.setIntegrate_prs_auth_receive_http_data_port(setup.getIntegrate_prs_auth_receive_http_data_port());
            }
        }else{
            // An enable flag other than 0 or 1 is reported through the same
            // IllegalArgumentException path as the other format errors.
            Assert.isTrue(false, "是否启用PRS集成模块");
        }

        return JsonResult.success(true);
    }

    /**
     * Checks the HTTP duplex link settings. Ports must lie in 1 to 65534, since both bounds are
     * strict, and a User-Agent is required only when header replacement is enabled.
     */
    private JsonResult processSetupHttpDuplex(boolean check, SetupBean setup) {
        Assert.isTrue(Arrays.asList(1, 2).contains(setup.getNetwork_location()), "网络位置");
        Assert.isTrue(Arrays.asList(1, 2).contains(setup.getNetwork_channel_direction()), "网闸通道方向");
        Assert.isTrue(setup.getNetwork_dest_port() > 0 && setup.getNetwork_dest_port() < 65535, "网闸通道端口");
        Assert.hasText(setup.getNetwork_dest_host(), "网闸对端IP");
        Assert.isTrue(setup.getSwap_request_max_interval_millis() > 0, "轮询周期上限");
        Assert.isTrue(setup.getSwap_http_data_max_count() > 0, "最多携带的数据条数");
        Assert.isTrue(setup.getAgent_connect_timeout_millis() > 0, "连接建立超时时长");
        Assert.isTrue(setup.getAgent_connection_idle_max_millis() > 0, "连接闲置时间上限");
        Assert.isTrue(Arrays.asList(0, 1).contains(setup.getAgent_http_header_replace_enable()), "是否启用HTTP Header信息替换");
        if(1 == setup.getAgent_http_header_replace_enable())
            Assert.hasText(setup.getAgent_http_header_user_agent(), "替换后的User-Agent");

        if (check) {
            // When location equals channel direction, this side is treated as the listener, so the
            // local port must be free. Otherwise the peer address must accept a connection, with
            // 5000 passed as the timeout.
            if (setup.getNetwork_location() == setup.getNetwork_channel_direction()) {
                if (!NetworkTester.isLocalPortAvailable(setup.getNetwork_dest_port()))
                    throw new RuntimeException("端口" + setup.getNetwork_dest_port() + "不可用");
            } else {
                if (!NetworkTester.connectDirectTest(setup.getNetwork_dest_host(), setup.getNetwork_dest_port(), 5 * 1000))
                    throw new RuntimeException("地址" + setup.getNetwork_dest_host() + ":" + setup.getNetwork_dest_port() + "连接不通");
            }
        } else {
            // communication_type is not set here; it keeps the value chosen in the "type" step.
            setupBean.setNetwork_location(setup.getNetwork_location());
            setupBean.setNetwork_channel_direction(setup.getNetwork_channel_direction());
            setupBean.setNetwork_dest_port(setup.getNetwork_dest_port());
            setupBean.setNetwork_dest_host(setup.getNetwork_dest_host());
            setupBean.setSwap_http_data_max_count(setup.getSwap_http_data_max_count());
            setupBean.setSwap_request_max_interval_millis(setup.getSwap_request_max_interval_millis());
            setupBean.setAgent_connect_timeout_millis(setup.getAgent_connect_timeout_millis());
            setupBean.setAgent_connection_idle_max_millis(setup.getAgent_connection_idle_max_millis());
            setupBean.setAgent_http_header_replace_enable(setup.getAgent_http_header_replace_enable());
            setupBean.setAgent_http_header_user_agent(setup.getAgent_http_header_user_agent());
            //将同步URL中的 {host} 动态参数替换为网闸对端地址
            if(setupBean.getIntegrate_prs_auth_sync_url().contains("{host}")) {
                setupBean.setIntegrate_prs_auth_sync_url(setupBean.getIntegrate_prs_auth_sync_url().replace("{host}", setupBean.getNetwork_dest_host()));
            }
        }

        return JsonResult.success(true);
    }

    /**
     * Checks the FTP simplex settings for both the remote server and the local FTP listener, using
     * the same 1 to 65534 port range as the duplex step.
     */
    private JsonResult processSetupFtpSimplex(boolean check, SetupBean setup) {
        Assert.isTrue(Arrays.asList(1, 2).contains(setup.getNetwork_location()), "网络位置");
        Assert.hasText(setup.getNetwork_dest_host(), "目的ftp服务器地址");
        Assert.isTrue(setup.getNetwork_dest_port() > 0 && setup.getNetwork_dest_port() < 65535, "目的ftp服务器端口");
        Assert.hasText(setup.getNetwork_dest_username(), "目的ftp服务器账号");
        Assert.hasText(setup.getNetwork_dest_password(), "目的ftp服务器密码");
        Assert.isTrue(setup.getNetwork_local_port() > 0 && setup.getNetwork_local_port() < 65535, "本地ftp服务器监听端口");
        Assert.hasText(setup.getNetwork_local_username(), "本地ftp服务器账号");
        Assert.hasText(setup.getNetwork_local_password(), "本地ftp服务器密码");
        Assert.isTrue(Arrays.asList(0, 1).contains(setup.getAgent_http_header_replace_enable()), "是否启用HTTP Header信息替换");
        if(1 == setup.getAgent_http_header_replace_enable())
            Assert.hasText(setup.getAgent_http_header_user_agent(), "替换后的User-Agent");

        if (check) {
            // The login test runs only if the address is reachable, and the local port test runs
            // only after both remote tests pass.
            if (!NetworkTester.connectDirectTest(setup.getNetwork_dest_host(), setup.getNetwork_dest_port(), 5 * 1000))
                throw new RuntimeException("地址" + setup.getNetwork_dest_host() + ":" + setup.getNetwork_dest_port() + "连接不通");
            else if (!NetworkTester.connectFtpTest(setup.getNetwork_dest_host(), setup.getNetwork_dest_port(), setup.getNetwork_dest_username(), setup.getNetwork_dest_password()))
                throw new RuntimeException("ftp" + setup.getNetwork_dest_host() + ":" + setup.getNetwork_dest_port() + "登录失败,请检查账号密码!");
            if (!NetworkTester.isLocalPortAvailable(setup.getNetwork_local_port()))
                throw new RuntimeException("端口" + setup.getNetwork_local_port() + "不可用");
        } else {
            setupBean.setNetwork_location(setup.getNetwork_location());
            // Unlike the duplex step, this step forces the communication type, so the saved type
            // always matches this branch whatever the "type" step stored.
            setupBean.setCommunication_type(SwapConfig.COMMUNICATION_TYPE_FTP_SIMPLEX);
            setupBean.setNetwork_dest_port(setup.getNetwork_dest_port());
            setupBean.setNetwork_dest_host(setup.getNetwork_dest_host());
            setupBean.setNetwork_dest_username(setup.getNetwork_dest_username());
            setupBean.setNetwork_dest_password(setup.getNetwork_dest_password());
            setupBean.setNetwork_local_port(setup.getNetwork_local_port());
            setupBean.setNetwork_local_username(setup.getNetwork_local_username());
            setupBean.setNetwork_local_password(setup.getNetwork_local_password());
            setupBean.setAgent_http_header_replace_enable(setup.getAgent_http_header_replace_enable());
            setupBean.setAgent_http_header_user_agent(setup.getAgent_http_header_user_agent());
        }

        return JsonResult.success(true);
    }
}
