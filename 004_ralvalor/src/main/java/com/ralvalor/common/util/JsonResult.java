/*
 * Response envelope that can only be built through its static factories, because the constructor
 * is private. Each factory sets code and one payload slot. success and the grid and tree factories
 * set code 1, failure sets code 0, and isSuccess reads the code back as a flag. Grid results pair
 * a total count with the data, while tree results carry their collection in children and leave
 * data null.
 */
package com.ralvalor.common.util;

import java.util.Collection;

/**
 * 返回Json对象 {code:1 ,data:''}
 * 可以在html中直接解析，格式规范
 */
public class JsonResult<T> {

    // 响应id
    private int code;

    /**
     * Only the gridData factories set this, so results from the other factories report total 0.
     */
    private long total;

    // 数据结果
    private T data;

    // 树形节点
    private Object children;

    private String msg;


    /**
     * 构造方法私有
     */
    private JsonResult() {
    }

    public Object getChildren() {
        return children;
    }

    public void setChildren(Object children) {
        this.children = children;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }


    public static <T> JsonResult<T> success(T data) {

        JsonResult<T> JR = new JsonResult<T>();
        JR.setCode(1);
        JR.setData(data);
        return JR;

    }

    /**
     * The message goes into both data and msg, so a client reading either field sees it.
     */
    public static JsonResult failure(String message) {

        JsonResult<String> JR = new JsonResult<String>();
        JR.setCode(0);
        JR.setData(message);
        JR.setMsg(message);
        return JR;

    }

    public static JsonResult gridData(long total, Collection data) {
        JsonResult<Collection> jr = new JsonResult<Collection>();
        jr.setCode(1);
        jr.setTotal(total);
        jr.setData(data);
        return jr;
    }

    /**
     * The array overload mirrors the Collection one: code 1, the given total, and the array as
     * data.
     */
    public static JsonResult gridData(long total, Object[] data) {
        JsonResult<Object[]> jr = new JsonResult<Object[]>();
        jr.setCode(1);
        jr.setTotal(total);
        jr.setData(data);
        return jr;
    }
    /**
     * The collection goes into children rather than data, so a tree result has null data and total
     * 0.
     */
    public static JsonResult treeData(Collection data) {
        JsonResult<Collection> JR = new JsonResult<Collection>();
        JR.setCode(1);
        JR.setChildren(data);
        return JR;
    }

    /**
     * Any code other than 1 reads as failure, which includes the 0 that failure sets.
     */
    public boolean isSuccess() {
        return code == 1;
    }


    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
