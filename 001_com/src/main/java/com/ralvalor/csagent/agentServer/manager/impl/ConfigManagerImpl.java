/*
 * Spring service that keeps agent configurations by delegating storage to the injected ICSDao.
 * Adding a record first rejects a duplicate agent description. Every other CRUD and query call
 * passes straight through to the DAO. Conversion builds a DefaultAgentServiceConfig from a record
 * and fills its IP black and white sets from that record's IP rows.
 */
package com.ralvalor.csagent.agentServer.manager.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ralvalor.csagent.agentServer.bean.AgentConfigBean;
import com.ralvalor.csagent.agentServer.bean.BlackWhiteIpBean;
import com.ralvalor.csagent.agentServer.bean.DefaultAgentServiceConfig;
import com.ralvalor.csagent.agentServer.dao.ICSDao;
import com.ralvalor.csagent.agentServer.manager.ConfigManager;
import com.ralvalor.csagent.util.Collections3;
import com.ralvalor.csagent.util.ICallback;
import com.ralvalor.csagent.util.page.Pagination;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ConfigManagerImpl implements ConfigManager {
	@Autowired
	private ICSDao dao;

	@Override
	public void addAgentConfig(AgentConfigBean portBean) {
		// The agent description is the lookup key for the duplicate check. Adding the same
		// description twice finds one row on the second call and throws.
		List<AgentConfigBean> exists = dao.findAgentConfigByServerName(portBean.getAgentDesc());
		if (CollectionUtils.isEmpty(exists)) {

			dao.saveAgentConfig(portBean);
		} else {
			throw new IllegalArgumentException("ServerName is duplicate! " + portBean.getAgentDesc());
		}

	}

	public void deleteAgentConfig(String uuid) {
		dao.deleteAgentConfig(uuid);
	}

	public AgentConfigBean getAgentConfig(String uuid) {
		return dao.findAgentConfig(uuid);
	}

	public List<DefaultAgentServiceConfig> getAgentServiceConfig() {
		List<AgentConfigBean> agentServiceList = dao.findAgentConfigList();
		// Lists.transform returns a lazy view. Each element is converted, including its DAO query
		// for IP rows, every time it is read, not once here.
		return Lists.transform(agentServiceList, new Function<AgentConfigBean, DefaultAgentServiceConfig>() {
			@Override
			public DefaultAgentServiceConfig apply(AgentConfigBean input) {
				return transferAgentConfig2AgentServiceConfig(input);
			}

		});

	}

	public Pagination queryAgentConfigList(AgentConfigBean portBean, Integer pageSize, Integer pageNo) {
		// The full match count is fetched with the same filter bean, so the Pagination holds both
		// the total and the current page's rows.
		int totalCount = dao.countAgentConfigList(portBean);
		Pagination pagination = new Pagination(pageNo, pageSize, totalCount);
		List<AgentConfigBean> portBeans = dao.findAgentConfigList(portBean, pageSize, pageNo);
		pagination.setList(portBeans);
		return pagination;
	}

	public List<AgentConfigBean> queryAgentConfigList() {
		return dao.findAgentConfigList();
	}

	public DefaultAgentServiceConfig transferAgentConfig2AgentServiceConfig(AgentConfigBean input) {
		// Only a routeLocal of 1 maps to true, and any other value maps to false. getId() must be
		// non-null, or toString throws.
		final DefaultAgentServiceConfig one = new DefaultAgentServiceConfig(input.getId().toString(),
				input.getAgentType(), input.getRouteLocal() == 1 ? true : false, input.getStatus(), input.getAgentPort(),
				input.getLocalContext(), input.getDestHost(), input.getDestPort(), input.getDestContext());

		one.setIpFilterStrategy(input.getIpFilterStrategy());
		// Both sets start empty so the callback can add to them. A config with no IP rows ends
		// with empty sets, not null ones.
		one.setIpBlackList(Sets.<String> newHashSet());
		one.setIpWhiteList(Sets.<String> newHashSet());
		// 查询黑白名单
		List<BlackWhiteIpBean> ipList = dao.findBlackWhiteIpByAgentConfig(input.getId().toString());
		Collections3.each(ipList, new ICallback<BlackWhiteIpBean>() {

			@Override
			public void doWork(int index, BlackWhiteIpBean blackWhiteIpBean) {
				// Type 1 rows go to the black list and type 2 rows to the white list. Other types
				// are ignored, and duplicate IPs collapse in the sets.
				if (1 == blackWhiteIpBean.getType()) {
					one.getIpBlackList().add(blackWhiteIpBean.getIp());
				} else if (2 == blackWhiteIpBean.getType()) {
					one.getIpWhiteList().add(blackWhiteIpBean.getIp());
				}

			}
		});
		return one;
	}

	public void updateAgentConfig(AgentConfigBean agentConfigBean) {
		dao.updateAgentConfig(agentConfigBean);
	}
}
