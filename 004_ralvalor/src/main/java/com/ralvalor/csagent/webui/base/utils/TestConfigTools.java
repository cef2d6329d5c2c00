/*
 * Reads test-mode switches from JVM system properties prefixed with csTest.; each boolean switch
 * is true only when the property text parses as true, ignoring case.
 */
package com.ralvalor.csagent.webui.base.utils;

import org.springframework.util.StringUtils;

public class TestConfigTools {
	
	private static final String PREFIX = "csTest." ;
	
	public static boolean isEnable() {
		
		String key = PREFIX + "enable" ;
		
	    // Defaults to false, so test mode stays off unless csTest.enable is set.
	    String eval = System.getProperty(key, "false");
	    
	    if(StringUtils.hasText(eval) && Boolean.parseBoolean(eval)) {
	    	return true ;
	    } else {
	    	 return false ;
	    }
	    
	}
	
	public static String getTestConfigFile() {
		
		String key = PREFIX + "configFile" ;
		
		// Returns null when csTest.configFile is not set.
		return System.getProperty(key);		

	}
	
	public static boolean isAuthenticationEnable() {
		
		String key = PREFIX + "auth" ;
		
	    // Defaults to true: authentication stays on unless the property is set to text other than
	    // true.
	    String eval = System.getProperty(key, "true");
	    
	    if(StringUtils.hasText(eval) && Boolean.parseBoolean(eval)) {
	    	return true ;
	    } else {
	        return false ;
	    }
	    
	}
	
	public static boolean isAccessLogEnable() {
		
		String key = PREFIX + "accessLog" ;
		
	    String eval = System.getProperty(key, "true");
	    
	    if(StringUtils.hasText(eval) && Boolean.parseBoolean(eval)) {
	    	return true ;
	    } else {
	        return false ;
	    }
	    
	}
	
	public static boolean isResourceSyncEnable() {
		
		String key = PREFIX + "resource" ;
		
	    String eval = System.getProperty(key, "true");
	    
	    if(StringUtils.hasText(eval) && Boolean.parseBoolean(eval)) {
	    	return true ;
	    } else {
	        return false ;
	    }
	    
	}
	
}
