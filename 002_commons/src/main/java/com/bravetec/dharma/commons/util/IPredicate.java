package com.bravetec.dharma.commons.util;

/**
 *
 * Predicate interface 
 *
 * @param <T> type of the evaluated object
 */
public interface IPredicate<T> {
    
    /**
     * Evaluate predicate 
     * @param object the object to evaluate
     * @return true if the object satisfies the predicate
     */
    boolean evaluate( T object );
}
