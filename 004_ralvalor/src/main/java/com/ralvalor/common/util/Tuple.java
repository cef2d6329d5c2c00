package com.ralvalor.common.util;

/**
 * 二元组：两个值一起返回或传递
 */
public class Tuple<A, B> {

    private final A a;

    private final B b;

    public Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }

    @Override
    public String toString() {
        return "Tuple{" +
                "a=" + a +
                ", b=" + b +
                '}';
    }
}
