/*
 * Tells whether an object holds no content: null, a zero-length String, a zero-length array, or an
 * empty Collection, Map or Android sparse array. Any other non-null object counts as non-empty.
 */
package com.dalneno.android.common.util;

import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class EmptyUtils {
    /**
     * 判断一个对象是否为空
     * @param object 要判断的数组,对象
     * @return 是否为空
     */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        // Only length is checked, so a whitespace string such as " " is not empty.
        if (object instanceof String && object.toString().length() == 0) {
            return true;
        }
        // Array.getLength works for primitive and object arrays alike; an array holding only nulls
        // still has a length and is not empty.
        if (object.getClass().isArray() && Array.getLength(object) == 0) {
            return true;
        }
        if (object instanceof Collection<?>
                && ((Collection<?>) object).isEmpty()) {
            return true;
        }
        if (object instanceof Map<?, ?>
                && ((Map<?, ?>) object).isEmpty()) {
            return true;
        }
        if (object instanceof SparseArray<?>
                && ((SparseArray<?>) object).size() == 0) {
            return true;
        }
        if (object instanceof SparseBooleanArray
                && ((SparseBooleanArray) object).size() == 0) {
            return true;
        }
        if (object instanceof SparseIntArray
                && ((SparseIntArray) object).size() == 0) {
            return true;
        }

        return false;
    }

    /**
     * 判断对象是否非空
     * @param object 要判断的对象
     * @return 是否为非空
     */
    public static  boolean isNotEmpty(Object object) {
        return !isEmpty(object);
    }

}
