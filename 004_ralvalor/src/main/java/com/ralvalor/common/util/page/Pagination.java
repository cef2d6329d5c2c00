package com.ralvalor.common.util.page;

import java.util.List;

/**
 * 分页结果：页码(从1开始)、每页条数、总条数、总页数及当前页数据
 */
public class Pagination<T> {

    private int pageNo;

    private int pageSize;

    private int totalCount;

    private List<T> list;

    public Pagination(int pageNo, int pageSize, int totalCount) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.totalCount = totalCount;
    }

    public Pagination(int pageNo, int pageSize, int totalCount, List<T> list) {
        this(pageNo, pageSize, totalCount);
        this.list = list;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Pages needed for totalCount: 0 for none, and a part-filled last page counts. For example 21
     * items of 10 a page give 3.
     */
    public int getTotalPage() {
        return (totalCount + pageSize - 1) / pageSize;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
