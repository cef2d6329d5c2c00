package com.ralvalor.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * http请求工具
 */
public class HttpTools {

    /**
     * Ajax requests (jQuery and the like) carry the header X-Requested-With: XMLHttpRequest.
     */
    public static boolean isAjaxRequest(HttpServletRequest request) {
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
    }
}
