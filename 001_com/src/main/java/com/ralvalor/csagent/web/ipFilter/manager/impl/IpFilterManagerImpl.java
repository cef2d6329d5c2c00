/*
 * Service behind the IP filter pages; it reads and writes black and white IP entries through
 * ICSDao. An IP must be unique within a type, and this is checked in code before an insert and
 * before a type change. Deleting an entry or changing its type also deletes the entry's links to
 * agent configs.
 */
package com.ralvalor.csagent.web.ipFilter.manager.impl;

import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentServer.bean.BlackWhiteIpBean;
import com.ralvalor.csagent.agentServer.dao.ICSDao;
import com.ralvalor.csagent.agentServer.entity.BlackWhiteIp;
import com.ralvalor.csagent.util.page.Pagination;
import com.ralvalor.csagent.web.ipFilter.manager.IpFilterManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @categroy IP操作相关实现
 * 
 */
@Service
public class IpFilterManagerImpl implements IpFilterManager{
	@Autowired
	private ICSDao dao;
	
	
	/* (non-Javadoc)
	 * @see com.ralvalor.csagent.web.ipFilter.manager.IpFilterManager#addBlackList(com.ralvalor.csagent.agentServer.bean.BlackWhiteIpBean)
	 */
	@Override
	public boolean addBlackList(BlackWhiteIpBean blackList){
		// A fresh id is assigned before the duplicate check, so any id sent on the incoming bean
		// is discarded.
		blackList.setId(Utils.uuid());
		// Duplicates are matched on IP and type together, so the same IP may sit on both lists.
		List<BlackWhiteIpBean> ipFilters = dao.findBlackWhiteIpByIpAndType(blackList.getIp(),blackList.getType());
		if(ipFilters != null && !ipFilters.isEmpty()){
			return false;
		}
		dao.saveBlackWhiteIp(blackList);
		return true;
	}
	/* (non-Javadoc)
	 * @see com.ralvalor.csagent.web.ipFilter.manager.IpFilterManager#convertType(java.lang.String, int)
	 */
	@Override
	public void convertType(String id,int type){
        BlackWhiteIpBean one = dao.findBlackWhiteIp(id);
        // The stored entry supplies the IP, and the lookup checks whether that IP already exists
        // under the requested type.
        List<BlackWhiteIpBean> ipFilters = dao.findBlackWhiteIpByIpAndType(one.getIp(), type);
        if(ipFilters != null && !ipFilters.isEmpty()){
            throw new java.lang.IllegalArgumentException("ip  exist ! "+one.getIp());
        }
        one.setType(type);
        // After the type changes, the existing config links are removed as well, so configs stop
        // referring to the entry under its old type.
        dao.updateBlackWhiteIp(one);
        //删除此条记录所有关联规则关系
        dao.deleteAgentConfigToBlackWhiteIpByBlackWhiteIpId(id);//cconfig 下的 bwiplist 也去掉
	}
	
	/* (non-Javadoc)
	 * @see com.ralvalor.csagent.web.ipFilter.manager.IpFilterManager#deleteById(java.lang.String)
	 */
	@Override
	public void deleteById(String id){
        // Deletes the entry first, then every config link that points to its id.
        dao.deleteBlackWhiteIp(id);
        //删除此条记录所有关联规则关系
        dao.deleteAgentConfigToBlackWhiteIpByBlackWhiteIpId(id);//cconfig 下的 bwiplist 也去掉
	}
	
	/* (non-Javadoc)
	 * @see com.ralvalor.csagent.web.ipFilter.manager.IpFilterManager#queryPage(com.ralvalor.csagent.agentServer.bean.BlackWhiteIpBean, java.lang.Integer, java.lang.Integer)
	 */
	@Override
	@ResponseBody
	public Pagination<BlackWhiteIpBean> queryPage(BlackWhiteIpBean blackList,Integer pageSize,Integer pageNo){
		List<BlackWhiteIp> list = new ArrayList<BlackWhiteIp>();
		// The count uses the same filter bean as the list query, so the total covers only matching
		// rows, not the whole table.
		int totalCount = dao.countBlackWhiteIp(blackList);
		Pagination pagination = new Pagination(pageNo, pageSize, totalCount);
		list = dao.findBlackWhiteIpList(blackList, pageSize, pageNo);
		pagination.setList(list);
		return pagination;
	}

}
