/*
 * Callback interface whose one method receives an int index together with an element of type T.
 */
package com.ralvalor.common.util;

public interface ICallback<T> {
    void doWork(int idx,T e);

}
