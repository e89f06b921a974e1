/*
 * Presents a List whose get(int) avoids walking a delegate that lacks RandomAccess: each mutating
 * override first forwards to the delegate through ForwardingList and then updates a
 * position-to-element map, so the map mirrors the delegate only while every change goes through
 * this wrapper. For RandomAccess delegates the map is absent and every call is simply forwarded.
 * The private reindex step rebuilds map entries from a given position onward after any change that
 * shifts positions.
 */
package com.bravetec.dharma.commons.collections;

import com.google.common.collect.ForwardingList;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

/**
 * If during construction time the delegate list implements {@link RandomAccess}, this wrapper
 * returns the {@link List#get(int)} result from the delegate, otherwise it maintains an internal
 * index from indices to elements, so that {@link #get(int)} does not have to walk the delegate.
 *
 * @param <E> The list element type
 */
public class RandomAccessListWrapper<E> extends ForwardingList<E> {
    
    private static final long serialVersionUID = 4161719408626222500L;
    /**
     * Maps each position to its element; null when the delegate is RandomAccess, and a subclass
     * may supply its own map type through the protected constructor.
     */
    protected final Map<Integer, E> elemIndex;
    protected final boolean randomAccess;
    protected final List<E> delegate;
    
    public RandomAccessListWrapper(List<E> delegate) {
        this(delegate, delegate instanceof RandomAccess ? null : new HashMap<Integer, E>());
    }
    
    protected RandomAccessListWrapper(List<E> delegate, Map<Integer, E> elemIndex) {
        this.delegate = delegate;
        this.randomAccess = delegate instanceof RandomAccess;
        if (!randomAccess) {
            this.elemIndex = elemIndex;
            // Indexes the elements already in the delegate, so wrapping a filled list works from
            // the start.
            reindex(0);
        }
        else {
            // Any map passed in is dropped here, since get reads the delegate directly.
            this.elemIndex = null;
        }
    }
    protected List<E> delegate() {
        return delegate;
    }
    
    @Override
    public void add(int index, E element) {
        super.add(index, element);
        if (randomAccess) return;
        // Inserting shifts every later element up by one, so entries from index onward are
        // rebuilt.
        reindex(index);
    }
    
    @Override
    public boolean addAll(int index, Collection<? extends E> elements) {
        boolean result = super.addAll(index, elements);
        if (randomAccess) return result;
        reindex(index);
        return result;
    }
    
    @Override
    public E get(int index) {
        return randomAccess ? super.get(index) : elemIndex.get(index);
    }
    
    @Override
    public E remove(int index) {
        E oldE = super.remove(index);
        if (randomAccess) return oldE;
        E indexedE = elemIndex.remove(index);
        assert(oldE == indexedE);
        // For [a, b, c], remove(0) drops key 0 and reindex(0) rewrites the map to {0=b, 1=c},
        // clearing the stale key 2.
        reindex(index);
        return oldE;
    }
    
    @Override
    public boolean remove(Object element) {
        // Goes through remove(int), so the index is rebuilt from the removed position.
        int index = indexOf(element);
        if (index < 0) return false;
        remove(index);
        return true;
    }
    
    @Override
    public E set(int index, E element) {
        E oldE = super.set(index, element);
        if (randomAccess) return oldE;
        // Replacing keeps all positions, so one map entry is updated without reindexing.
        E indexedE = elemIndex.put(index, element);
        assert(oldE == indexedE);
        return oldE;
    }
    
    @Override
    public boolean add(E element) {
        super.add(element);
        if (randomAccess) return true;
        elemIndex.put(size() - 1, element);
        return true;
    }
    
    @Override
    public boolean addAll(Collection<? extends E> collection) {
        if (randomAccess) return super.addAll(collection);
        return addAll(size(), collection);
    }
    
    @Override
    public void clear() {
        super.clear();
        if (!randomAccess) elemIndex.clear();
    }
    
    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean result = super.removeAll(collection);
        if (randomAccess) return result;
        // Removals may happen at any positions, so the whole index is rebuilt.
        reindex(0);
        return result;
    }
    
    @Override
    public boolean retainAll(Collection<?> c) {
        boolean result = super.retainAll(c);
        if (randomAccess) return result;
        reindex(0);
        return result;
    }
    
    // Rebuilds the index entries from fromIndex up to the end of the list.
    private void reindex(int fromIndex) {
        for (Iterator<Integer> keys = elemIndex.keySet().iterator(); keys.hasNext();) {
            if (keys.next() >= fromIndex) keys.remove();
        }
        int pos = fromIndex;
        // Iterating the sublist skips the unchanged prefix; from zero the whole wrapper is walked.
        for (E elem : fromIndex > 0 ? subList(fromIndex, size()) : this) {
            elemIndex.put(pos++, elem);
        }
    }
}
