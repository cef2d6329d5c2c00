/*
 * Serves the PRS configuration page and its data, both keyed on the stored network location
 * property. index allows the page only once that value is set. show returns, as a JSON result, the
 * property list that matches the location, so the page and its data call depend on the same
 * setting.
 */
package com.ralvalor.csagent.webui.functions.prs.action;

import com.google.common.collect.Maps;
import com.ralvalor.common.util.JsonResult;
import com.ralvalor.csagent.webui.base.action.BaseAction;
import com.ralvalor.csagent.webui.base.manager.AppPropConst;
import com.ralvalor.csagent.webui.base.manager.AppPropManager;
import com.ralvalor.csagent.webui.base.manager.AppPropType;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("prsConfigAction") @RequestMapping("prs/config")
public class ConfigAction extends BaseAction {

    @Resource private AppPropManager appPropManager;

    @RequestMapping(value = "index")
    public String index(){
        //判断网络位置
        Integer networkLocation = appPropManager.findOne(AppPropConst.NETWORK_LOCATION).getInt();
        // A missing or non-positive location means deployment is not yet set up, so the user is
        // sent to the system configuration page first.
        if(networkLocation == null || networkLocation <= 0) {
            //部署方式未初始化
            return "redirect:/system/config/index.do";
        }else {
            return "/prs/config/index";
        }
    }

    @RequestMapping(value = "show") @ResponseBody
    public JsonResult show(){
        try {
            Map<String,Object> rst = Maps.newHashMap();

            int networkLocation = appPropManager.findOne(AppPropConst.NETWORK_LOCATION).getInt();
            // Both branches load the shared base properties plus one side-specific type; any
            // location other than 1 or 2 falls through to an empty list.
            if(1 == networkLocation){
                //基础配置及后端配置
                rst.put("configList",appPropManager.findByType(AppPropType.prs_base, AppPropType.prs_backend));
            }else if(2 == networkLocation){
                //基础配置及前端配置
                rst.put("configList",appPropManager.findByType(AppPropType.prs_base,AppPropType.prs_frontend));
            }else {
                rst.put("configList",Collections.emptyList());
            }
            return JsonResult.success(rst);
        } catch (Exception e) {
            // Any failure is logged with its stack trace and returned as a failure result carrying
            // only the exception message.
            logger.error("show prs integration config info error",e);
            return JsonResult.failure(e.getMessage());
        }
    }

}
