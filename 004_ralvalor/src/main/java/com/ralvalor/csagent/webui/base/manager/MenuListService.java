/*
 * Loads a tree of Navigate, Menu and MenuUrl nodes from menulist.json on the classpath when Spring
 * initialises the bean, and answers lookups against it. The tree is held twice. navigates keeps
 * the ordered hierarchy used to build the active navigation bar and side menu for a URL, and
 * nodeMap flattens every level by id for id and href lookups. With debug set, prepare reloads the
 * file before findByHref and getDefaultMenuHref. The other lookups read whatever was last loaded.
 */
package com.ralvalor.csagent.webui.base.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.ralvalor.common.util.Collections3;
import com.ralvalor.common.util.ICallback;
import com.ralvalor.common.util.Tuple;
import com.ralvalor.csagent.engine.Utils;
import com.ralvalor.csagent.webui.base.bean.Menu;
import com.ralvalor.csagent.webui.base.bean.MenuUrl;
import com.ralvalor.csagent.webui.base.bean.Navigate;
import com.ralvalor.csagent.webui.base.bean.Node;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ClassPathResource;

/**
 * 菜单的业务逻辑处理，主要是根据当前的url,找到上级的导航和菜单，同时返回兄弟节点的导航和菜单
 */
public class MenuListService implements InitializingBean {
    private Logger logger = LoggerFactory.getLogger(MenuListService.class);
    private ObjectMapper json = new ObjectMapper();

    private List<Navigate> navigates;
    /**
     * Ids from all three levels share one key space, and a later node with the same id replaces an
     * earlier one.
     */
    private Map<String, Node> nodeMap;

    private boolean debug;

    @Override
    public void afterPropertiesSet() throws Exception {
        ClassPathResource classPathResource = new ClassPathResource("/menulist.json");
        if (classPathResource.exists()) {
            // getFile needs the resource to resolve to a file on disk, so a classpath entry inside
            // a jar fails here. If the JSON root has no navs field, get returns null and toString
            // throws.
            JsonNode root = json.readTree(classPathResource.getFile());
            String navs = root.get("navs").toString();
            logger.debug("menulist.json :\r\n{}",navs);

            // navigates is assigned only after parsing succeeds, and nodeMap only after buildMap,
            // so an exception above leaves the previously loaded data in place.
            navigates = json.readValue(navs,json.getTypeFactory().constructCollectionType(List.class,Navigate.class));
            nodeMap = buildMap(navigates);
        } else {
            throw new FileNotFoundException(classPathResource.getPath());
        }
    }

    private Map<String, Node> buildMap(List<Navigate> navigates) {
        final Map<String, Node> rst = new HashMap<>();

        Collections3.each(navigates, new ICallback<Navigate>() {
            @Override
            public void doWork(int index, final Navigate navigate) {
                // Parents are put before their children, so with duplicate ids a menu or url
                // overwrites a navigate and the deepest entry wins.
                rst.put(navigate.getId(), navigate);

                Collections3.each(navigate.getMenus(), new ICallback<Menu>() {
                    @Override
                    public void doWork(int index, final Menu menu) {
                        rst.put(menu.getId(), menu);
                        Collections3.each(menu.getUrls(), new ICallback<MenuUrl>() {
                            @Override
                            public void doWork(int index, MenuUrl menuUrl) {
                                rst.put(menuUrl.getId(), menuUrl);
                            }
                        });


                    }
                });

            }
        });

        return rst;
    }


