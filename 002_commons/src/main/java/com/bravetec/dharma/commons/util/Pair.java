/*
 * Holds two immutable values of any types as a serializable pair that compares by both values,
 * nulls included.
 */
package com.bravetec.dharma.commons.util;

import java.io.Serializable;

public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        // Null-safe on each side: ("a", null) equals ("a", null). Only the values are compared,
        // not the generic types.
        return StringUtils.equals(first, p.first) && StringUtils.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since equal pairs have equal parts and so equal hashes; a null part
        // counts as 0.
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
