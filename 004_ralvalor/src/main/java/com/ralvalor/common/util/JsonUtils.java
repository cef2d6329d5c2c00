/*
 * Wraps one shared Jackson ObjectMapper that converts between objects and JSON text. Each method
 * catches the write or parse error and logs it. It then returns a fallback: an empty string for
 * writing, an empty map for toMap, and null for the read forms. Callers therefore get no exception
 * and must check the returned value. readMapListObjectValue builds nested generic types from a
 * flat list of classes through the recursive getMapListJavaType.
 */
package com.ralvalor.common.util;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.SimpleType;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @title JsonUtils
 * @description  <p>
 * Json 解析方法
 * </p>
 *
*/
public class JsonUtils {
	private static final Logger log=LoggerFactory.getLogger(JsonUtils.class);
	
	/**
	 * One mapper is shared by every method; its date format is set once here, before any use, and
	 * applies to reads and writes alike.
	 */
	public static ObjectMapper mapper=new ObjectMapper().setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
	
	/**
	 * @description 转换对象为JSON字符串
	 * @param value
	 * @return
	 */
	public static String toJsonStr(Object value){
		try {
			return  mapper.writeValueAsString(value);
		} catch (Exception e) {
			log.error("转换对象为JSON字符串异常",e);
			return "";
		}
	}

    public static Map<String, Object> toMap(String json){
        try {
            // Keys are Strings and values are Jackson's default types, e.g. {"a":1} gives a
            // HashMap holding a mapped to the Integer 1.
            return mapper.readValue(json , mapper.getTypeFactory().constructMapType(HashMap.class,String.class,Object.class));
        } catch (IOException e) {
            log.error("解析json出错!" , e);
            // The fallback map is immutable, so a caller that adds to the result after a parse
            // failure gets an exception.
            return Collections.emptyMap();
        }
    }

	/**
	 * @description 转化json字符串为对象
	 * @param context
	 * @param valueType
	 * @return
	 */
	public static <T> T readValue(String context,Class<T> valueType){
		try {
			return mapper.readValue(context, valueType);
		} catch (Exception e) {
			log.error("转化json字符串为对象异常",e);
			return null;
		}
	}
	
	/**
	 * @description 转化json字符串为泛型集合
	 * @param collectionClass
	 * @param elementCLasses
	 * @param context
	 * @return
	 */
	public static <T> T readValue(String context,Class<?> collectionClass,Class<?>... elementCLasses){
		try {
			// The element classes fill the collection's type parameters in order, e.g.
			// readValue(json, List.class, String.class) reads a List of String.
			return mapper.readValue(context, getCollectionJavaType(collectionClass,elementCLasses));
		} catch (Exception e) {
			log.error("转化json字符串为对象异常",e);
			return null;
		}
	}
	
	/**
	 * @description 构造泛型集合的javatype
	 * @param collectionClass
	 * @param elementCLasses
	 * @return
	 */
	private static JavaType  getCollectionJavaType(Class<?>collectionClass,Class<?>... elementCLasses){
		return mapper.getTypeFactory().constructParametricType(collectionClass, elementCLasses);
	
	}
	
	/**
	 * 转化json字符串为map套list的对象
	 * @param <T>
	 * @param context
	 * @param classes
	 * @return
	 */
	public static <T> T readMapListObjectValue(String context,Class<?>... classes){
		try {
			// The exception thrown here is caught below, so a null or empty class list ends as a
			// null return.
			if(classes==null || classes.length<1){
				throw new RuntimeException("转化json失败，传递参数不正确");
			}
			
			// The classes are copied into a List because the recursion trims it with subList.
			List<Class<?>> classList=new ArrayList<Class<?>>();
			for(Class<?> cz:classes){
				classList.add(cz);
			}
			
			List<JavaType> javaTypes=new ArrayList<JavaType>();
			return mapper.readValue(context,getMapListJavaType(classList,javaTypes) );
		} catch (Exception e) {
			log.error("转化json字符串为对象异常",e);
			return null;
		}
	}
	
	/**
	 * @description 解析map套list的javatype
	 * @param classes
	 * @param javaTypes
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private static JavaType getMapListJavaType(List<Class<?>> classes,List<JavaType> javaTypes){
		JavaType typetmp=null;
		// Classes are read right to left. A List wraps the first type built so far as its element,
		// a Map uses the first two as key and value, and any other class is pushed to the front.
		// E.g. (Map, String, List, Integer): Integer is pushed, List wraps it into List of
		// Integer, and String is pushed in front. Map then builds HashMap of String to List of
		// Integer.
		Class<?> tmp=classes.get(classes.size()-1);
		// Only the exact interfaces java.util.List and java.util.Map are matched by name; a class
		// such as ArrayList is treated as a plain type.
		if(tmp.getName().equals("java.util.List")){
			 // A List with no type to its right fails on get(0), and readMapListObjectValue turns
			 // that failure into null.
			 typetmp= mapper.getTypeFactory().constructCollectionType(List.class,javaTypes.get(0));
			 javaTypes.remove(0);
			 javaTypes.add(0,typetmp);
		}else if(tmp.getName().equals("java.util.Map")){
			 typetmp=mapper.getTypeFactory().constructMapType(HashMap.class,javaTypes.get(0),javaTypes.get(1));
			 javaTypes.remove(1);
			 javaTypes.remove(0);
			 javaTypes.add(0,typetmp);
		}else{
			javaTypes.add(0,SimpleType.construct(tmp));
		}
		
		// Recursion stops at the leftmost class, and by then the complete type is at the front of
		// javaTypes.
		if(classes.size()>1){
			return getMapListJavaType(classes.subList(0, classes.size()-1),javaTypes);
		}else{
			return javaTypes.get(0);
		}
		
	}
}
