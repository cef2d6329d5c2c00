package com.ralvalor.csagent.web.ipFilter.manager;

import com.ralvalor.csagent.agentServer.bean.BlackWhiteIpBean;
import com.ralvalor.csagent.util.page.Pagination;

/**
 * @category IP操作
 * 
 */
public interface IpFilterManager {
	/**
	 * @category 分页加载更多
	 * @param blackList
	 * @param pageSize
	 * @param pageNo
	 * @return
	 */
	Pagination<BlackWhiteIpBean> queryPage(BlackWhiteIpBean blackList, Integer pageSize, Integer pageNo);

	/**
	 * @category 通过主键ID删除记录
	 * @param id
	 */
	void deleteById(String id);

	/**
	 * @category 转换IP类型
	 * @param id
	 * @param type
	 */
	void convertType(String id, int type);

	/**
	 * @category 添加黑名单
	 * @param blackList
	 * @return
	 */
	boolean addBlackList(BlackWhiteIpBean blackList);

}
