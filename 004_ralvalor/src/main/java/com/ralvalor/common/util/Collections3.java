package com.ralvalor.common.util;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 集合工具：遍历、转换、过滤。转换和过滤的结果是新的集合，不是原集合的视图。
 */
public class Collections3 {

    /**
     * Calls back once per element, in iteration order, with the element's position from 0.
     */
    public static <T> void each(Iterable<T> iterable, ICallback<T> callback) {
        int idx = 0;
        for (T e : iterable) {
            callback.doWork(idx++, e);
        }
    }

    public static <F, T> Collection<T> transform(Collection<F> from, Function<? super F, ? extends T> function) {
        List<T> rst = new ArrayList<>(from.size());
        for (F e : from) {
            rst.add(function.apply(e));
        }
        return rst;
    }

    public static <T> Collection<T> filter(Collection<T> from, Predicate<? super T> predicate) {
        List<T> rst = new ArrayList<>();
        for (T e : from) {
            if (predicate.apply(e)) {
                rst.add(e);
            }
        }
        return rst;
    }
}
