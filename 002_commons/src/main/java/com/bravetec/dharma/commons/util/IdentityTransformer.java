package com.bravetec.dharma.commons.util;

/**
 * Does absolutely nothing: returns the source unchanged.
 */
public final class IdentityTransformer<T> implements ITransformer<T, T>
{
    /**
     * Returns the same reference, not a copy, of source.
     */
    @Override
    public T transform(T source)
    {
        return source;
    }
}
