/*
 * Declares a single conversion from a value of type T to one of type V.
 */
package com.bravetec.dharma.commons.util;

public interface ITransformer<T, V>
{
    public  V transform(T value);
}
