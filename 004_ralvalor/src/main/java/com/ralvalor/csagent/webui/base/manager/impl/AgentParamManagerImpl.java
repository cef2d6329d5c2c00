/*
 * Service layer over ICSDao for agent parameter records. It passes create, read, update and delete
 * calls through to the DAO, builds paged listings, and converts stored beans into DefaultAgentMeta
 * objects for the proxy engine. Adding a record first rejects a description that is already in
 * use.
 */
package com.ralvalor.csagent.webui.base.manager.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ralvalor.common.util.page.Pagination;
import com.ralvalor.csagent.webui.base.bean.AgentParamBean;
import com.ralvalor.csagent.webui.base.bean.DefaultAgentMeta;
import com.ralvalor.csagent.webui.base.dao.ICSDao;
import com.ralvalor.csagent.webui.base.manager.AgentParamManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AgentParamManagerImpl implements AgentParamManager {

	@Autowired
	private ICSDao dao;

	@Override
	public void addAgentParam(AgentParamBean portBean) {
		// The agentDesc value is looked up as a server name. Any match raises
		// IllegalArgumentException and nothing is saved.
		List<AgentParamBean> exists = dao.findAgentParamByServerName(portBean.getAgentDesc());
		if (CollectionUtils.isEmpty(exists)) {
			dao.saveAgentParam(portBean);
		} else {
			throw new IllegalArgumentException("ServerName is duplicate! " + portBean.getAgentDesc());
		}
	}

	@Override
	public void deleteAgentParam(String uuid) {
		dao.deleteAgentParam(uuid);
	}

	@Override
	public AgentParamBean getAgentParam(String uuid) {
		return dao.findAgentParam(uuid);
	}

	@Override
	public List<DefaultAgentMeta> getAgentServiceConfig() {
		List<AgentParamBean> agentServiceList = dao.findAgentParamList();
		// Guava Lists.transform returns a lazy view, so every element access runs the conversion
		// again and yields a new DefaultAgentMeta.
		return Lists.transform(agentServiceList, new Function<AgentParamBean, DefaultAgentMeta>() {
			@Override
			public DefaultAgentMeta apply(AgentParamBean input) {
				return transferAgentParam2AgentServiceConfig(input);
			}
		});
	}

	@Override
	public Pagination<AgentParamBean> findAgentParamList(AgentParamBean portBean, Integer pageSize, Integer pageNo) {
		// The count comes first so that Pagination gets the total. The page rows are then fetched
		// with the same filter; note the constructor takes pageNo before pageSize.
		int totalCount = dao.countAgentParamList(portBean);
		Pagination<AgentParamBean> pagination = new Pagination<AgentParamBean>(pageNo, pageSize, totalCount);
		List<AgentParamBean> portBeans = dao.findAgentParamList(portBean, pageSize, pageNo);
		pagination.setList(portBeans);
		return pagination;
	}

	@Override
	public List<AgentParamBean> findAgentParamList() {
		return dao.findAgentParamList();
	}

	@Override
	public DefaultAgentMeta transferAgentParam2AgentServiceConfig(AgentParamBean input) {
		// Only a routeLocal value of 1 marks the route as local; 0 or any other value gives false.
		DefaultAgentMeta one = new DefaultAgentMeta(input.getId(), input.getAgentType(), input.getRouteLocal() == 1,
				input.getStatus(), input.getAgentPort(), input.getLocalContext(), input.getDestHost(),
				input.getDestPort(), input.getDestContext());

		one.setIpFilterStrategy(input.getIpFilterStrategy());
		// The black and white lists always start empty; the filter strategy is the only filtering
		// field copied from the bean.
		one.setIpBlackList(Sets.<String> newHashSet());
		one.setIpWhiteList(Sets.<String> newHashSet());
		return one;
	}

	@Override
	public void updateAgentParam(AgentParamBean agentConfigBean) {
		dao.updateAgentParam(agentConfigBean);
		
	}

}
