/*
 * Holds a tree of nodes, each with a data value and an ordered child list, and walks it breadth
 * first through NodeIterator. Equality and hashing use only the data, so child lookups by
 * contains, remove and merge match nodes by data and ignore their subtrees. merge grafts another
 * tree's children onto this one, descending wherever data matches.
 */
package com.bravetec.dharma.commons.collections;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Simple tree structure that can be used to display a typical tree model with leaves and iterate over it
 */
public class TreeNode<T> implements Serializable {
    
    private static final long serialVersionUID = -7560409880483694224L;
    private List<TreeNode<T>> children = new ArrayList<TreeNode<T>>();
    private T data;

    public TreeNode(T data) {
        // A null value also fails this instanceof test, so construction never yields null data;
        // only setData can introduce it, which toString, hashCode and equals allow for.
        if (!(data instanceof Serializable)) {
            throw new IllegalArgumentException("data is not serializable");
        }
        this.data = data;
    }

    public void add(TreeNode<T> child) {
        children.add(child);
    }

    public void addAll(Collection<TreeNode<T>> children) {
        for (TreeNode<T> child : children) {
            // A child whose data equals an existing child's is skipped, though add itself allows
            // such duplicates.
            if (!this.children.contains(child)) {
                this.children.add(child);
            }
        }
    }

    public boolean removeChild(TreeNode<T> child) {
        return children.remove(child);
    }

    public List<TreeNode<T>> getChildren() {
        // The wrapper is a read-only view, so later adds and removes on this node show through it.
        return Collections.unmodifiableList(children);
    }

    public int getChildCount() {
        return children.size();
    }

    public Iterator<TreeNode<T>> iterator() {
        return new NodeIterator<T>(this);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data == null ? "" : data.toString();
    }

    private static final class NodeIterator<T> implements Iterator<TreeNode<T>> {
        List<TreeNode<T>> current;
        Deque<Iterator<TreeNode<T>>> queue = new ArrayDeque<Iterator<TreeNode<T>>>();

        public NodeIterator(final TreeNode<T> node) {
            // Seeds the queue with a one-shot iterator that yields the start node once, so the
            // root is visited first.
            queue.addFirst(new Iterator<TreeNode<T>>() {
                boolean visited = false;

                public boolean hasNext() {
                    return !visited;
                }

                public TreeNode<T> next() {
                    visited = true;

                    return node;
                }

                public void remove() {}
            });
        }

        public boolean hasNext() {
            return !queue.isEmpty();
        }

        public TreeNode<T> next() {
            Iterator<TreeNode<T>> iter = queue.peekFirst();
            TreeNode<T> result = iter.next();

            // An exhausted iterator leaves the queue; hasNext turns false once none remain, and
            // callers must check it because peekFirst then returns null.
            if (!iter.hasNext()) {
                queue.removeFirst();
            }
            if (result.children.size() > 0) {
                // Child iterators join the tail, giving breadth-first order: R with children A and
                // B, where A has child C, yields R, A, B, C.
                queue.offerLast(result.children.iterator());
            }
            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Merges the tree defined by the given TreeNode in
     * @param otherTreeNode the other TreeNode which nodes to merge into this TreeNode.
     * @return This TreeNode
     */
    public TreeNode<T> merge(TreeNode<T> otherTreeNode) {
        if (otherTreeNode == null) {
            return this;
        }

        // Children keyed by data; if several share data, the map keeps the last, and only that one
        // receives merges.
        Map<T, TreeNode<T>> myChildrenMap = getChildrenAsMap();

        for (TreeNode<T> c : otherTreeNode.children) {
            TreeNode<T> myChild = myChildrenMap.get(c.getData());
            if (null != myChild) {
                myChild.merge(c);
            }
            else {
                // The other tree's node is added as is, so the same subtree is then reachable from
                // both trees.
                children.add(c);
            }
        }
        return this;
    }

    private Map<T, TreeNode<T>> getChildrenAsMap() {
        Map<T, TreeNode<T>> childrenMap = new HashMap<T, TreeNode<T>>();

        for (TreeNode<T> child : children) {
            childrenMap.put(child.getData(), child);
        }

        return childrenMap;
    }

    @Override
    public int hashCode() {
        int result = 0;

        if (data != null) {
            result = data.hashCode();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof TreeNode<?>)) {
            return false;
        }
        TreeNode<T> second = (TreeNode<T>) other;
        return data == second.data || (data != null && data.equals(second.data));
    }

}
