package com.bravetec.dharma.commons.concurrent;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A thread-safe list that may be appended to while it is iterated: iterators walk by index and see
 * the elements added meanwhile. It also serves as a blocking queue ({@link #offer}, {@link #take}).
 */
public class ConcurrentLinkedList<E> extends AbstractList<E> {

    private final List<E> items = new ArrayList<E>();

    @Override
    public synchronized E get(int index) {
        return items.get(index);
    }

    @Override
    public synchronized int size() {
        return items.size();
    }

    @Override
    public synchronized void add(int index, E element) {
        items.add(index, element);
        notifyAll();
    }

    public synchronized boolean offer(E element) {
        return add(element);
    }

    /**
     * Removes and returns the first element, waiting until there is one.
     */
    public synchronized E take() throws InterruptedException {
        while (items.isEmpty()) {
            wait();
        }
        return items.remove(0);
    }
}
