package com.bravetec.dharma.commons.util;

/**
 * Base interface to the Dharma traversers. The visitor is called through the
 * visit method for each visited element.
 */
public interface Visitor<T> {
    /**
     * Declared to throw Throwable so visitors may throw anything. Traversers that call visit must
     * handle Throwable.
     */
    void visit(T element) throws Throwable;
}
