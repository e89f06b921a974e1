package com.bravetec.dharma.commons.util;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    /**
     * All of the first list, then each item of the second that is equivalent to none of the first.
     */
    public static <T> List<T> merge(List<T> first, List<T> second, IEquivalence<T> equivalence) {
        List<T> result = new ArrayList<T>();
        if (first != null) {
            result.addAll(first);
        }
        if (second != null) {
            int firstSize = result.size();
            for (T item : second) {
                boolean found = false;
                for (int i = 0; i < firstSize && !found; i++) {
                    found = equivalence.equivalent(result.get(i), item);
                }
                if (!found) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
