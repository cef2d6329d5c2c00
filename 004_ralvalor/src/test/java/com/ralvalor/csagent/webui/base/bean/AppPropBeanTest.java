package com.ralvalor.csagent.webui.base.bean;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AppPropBeanTest {

    @Test
    public void blankValueHasNoInt() {
        AppPropBean bean = new AppPropBean();
        bean.setValue(" ");

        assertNull(bean.getInt());
    }
}
