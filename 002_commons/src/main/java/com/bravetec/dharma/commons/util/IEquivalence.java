package com.bravetec.dharma.commons.util;

/**
 * Tells whether two objects stand for the same thing.
 */
public interface IEquivalence<T> {

    boolean equivalent(T first, T second);
}
