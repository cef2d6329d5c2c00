/*
 * Keeps the application's settings in an XML file under the home directory and serves them to the
 * rest of the program. initConfigItem must run first: it may copy in a test file, creates the file
 * when absent, loads it into the shared cfg field, and adds an item for each AppPropConst code the
 * file lacks. The read methods scan the loaded item elements and turn them into beans. The write
 * methods change the same in-memory tree and then save the whole tree back to the file.
 */
package com.ralvalor.csagent.webui.base.manager.impl;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.ralvalor.csagent.webui.base.bean.AppPropBean;
import com.ralvalor.csagent.webui.base.listener.SystemPropertyInitListener;
import com.ralvalor.csagent.webui.base.manager.AppPropConst;
import com.ralvalor.csagent.webui.base.manager.AppPropManager;
import com.ralvalor.csagent.webui.base.manager.AppPropType;
import com.ralvalor.csagent.webui.base.utils.TestConfigTools;
import com.ralvalor.csagent.webui.functions.setup.bean.SetupBean;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cglib.beans.BeanMap;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 系统配置项业务逻辑实现
 *
 */
@Service
public class AppPropManagerImpl implements AppPropManager{
    /**
     * Resolved once, when the class loads, from the home directory known at that moment.
     */
    public static final String CFG_FILE = new File(SystemPropertyInitListener.getCsHome(), "conf/csagent.xml").getAbsolutePath();

    private Logger logger = LoggerFactory.getLogger(AppPropManagerImpl.class);
    
    /**
     * Loaded tree of the settings file; it stays null until initConfigItem runs, so every other
     * public method depends on that call coming first.
     */
    private XMLConfiguration cfg;

    @Override
    public void addOne(AppPropBean one) {
        // Save failures are logged and not rethrown, so the caller cannot tell whether the item
        // reached disk.
        try {
            addNewItem(cfg, one.getValue(), one.getCode(), one.getDesc(), one.getNote());
            cfg.save(CFG_FILE);
        } catch (ConfigurationException e) {
            logger.error("add system property error", e);
        }
    }
    




    @Override
    public void initConfigItem() throws Exception {
        logger.info("initialize config items ...");

        // Runs before the load, so a copied test file is the one that gets read.
        checkTestConfigFile();

        File file = new File(CFG_FILE);
        if(!file.exists()){
            logger.info("creating file : {} ", CFG_FILE);
            XMLConfiguration tmp = new XMLConfiguration();
            tmp.setEncoding(Charsets.UTF_8.name());
            // A new file holds only an empty csagent root, so every constant below is then added
            // with its default value.
            tmp.setRootElementName("csagent");
            tmp.save(CFG_FILE);
        }
        
        cfg = new XMLConfiguration();
        cfg.setEncoding(Charsets.UTF_8.name());
        // With splitting and delimiter parsing off, a value containing commas is kept as one
        // string instead of becoming a list.
        cfg.setAttributeSplittingDisabled(true);
        cfg.setDelimiterParsingDisabled(true);
        cfg.load(CFG_FILE);

        Map<String, HierarchicalConfiguration> itemMap = Maps.newHashMap();
        for (HierarchicalConfiguration one : cfg.configurationsAt("item")){
            String code = one.getString("[@code]");
            // If two items share a code, the later one replaces the earlier in the map, and only
            // that later one gets its name and note refreshed.
            itemMap.put(code, one);
        }

        for(AppPropConst one : AppPropConst.values()){
            if(itemMap.containsKey(one.name())){
                HierarchicalConfiguration item = itemMap.get(one.name());
                // Name and note always come from the enum, so hand edits to them in the file are
                // overwritten; the stored value is kept.
                item.setProperty("[@name]", one.getDesc());
                item.setProperty("[@note]", one.getNote());
                logger.debug("exist config item {}:{}", one.getDesc(), one.name());
            } else {
                addNewItem(cfg, one.getDefVal(), one);
                logger.debug("new config item {}:{}", one.getDesc(), one.name());
            }
        }

        cfg.save(CFG_FILE);
    }

    private void checkTestConfigFile() throws IOException {
        if(TestConfigTools.isEnable()){
            //检查测试配置
            String testConfigFile = TestConfigTools.getTestConfigFile();
            if(StringUtils.hasText(testConfigFile)){
                logger.info("system property testConfigFile : {}", testConfigFile);
                //测试配置设置, 并标志setup 执行完毕
                File file = new File(testConfigFile);
                if(file.exists()){
                    // Overwrites any existing settings file with the test file, then creates the
                    // setup marker so setup counts as finished.
                    Files.copy(file, new File(AppPropManagerImpl.CFG_FILE));
                    markSetupOver();
                } else {
                    logger.info("test config file {} not exist !", testConfigFile);
                }
            }
        }
    }

    @Override
    public AppPropBean findOne(AppPropConst code) {
        List<HierarchicalConfiguration> items = 
                                            cfg.configurationsAt("item");
        
        for (HierarchicalConfiguration item : items){
            // Linear scan that returns the first item with a matching code, or null when none
            // matches.
            if(code.name().equals(item.getString("[@code]"))){
                return convert2Bean(item);
            }
        }
        
        return null;
    }

