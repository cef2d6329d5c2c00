/*
 * Builds the menu tree of resources a user may reach. Resources loaded for the user are linked by
 * TreeUtils.buildTree through the adapter field, which reads ids, parent ids and child lists from
 * each ResourceBean. One method returns the whole built list; the other returns the children of
 * one entry in it.
 */
package com.ralvalor.csagent.web.system.manager.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.ralvalor.csagent.agentServer.bean.ResourceBean;
import com.ralvalor.csagent.agentServer.dao.ICSDao;
import com.ralvalor.csagent.web.system.manager.SystemManager;
import com.ralvalor.csagent.web.system.util.TreeUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SystemManagerImpl implements SystemManager {

    @Autowired
    private ICSDao dao;

    /**
     * Adapter passed to TreeUtils on every build; getChildren creates a missing child list on
     * first access, so the caller always receives a list it can add to.
     */
    private TreeUtils.TreeUnit<ResourceBean> resourceBeanTreeUnit = new TreeUtils.TreeUnit<ResourceBean>() {
        @Override
        public List<ResourceBean> getChildren(ResourceBean resourceBean) {
            if (resourceBean.getChildren() == null) {
                resourceBean.setChildren(new ArrayList<ResourceBean>());
            }

            return resourceBean.getChildren();
        }

        @Override
        public String getId(ResourceBean resourceBean) {
            return resourceBean.getId().toString();
        }

        @Override
        public String getParentId(ResourceBean resourceBean) {

            // A null or blank parent id is reported as an empty string, so getParentId never
            // returns null.
            if (StringUtils.hasText(resourceBean.getParentId())) {
                return resourceBean.getParentId();
            }


            return "";
        }
    };

    @Override
    public List<ResourceBean> getResourceByUserId(String userId) {

        return TreeUtils.buildTree(dao.findResourceByUserId(userId), resourceBeanTreeUnit);
    }

    @Override
    public List<ResourceBean> getResourceByUserIdAndParent(String userId, final String parentId) {
        List<ResourceBean> treeList = TreeUtils.buildTree(dao.findResourceByUserId(userId), resourceBeanTreeUnit);

        // Iterables.find scans only the list returned by buildTree, not nested children, and
        // throws NoSuchElementException when no entry's id equals parentId.
        ResourceBean parentBean = Iterables.find(treeList, new Predicate<ResourceBean>() {
            @Override
            public boolean apply(ResourceBean input) {

                return input.getId().toString().equals(parentId);

            }
        });

        return parentBean.getChildren();
    }



}
