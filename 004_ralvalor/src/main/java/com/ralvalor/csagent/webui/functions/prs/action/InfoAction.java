/*
 * Builds the PRS status panel as a flat list of labelled rows read from the static counters and
 * timestamps in PrsModuleStatus. show reads the network location once and passes it, with the
 * shared list, to three helpers. They append authentication, resource sync and access log rows in
 * that order. Each row carries a type tag so the page can group it, and location 1 adds extra
 * rows.
 */
package com.ralvalor.csagent.webui.functions.prs.action;

import com.google.common.collect.Lists;
import com.ralvalor.common.util.FreeworkDateEditor;
import com.ralvalor.common.util.JsonResult;
import com.ralvalor.csagent.webui.base.action.BaseAction;
import com.ralvalor.csagent.webui.base.manager.AppPropConst;
import com.ralvalor.csagent.webui.base.manager.AppPropManager;
import com.ralvalor.csagent.webui.functions.prs.PrsModuleStatus;
import com.ralvalor.csagent.webui.functions.system.bean.InfoBean;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("prsInfoAction") @RequestMapping("prs/info")
public class InfoAction extends BaseAction {

    @Resource private AppPropManager appPropManager;

    @RequestMapping(value = "index")
    public void index(){

    }

    @RequestMapping(value = "show") @ResponseBody
    public JsonResult<List<InfoBean>> show(){
        try {
            List<InfoBean> rst = Lists.newArrayList();

            // Row count depends on this value: location 1 gives 4 auth, 3 sync and 6 log rows, 13
            // in all; any other value gives 4, 2 and 2, 8 in all.
            Integer netLocation = appPropManager.findOne(AppPropConst.NETWORK_LOCATION).getInt();
            extractAuthStatus(rst,netLocation);
            extractResSyncStatus(rst,netLocation);
            extractAccessLogStatus(rst,netLocation);
            return JsonResult.success(rst);
        } catch (Exception e) {
            logger.error("show prs status info error",e);
            return JsonResult.failure(e.getMessage());
        }
    }

    private String humanShowRunning(boolean running){
        return running ? "已启动" : "未启动";
    }

    /**
     * 添加访问日志子模块的状态信息
     */
    private void extractAccessLogStatus(List<InfoBean> rst,Integer netLocation) {
        String type = "log";

        // Each counter contributes two rows: its count as text and the time it last changed.
        rst.add(new InfoBean("访问日志-本机产生数量", PrsModuleStatus.AccessLog_GenerateCount.getNumber() + "",type));
        rst.add(new InfoBean("访问日志-本机产生时间戳", humanShowTime(PrsModuleStatus.AccessLog_GenerateCount.getLastUpdateTime()),type));

        // Forwarded and stored counts are listed only when the location is 1.
        if(netLocation.equals(1)){
            rst.add(new InfoBean("访问日志-收到路由转发数量", PrsModuleStatus.AccessLog_ReceiveCount.getNumber() + "",type));
            rst.add(new InfoBean("访问日志-收到路由转发时间戳", humanShowTime(PrsModuleStatus.AccessLog_ReceiveCount.getLastUpdateTime()),type));

            rst.add(new InfoBean("访问日志-入库数量", PrsModuleStatus.AccessLog_StoreCount.getNumber() + "", type));
            rst.add(new InfoBean("访问日志-入库时间戳", humanShowTime(PrsModuleStatus.AccessLog_StoreCount.getLastUpdateTime()), type));
        }
    }

    /**
     * 添加资源同步子模块的状态信息
     */
    private void extractResSyncStatus(List<InfoBean> rst,Integer netLocation) {

        String type = "res";

        rst.add(new InfoBean("资源同步-资源最后更新时间戳", humanShowTime(PrsModuleStatus.ResourceSync_ResourceLastUpdateTime.getTime()),type));

        rst.add(new InfoBean("资源同步-数据包最后接收时间", humanShowTime(PrsModuleStatus.ResourceSync_ReceiveLastPacketTime.getTime()),type));

        // The scheduled sync trigger time is listed only for location 1.
        if(netLocation.equals(1)){
            rst.add(new InfoBean("资源同步-定时同步触发时间戳", humanShowTime(PrsModuleStatus.ResourceSync_LastScheduleTime.getTime()),type));
        }

    }

    /**
     * Converts the millisecond timestamp to a Date and formats it with FreeworkDateEditor's
     * date-time formatter; every timestamp row goes through here.
     */
    private String humanShowTime(long lastUpdateTime) {
        return FreeworkDateEditor.formatYYYYMMDDHHMMSS(new Date(lastUpdateTime));
    }

    private String humanShowSuccess(boolean success) {
        return success ? "成功" : "失败";
    }

    /**
     * 添加身份验证子模块的状态信息
     */
    private void extractAuthStatus(List<InfoBean> rst,Integer netLocation) {
        String type = "auth";

        rst.add(new InfoBean("鉴权-失败次数",PrsModuleStatus.Auth_AuthenticateFailureCount.getNumber()+"",type));
        rst.add(new InfoBean("鉴权-失败时间戳",humanShowTime(PrsModuleStatus.Auth_AuthenticateFailureCount.getLastUpdateTime()),type));

        rst.add(new InfoBean("鉴权-成功次数",PrsModuleStatus.Auth_AuthenticateSuccessCount.getNumber()+"",type));
        rst.add(new InfoBean("鉴权-成功时间戳",humanShowTime(PrsModuleStatus.Auth_AuthenticateSuccessCount.getLastUpdateTime()),type));

    }


}
