/*
 * Null-tolerant array helpers: a null array counts as empty and iterates as nothing.
 */
package com.bravetec.dharma.commons.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isArray(Object o) {
        return o != null && o.getClass().isArray();
    }

    public static <T> Iterator<T> iterator(T[] array) {
        // The iterator reads the array itself through Arrays.asList, so remove is unsupported and
        // writes to the array show up.
        return array == null ? Collections.<T>emptyList().iterator() : Arrays.asList(array).iterator();
    }
}
