/*
 * Spring MVC controller under the ipFilter path for IP entries of two kinds: type 1 is the black
 * list and type 2 is the white list. The page handlers force the type on the bound bean, load page
 * 1 with the configured page size and render a view. The AJAX handlers return JSON results from
 * IpFilterManager. Both add handlers go through addBlackList, which takes the type from the bean
 * set here.
 */
package com.ralvalor.csagent.web.ipFilter.action;

import com.ralvalor.csagent.agentServer.SystemPropertisConfig;
import com.ralvalor.csagent.agentServer.bean.BlackWhiteIpBean;
import com.ralvalor.csagent.util.page.Pagination;
import com.ralvalor.csagent.web.base.BaseAction;
import com.ralvalor.csagent.web.ipFilter.manager.IpFilterManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @categroy IP白名单|黑名单相关操作
 * 
 */
@Controller
@RequestMapping("ipFilter")
public class IpFilterAction extends BaseAction {

	@Autowired
	private IpFilterManager ipFilterManager;
	
	/**
	 * @category 黑名单页面
	 * @return
	 */
	@RequestMapping("blackList")
	public String blackList(BlackWhiteIpBean blackList,ModelMap map){
		// The type sent by the client is overwritten, so this page lists only type 1 entries.
		blackList.setType(1);
		Pagination pagination  = ipFilterManager.queryPage(blackList, SystemPropertisConfig.getPageSize(), 1);
		map.put("pagination",pagination);
		return "ipFilter/blackList";
	}
	/**
	 * @category 白名单页面
	 * @return
	 */
	@RequestMapping("whiteList")
	public String whiteList(BlackWhiteIpBean whiteList,ModelMap map){
		whiteList.setType(2);
		Pagination pagination = ipFilterManager.queryPage(whiteList, SystemPropertisConfig.getPageSize(), 1);
		map.put("pagination",pagination);
		return "ipFilter/whiteList";
	}
	
	/**
	 * @category 分页加载更多
	 * @param blackList
	 * @param pageSize
	 * @param pageNo
	 * @return
	 */
	@ResponseBody
	@RequestMapping("loadMore")
	public Pagination queryPage(BlackWhiteIpBean blackList,Integer pageSize,Integer pageNo){
		// Unlike the page handlers, the type, page size and page number all come straight from the
		// request parameters.
		return ipFilterManager.queryPage(blackList, pageSize, pageNo);
	}
	
	/**
	 * @category 通过主键ID删除记录
	 * @param id
	 * @return
	 */
	@ResponseBody
	@RequestMapping("deleteById")
	public boolean deleteById(String id){
		if(id!= null){
			ipFilterManager.deleteById(id);
		}
		// Returns true even when id is missing and nothing was deleted.
		return true;
	}
	
	/**
	 * @category 转换IP类型
	 * @param id
	 * @param type
	 * @return
	 */
	@ResponseBody
	@RequestMapping("convert")
	public boolean convert(String id,Integer type){
		if(id != null && type != null){
			// The manager throws IllegalArgumentException when the IP already exists under the
			// target type, and this method does not catch it.
			ipFilterManager.convertType(id, type);
		}
		return true;
	}
	
	/**
	 * @category 添加黑名单
	 * @param blackList
	 * @return
	 */
	@ResponseBody
	@RequestMapping("addBlack")
	public boolean addBlack(BlackWhiteIpBean blackList){
		blackList.setType(1);
		// False means an entry with the same IP and type already exists, so nothing was saved.
		return ipFilterManager.addBlackList(blackList);
	}
	/**
	 * @category 添加白名单
	 * @param whiteList
	 * @return
	 */
	@ResponseBody
	@RequestMapping("addWhite")
	public boolean addWhite(BlackWhiteIpBean whiteList){
		whiteList.setType(2);
		return ipFilterManager.addBlackList(whiteList);
	}
	
}
