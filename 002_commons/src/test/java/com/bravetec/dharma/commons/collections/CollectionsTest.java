/*
 * Exercises TreeNode's iteration order and merge, and list wrappers whose lookups must follow the
 * wrapped list through inserts, removals and sets.
 */
package com.bravetec.dharma.commons.collections;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class CollectionsTest {

    /**
     * Collects node data in the order the tree's iterator yields nodes, so the expected lists
     * below spell out that order.
     */
    private static List<String> walk(TreeNode<String> root) {
        List<String> seen = new ArrayList<String>();
        for (Iterator<TreeNode<String>> it = root.iterator(); it.hasNext();) {
            seen.add(it.next().getData());
        }
        return seen;
    }

    @Test
    public void treeNodeIteratesBreadthFirstAndMerges() {
        TreeNode<String> r = new TreeNode<String>("r");
        TreeNode<String> a = new TreeNode<String>("a");
        r.add(a);
        r.add(new TreeNode<String>("b"));
        a.add(new TreeNode<String>("c"));
        // The order is breadth-first: the root, then its children a and b in insertion order, then
        // a's child c.
        assertEquals(Arrays.asList("r", "a", "b", "c"), walk(r));

        TreeNode<String> other = new TreeNode<String>("ignored");
        TreeNode<String> otherA = new TreeNode<String>("a");
        otherA.add(new TreeNode<String>("d"));
        other.add(otherA);
        other.add(new TreeNode<String>("e"));
        // Merge ignores the other root's data. It matches child a by data and adds d under the
        // existing a, and it appends the unmatched e after b, giving r, a, b, e, c, d.
        r.merge(other);
        assertEquals(Arrays.asList("r", "a", "b", "e", "c", "d"), walk(r));
    }

    @Test
    public void listWrappersKeepTheirIndexInStep() {
        RandomAccessListWrapper<String> l = new RandomAccessListWrapper<String>(new LinkedList<String>());
        l.addAll(Arrays.asList("a", "b", "c"));
        // Trace: [a, b, c] becomes [a, x, b, c], then [x, b, c], then [x, b, y].
        l.add(1, "x");
        l.remove(0);
        l.set(2, "y");
        assertEquals(Arrays.asList("x", "b", "y"), l);
        assertEquals("b", l.get(1));
        assertEquals("y", l.get(2));
        l.remove("b");
        assertEquals("y", l.get(1));

        UniqueIndexListWrapper<String> u = new UniqueIndexListWrapper<String>(new LinkedList<String>());
        u.addAll(Arrays.asList("a", "b", "c"));
        u.add(0, "z");
        // Inserting z at the front moves b from index 1 to 2, so the index has to shift with the
        // list.
        assertEquals(2, u.indexOf("b"));
        assertEquals(-1, u.indexOf("q"));
    }
}