    /**
     * 根据HREF来查找当前的导航和菜单节点
     * 同时返回兄弟节点的导航和菜单
     */
    public Tuple<List<Navigate>, List<Menu>> findByHref(String href) {
        prepare();
        href = Utils.fixContextPath(href);

        List<Navigate> navList = new ArrayList<>();
        List<Menu> menuList = new ArrayList<>();

        // For "/port/ieRegister.do", the first navigate whose menus hold a url with that href,
        // compared ignoring case, becomes target.getA() and that menu becomes target.getB(). With
        // no match, both lists come back empty.
        Tuple<Navigate, Menu> target = findNavigateByHref(href);
        if (target == null) {
            return new Tuple<>(Collections.<Navigate>emptyList(), Collections.<Menu>emptyList());
        }

        for (Navigate nav : navigates) {
            Navigate tmp = new Navigate();
            // Navigates are copied without their menus and menus without their urls, so setActive
            // marks only the per-call copies. Setting it on the shared cached nodes would leave
            // stale active flags for later requests.
            BeanUtils.copyProperties(nav, tmp, "menus");
            if (nav.equals(target.getA())) {
                tmp.setActive(true);
            }
            navList.add(tmp);
        }

        for (Menu menu : target.getA().getMenus()) {
            Menu tmp = new Menu();
            BeanUtils.copyProperties(menu, tmp, "urls");
            if (menu.equals(target.getB())) {
                tmp.setActive(true);
            }
            menuList.add(tmp);
        }

        return new Tuple<>(navList, menuList);
    }

    /**
     * Accepts the id of a node at any level, not only a menu, and returns null for an unknown id.
     */
    public String findHrefByMenuId(String menuId) {
        Node node = nodeMap.get(menuId);
        if (node != null)
            return node.getHref();
        return null;
    }

    /**
     * 通过href查找当前导航和菜单
     * 注：目前的结构，没有很好的查询，只能遍历查询了
     */
    private Tuple<Navigate, Menu> findNavigateByHref(String href) {
        // Scans in file order and returns the first match, so if two menus share a href the
        // earlier one is chosen.
        for (Navigate nav : navigates) {
            for (Menu menu : nav.getMenus()) {
                for (MenuUrl url : menu.getUrls()) {
                    if (url.getHref().equalsIgnoreCase(href)) {
                        return new Tuple<>(nav, menu);
                    }
                }
            }
        }

        return null;
    }

    public static void main(String[] args) {
        try {
            MenuListService service = new MenuListService();
            service.afterPropertiesSet();
            Tuple<List<Navigate>, List<Menu>> byHref = service.findByHref("/port/ieRegister.do");
            System.out.println(byHref);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查找该url的所有节点数据
     */
    public List<Node> findNodesByHref(String requestUrl) {
        // Compares the raw requestUrl without fixContextPath and without calling prepare, unlike
        // findByHref.
        List<Node> rst = new ArrayList<>();
        for (Node node : nodeMap.values()) {
            if (node.getHref().equalsIgnoreCase(requestUrl)) {
                rst.add(node);
            }
        }

        return rst;
    }

    public List<Node> findAllMenuList() {
        // Returns a new list, but its order follows HashMap iteration, not the order in the file.
        return Lists.newArrayList(nodeMap.values());
    }

    public boolean getDebug() {
        return debug;
    }

    public String getDefaultMenuHref() {
        prepare();
        // An empty navs array yields null here and leads to the IllegalStateException below.
        Navigate firstNav = Iterables.getFirst(navigates, null);
        if (firstNav != null) return firstNav.getHref();

        throw new IllegalStateException("No MenuList in System!!!");
    }

    public boolean hasHref(String requestUrl) {
        for (Node node : nodeMap.values()) {
            if (node.getHref().equalsIgnoreCase(requestUrl)) {
                return true;
            }
        }

        return false;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int menuListCount() {
        return nodeMap.size();
    }

    /**
     * 缺省方法：每次调用前，若是debug模式，便重新加载menulist
     */
    private void prepare() {
        // Exceptions from the reload are logged and not rethrown, so the caller proceeds with
        // whatever data is currently loaded.
        if (debug) {
            try {
                afterPropertiesSet();
            } catch (Exception e) {
                logger.error("reload menulist.json error!!!",e);
            }
        }
    }
}
