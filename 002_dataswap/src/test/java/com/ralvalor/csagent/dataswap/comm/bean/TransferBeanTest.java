package com.ralvalor.csagent.dataswap.comm.bean;

import com.ralvalor.csagent.dataswap.comm.TransferUtils;

import org.junit.Test;

public class TransferBeanTest {

    @Test
    public void test1() throws Exception {
        // Prints the serialized size and raw bytes of a default-constructed TransferBean.
        byte[] bytes = TransferUtils.serialize(new TransferBean());
        System.out.println(bytes.length);
        System.out.println(new String(bytes));
    }
}