    private AppPropBean convert2Bean(HierarchicalConfiguration item) {
        // valueOf throws IllegalArgumentException if the file holds a code that is not an
        // AppPropConst name.
        AppPropConst code = AppPropConst.valueOf(item.getString("[@code]"));
        AppPropBean tmp = new AppPropBean();
        // A null key reads the text of the item element itself, which is where the setting's value
        // is stored.
        tmp.setValue(item.getString(null));
        tmp.setCode(code.name());
        tmp.setSortNumber(code.getSortNumber());
        // Note, description, sort number and type come from the enum, not from the attributes in
        // the file.
        tmp.setNote(code.getNote());
        tmp.setDesc(code.getDesc());
        tmp.setType(code.getType().name());
        return tmp;
    }

    @Override
    public List<AppPropBean> findAll() {
        List<AppPropBean> rst = Lists.newArrayList();
        List<HierarchicalConfiguration> items = cfg.configurationsAt("item");
        for (HierarchicalConfiguration item : items){
            rst.add(convert2Bean(item));
        }
        return rst;
    }

    @Override
    public List<AppPropBean> findByType(AppPropType... types) {
        // A null or empty argument means no filter, so every item is returned.
        if(types!=null&&types.length>0){
            Set<String> typeSet = Sets.newHashSet();
            for(AppPropType type : types){
                typeSet.add(type.name());
            }
            List<AppPropBean> rst = Lists.newArrayList();
            List<HierarchicalConfiguration> items = cfg.configurationsAt("item");
            for (HierarchicalConfiguration item : items){
                String code = item.getString("[@code]");
                if(typeSet.contains(AppPropConst.valueOf(code).getType().name())){
                    rst.add(convert2Bean(item));
                }
            }
            return rst;
        } else {
            return findAll();
        }
    }

    @Override
    public boolean isSystemConfigReady() {
        boolean setupOver = new File(SystemPropertyInitListener.getCsHome(), "setupOver").exists();
        // Both the marker file and a network location of 1 or 2 are required. For example, a
        // stored value of 3 gives false even after setup.
        boolean netLocationCorrect = Arrays.asList(1,2).contains(findOne(AppPropConst.NETWORK_LOCATION).getInt());
        return netLocationCorrect && setupOver;
    }

    @Override
    public void markSetupOver() throws IOException {
        // Creates an empty marker file, or only updates its timestamp if it already exists.
        Files.touch(new File(SystemPropertyInitListener.getCsHome(), "setupOver"));
    }

    public void updateOne(AppPropBean obj) {
        String code = obj.getCode();
        
        // Throws IllegalArgumentException for a null or blank code before anything is touched.
        Assert.hasText(code);
        
        try {
            // Every item with this code is updated, not just the first. An unknown code changes
            // nothing, but the file is still saved.
            for (HierarchicalConfiguration item : cfg.configurationsAt("item")){
                if(code.equals(item.getString("[@code]"))){
                    //修改值
                    item.getRoot().setValue(obj.getValue());
                    
                    item.setProperty("[@name]", obj.getDesc());
                    item.setProperty("[@note]", obj.getNote());
                }
            }
            
            cfg.save(CFG_FILE);
        } catch (ConfigurationException e) {
            logger.error("update property error", e);
        }
    }
    
    public void updateOne(String code, String value) {
        
        Assert.hasText(code);
        
        try {
            for (HierarchicalConfiguration item : cfg.configurationsAt("item")){
                if(code.equals(item.getString("[@code]"))){
                    //修改值
                    item.getRoot().setValue(value);
                }
            }
            
            cfg.save(CFG_FILE);
        } catch (ConfigurationException e) {
            logger.error("update property error", e);
        }
    }


    @Override
    public void updateSystemConfig(SetupBean setupBean) {
        // Exposes the setup bean's properties as a map from property name to value.
        BeanMap beanMap = BeanMap.create(setupBean);
        try {
            Map<String, HierarchicalConfiguration> itemMap = Maps.newHashMap();
            for (HierarchicalConfiguration one : cfg.configurationsAt("item")){
                String code = one.getString("[@code]");
                itemMap.put(code, one);
            }
            for(Object key : beanMap.keySet()){
                // String.valueOf turns a null property into the text "null", which the check below
                // skips along with blank values.
                String val = String.valueOf(beanMap.get(key));
                // Each property name, upper-cased, must match an AppPropConst name. Otherwise
                // valueOf throws, the catch only logs it, and the save is skipped, although
                // earlier changes stay in memory.
                AppPropConst propConst = AppPropConst.valueOf(key.toString().toUpperCase());
                if(StringUtils.hasText(val) && !"null".equals(val)){
                    if(itemMap.containsKey(propConst.name())){
                        itemMap.get(propConst.name()).getRoot().setValue(val);
                    } else {
                        addNewItem(cfg, val, propConst);
                    }
                }
            }

            cfg.save(CFG_FILE);
        } catch (Exception e) {
            logger.error("save setup result to {} error", CFG_FILE, e);
        }
    }
    
    
    private void addNewItem(XMLConfiguration cfg, String val, AppPropConst propConst){
        addNewItem(cfg, val, propConst.name(), propConst.getDesc(), propConst.getNote());
    }
    
    private void addNewItem(XMLConfiguration cfg, String val, String code, String name, String note){
        // The -1 index appends a new item element. The attribute keys that follow have no index,
        // so they attach to the last item, the one just added. Adding the value first is therefore
        // required.
        cfg.addProperty("item(-1)", val);
        cfg.addProperty("item[@code]", code);
        cfg.addProperty("item[@name]", name);
        cfg.addProperty("item[@note]", note);
    }
}
