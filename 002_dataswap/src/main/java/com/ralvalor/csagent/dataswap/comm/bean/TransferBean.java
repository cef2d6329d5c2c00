package com.ralvalor.csagent.dataswap.comm.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一次传输的数据包: 数据列表, 以及发送方队列中还剩余的数据条数
 */
public class TransferBean implements Serializable {

    private int retainCount;
    private List<Serializable> dataList = new ArrayList<Serializable>();

    public int getRetainCount() {
        return retainCount;
    }

    public void setRetainCount(int retainCount) {
        this.retainCount = retainCount;
    }

    public List<Serializable> getDataList() {
        return dataList;
    }

    public void setDataList(List<Serializable> dataList) {
        this.dataList = dataList;
    }
}
