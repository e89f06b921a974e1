package com.bravetec.dharma.commons.collections;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.HashMap;
import java.util.List;

/**
 * This List wrapper requires that list elements are implementing {@link Object#hashCode()} and
 * {@link Object#equals(Object)}. "In turn" this class provides a faster implementation for
 * {@link #indexOf(Object)} (if lists are not RandomAccess). 
 *
 * @param <E> The list element type
 */
public class UniqueIndexListWrapper<E> extends RandomAccessListWrapper<E> {
    
    private static final long serialVersionUID = 6944883900814998044L;
    
    public UniqueIndexListWrapper(List<E> delegate) {
        // A bimap refuses the same value under two keys. In non-RandomAccess mode, list elements
        // must therefore be distinct by equals.
        super(delegate, HashBiMap.<Integer, E>create(new HashMap<Integer, E>()));
    }

    @Override
    public int indexOf(Object element) {
        // A RandomAccess delegate has no index and falls back to a linear search.
        if (randomAccess) return super.indexOf(element);
        BiMap<Integer, E> uindex = (BiMap<Integer, E>) elemIndex;
        BiMap<E, Integer> inverse = uindex.inverse();
        // Inverse lookup avoids a scan. A missing element gives -1, as List.indexOf does.
        Integer pos = inverse.get(element);
        return pos == null ? -1 : pos.intValue();
    }

}
