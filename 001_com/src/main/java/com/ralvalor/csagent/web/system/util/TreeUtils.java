/*
 * Turns a flat list into a forest of trees. The first pass indexes each item by its id in a hash
 * map, and the second attaches each item to its parent's child list. Items with a blank parent id
 * become the returned roots. The caller's TreeUnit reads ids and parent ids and exposes a child
 * list that can be added to.
 */
package com.ralvalor.csagent.web.system.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ralvalor.csagent.util.Collections3;
import com.ralvalor.csagent.util.ICallback;

import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class TreeUtils {
	public interface TreeUnit<T> {
		/**
		 * 获取当前对象ID
		 */
		public String getId(T t);
		/**
		 * 获取当前对象父亲ID
		 */
		public String getParentId(T t);
		/**
		 * 获取当前对象子对象数组
		 */
		public List<T> getChildren(T t);
	}

	/**
	 * 对象封装成树状结构.
	 * 
	 * @param list
	 * @param unit
	 * @return
	 */
	public static <T> List<T> buildTree(List<T> list, final TreeUnit<T> unit) {
		final List<T> rst = Lists.newArrayList();
		final Map<String, T> map = Maps.newHashMap();
		// 组合一个hash图,防止递归扫描(暴力扫描完全来不起)
		Collections3.each(list, new ICallback<T>() {
			@Override
			public void doWork(int index, T t) {
				// With duplicate ids the later item replaces the earlier one in the map, so
				// children attach to the last one listed.
				map.put(unit.getId(t), t);
			}
		});

		Collections3.each(list, new ICallback<T>() {
			@Override
			public void doWork(int index, T t) {
				String parentId = unit.getParentId(t);
				if (StringUtils.hasText(parentId)) {
					T parent = map.get(parentId);
					// An item whose parent id matches no item in the list is dropped: it is
					// neither attached to a parent nor returned as a root.
					if (parent != null) {
						unit.getChildren(parent).add(t);
					}
				} else {
					rst.add(t);
				}
			}
		});
		map.clear();

		return rst;
	}
}
