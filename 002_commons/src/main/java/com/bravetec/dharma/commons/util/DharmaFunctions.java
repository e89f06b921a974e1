/*
 * Supplies a Guava identity Function; the Class argument only fixes the type parameter and must
 * not be null.
 */
package com.bravetec.dharma.commons.util;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

public class DharmaFunctions {

    public static final <V> Function<V,V> identity(final Class<V> dummy) {
        Preconditions.checkNotNull(dummy);
        return new Function<V,V>() {
            @Override
            public V apply(final V from) {
                return from;
            }
        };
    }

}
