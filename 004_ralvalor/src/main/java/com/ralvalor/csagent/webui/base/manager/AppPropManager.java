/*
 * Declares loading, reading and saving of application properties keyed by AppPropConst, filtering
 * them by one or more AppPropType groups, and recording whether initial setup is finished.
 */
package com.ralvalor.csagent.webui.base.manager;

import com.ralvalor.csagent.webui.base.bean.AppPropBean;
import com.ralvalor.csagent.webui.functions.setup.bean.SetupBean;

import java.io.IOException;
import java.util.List;

public interface AppPropManager {

    void addOne(AppPropBean appPropBean);

    void initConfigItem() throws Exception;

    AppPropBean findOne(AppPropConst appPropConst);

    List<AppPropBean> findAll();
    
    List<AppPropBean> findByType(AppPropType... appPropTypes);

    boolean isSystemConfigReady();

    void markSetupOver() throws IOException;

    void updateSystemConfig(SetupBean setupBean);

}
