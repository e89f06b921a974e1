package com.bravetec.dharma.commons.util;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Functors to provide generic operations on Sets.
 */
public class SetUtils {

    /**
     * Finds the intersection of two sets from set1 and set2.
     * 
     * @param set1 the left Set.
     * @param set2 the right Set.
     * @param functor <code><T></code> that compares T instances to determine if
     *        they should be included in the result set.
     * @return the intersection of the two sets.
     */
    public static <T> Set<T> intersection(Set<T> set1, Set<T> set2, IEquivalence<T> functor) {
        // Elements come from set1, and the result keeps set1's iteration order.
        LinkedHashSet<T> result = new LinkedHashSet<T>();
        for (T firstT : set1) {
            for (T secondT : set2) {
                if (functor.equivalent(firstT, secondT)) {
                    // One match is enough, so each set1 element is added at most once. The cost is
                    // up to size(set1) * size(set2) calls to the functor.
                    result.add(firstT);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds the intersection of two sets from set1 and set2.
     * 
     * @param set1 the left Set.
     * @param set2 the right Set.
     * @return the intersection of the two sets.
     */
    public static <T> Set<T> intersection(Set<T> set1, Set<T> set2) {
        IEquivalence<T> functor = new IEquivalence<T>() {
            public boolean equivalent(T first, T second) {
                // The identity test comes first, so two nulls count as equal.
                return ((first == second) || first.equals(second));
            }
        };
        return intersection(set1, set2, functor);
    }

    /**
     * Finds the difference between two sets from set1 and set2.
     * 
     * @param set1 the left Set.
     * @param set2 the right Set.
     * @param functor <code><T></code> that compares T instances to determine if
     *        they should be removed from the result set.
     * @return the difference between the two sets.
     */
    public static <T> Set<T> difference(Set<T> set1, Set<T> set2, IEquivalence<T> functor) {
        // This works on a copy, so neither input is modified. Surviving elements keep set1's
        // order.
        LinkedHashSet<T> result = new LinkedHashSet<T>(set1);
        for (T secondT : set2) {
            for (Iterator<T> iter = result.iterator(); iter.hasNext();) {
                T firstT = iter.next();
                if (functor.equivalent(firstT, secondT)) {
                    // Each set2 element removes only the first equivalent entry. With a
                    // case-insensitive functor, set1 {a, A} minus set2 {a} leaves {A}.
                    iter.remove();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds the difference between two sets from set1 and set2.
     * 
     * @param set1 the left Set.
     * @param set2 the right Set.
     * @return the difference between the two sets.
     */
    public static <T> Set<T> difference(Set<T> set1, Set<T> set2) {
        IEquivalence<T> functor = new IEquivalence<T>() {
            public boolean equivalent(T first, T second) {
                return ((first == second) || first.equals(second));
            }
        };
        return difference(set1, set2, functor);
    }
}
