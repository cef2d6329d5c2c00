/*
 * Manages function entries, stored as ResourceBean rows, by passing each call to the shared
 * ICSDao. Adds fill in a missing id before saving. Deletes are refused while child resources
 * exist. Listing either pages results with a total count or returns every match.
 */
package com.ralvalor.csagent.web.system.manager.impl;

import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentServer.bean.ResourceBean;
import com.ralvalor.csagent.agentServer.dao.ICSDao;
import com.ralvalor.csagent.util.page.Pagination;
import com.ralvalor.csagent.web.system.manager.FunctionManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class FunctionManagerImpl implements FunctionManager {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private ICSDao dao;

    public ResourceBean addFunction(ResourceBean functionBean) {

        // A caller-supplied id with text is kept and only a null or blank id gets a fresh uuid, so
        // the returned bean carries the id that was saved.
        if (!StringUtils.hasText(functionBean.getId())) {
            functionBean.setId(Utils.uuid());
        }

        dao.saveResource(functionBean);

        return functionBean;
    }

    public void deleteFunction(ResourceBean functionBean) {

        // Looks up resources whose parent is this id; any hit aborts with a RuntimeException
        // before anything is deleted, so children must be removed first.
        List<ResourceBean> childrens = dao.findResourceByParent(functionBean.getId());
        if (!CollectionUtils.isEmpty(childrens)) {
            throw new RuntimeException("菜单下存在模块，请先删除菜单下的模块！");
        }
        dao.deleteResource(functionBean.getId());

    }

    public Pagination getFunctionList(ResourceBean functionBean, Integer pageSize, Integer pageNo) {

        // pageNo and pageSize go unchanged to both Pagination and the dao, with no defaults
        // applied here, unlike the role and log managers.
        int totalCount = dao.countResource(functionBean);
        Pagination pagination = new Pagination(pageNo, pageSize, totalCount);
        List<ResourceBean> functionBeans = dao.findResourceList(functionBean, pageSize, pageNo);


        pagination.setList(functionBeans);

        return pagination;

    }
    public List<ResourceBean> getFunctionList(ResourceBean functionBean) {
        return dao.findResourceList(functionBean, null, null);
    }


    public ResourceBean updateFunction(ResourceBean functionBean) {

        dao.updateResource(functionBean);

        return functionBean;
    }

}
