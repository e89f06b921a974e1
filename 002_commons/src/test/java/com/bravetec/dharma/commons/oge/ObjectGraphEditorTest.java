/*
 * Checks deep copying of an annotated object graph, editing the copy, and applying those edits
 * back onto the original objects. Identity fields tie copies to originals, SuppressCopy fields
 * stay null in copies, and deep ToOne and ToMany references are copied through fields, lists, maps
 * and arrays. One set of checks runs against two editors, and a cyclic graph is copied by two
 * more.
 */
package com.bravetec.dharma.commons.oge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.bravetec.dharma.commons.oge.annotations.EntityAttribute;
import com.bravetec.dharma.commons.oge.annotations.Identity;
import com.bravetec.dharma.commons.oge.annotations.SuppressCopy;
import com.bravetec.dharma.commons.oge.annotations.ToMany;
import com.bravetec.dharma.commons.oge.annotations.ToOne;
import com.bravetec.dharma.commons.oge.diffEditor.DiffObjectGraphEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class ObjectGraphEditorTest {

    public static class Item {
        @Identity public String id;
        @EntityAttribute public String name;
        public Item() {
        }
        public Item(String id, String name) {
            this.id = id;
            this.name = name;
        }
        public String toString() {
            return name;
        }
    }

    public static class Order {
        @Identity public String id = "o1";
        @EntityAttribute public String title = "first";
        @SuppressCopy public String cache;
        @ToOne(copyType = "deep") public Item main = new Item("m", "main");
        @ToMany(copyType = "deep") public List<Item> items = new ArrayList<Item>();
        @ToMany(copyType = "deep") public Map<String, Item> byKey = new HashMap<String, Item>();
        @ToMany(copyType = "deep") public Item[] array;
        public String toString() {
            return title;
        }
    }

    @Test
    public void copiesAndAppliesEditedGraphs() {
        check(ObjectGraphEditorFactory.createOGE());
        check(new BroadObjectGraphEditor());
        Order o = new Order();
        IObjectGraphEditor none = ObjectGraphEditorFactory.createNoCopyOGE();
        // The no-copy editor hands back the original from both deepCopy and apply.
        assertSame(o, none.deepCopy(o));
        assertSame(o, none.apply(o, new Order()));
    }

    private static void check(IObjectGraphEditor ed) {
        Order o = new Order();
        Item a = new Item("a", "A"), b = new Item("b", "B");
        // The null checks that empty list slots survive. Sharing a across the list, the map and
        // the array checks that the copy shares one clone of it too.
        o.items.addAll(Arrays.asList(a, null, b));
        o.byKey.put("a", a);
        o.byKey.put("b", b);
        o.array = new Item[] {a, b};
        o.cache = "cached";
        // Kept to prove that apply edits the original list in place rather than replacing it.
        List<Item> items = o.items;

        Order c = (Order) ed.deepCopy(o);
        // The clone map links each copy back to its original.
        assertSame(o, ed.getCloneMap().getOriginal(c));
        Item ca = c.items.get(0);
        assertNotSame(a, ca);
        // The same original reaches the same clone through the list and through the map.
        assertSame(ca, c.byKey.get("a"));
        assertNull(c.cache);

        c.title = "second";
        c.main.name = "main2";
        ca.name = "A2";
        Item n = new Item("n", "N");
        // Edits on the copy: drop b at index 2, put the new n first, swap b for n in the map, and
        // rebuild the array from b's clone and n.
        c.items.remove(2);
        c.items.add(0, n);
        c.byKey.remove("b");
        c.byKey.put("n", n);
        c.array = new Item[] {c.array[1], n};

        assertSame(o, ed.apply(o, c));
        assertEquals("second", o.title);
        assertEquals("main2", o.main.name);
        assertSame(items, o.items);
        // Trace: the copy's list became [n, clone of a, null], so the original list now holds N,
        // A2 and null, with a itself in place of its clone and a new Item for n.
        assertEquals("[N, A2, null]", o.items.toString());
        assertSame(a, o.items.get(1));
        assertNotSame(n, o.items.get(0));
        assertEquals("{a=A2, n=N}", new TreeMap<String, Item>(o.byKey).toString());
        assertEquals("[B, N]", Arrays.toString(o.array));
        // Array entries are mapped back to originals too, so b's clone becomes b.
        assertSame(b, o.array[0]);
    }

    public static class Node {
        @ToOne(copyType = "deep") public Node other;
    }

    @Test
    public void copiesCycleOfPlainObjects() {
        Node a = new Node();
        a.other = new Node();
        // a and a.other point at each other, so a copier that did not track visited objects would
        // never finish.
        a.other.other = a;
        for (IObjectGraphEditor ed : new IObjectGraphEditor[] {ObjectGraphEditorFactory.createOGE(), new DiffObjectGraphEditor()}) {
            Node c = (Node) ed.deepCopy(a);
            assertNotSame(a, c);
            // The cycle in the copy closes on the copy of a, not on the original.
            assertSame(c, c.other.other);
        }
    }
}
