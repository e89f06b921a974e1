/*
 * Checks that the diff editor, given an order and an edited deep copy of it, lists the differences
 * between the two without touching the original. It then checks that applying them brings the
 * original into line with the copy: a new title, a renamed item, a removed and an added item, and
 * a map entry set to null.
 */
package com.bravetec.dharma.commons.oge.diffEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravetec.dharma.commons.oge.ObjectGraphEditorTest.Item;
import com.bravetec.dharma.commons.oge.ObjectGraphEditorTest.Order;

import java.util.List;

import org.junit.Test;

public class DiffObjectGraphEditorTest {

    @Test
    public void listsAndAppliesDifferences() {
        DiffObjectGraphEditor ed = new DiffObjectGraphEditor();
        Order o = new Order();
        Item a = new Item("a", "A");
        o.items.add(a);
        o.items.add(new Item("b", "B"));
        o.byKey.put("a", a);

        Order c = (Order) ed.deepCopy(o);
        c.title = "second";
        c.items.get(0).name = "A2";
        c.items.remove(1);
        c.items.add(new Item("n", "N"));
        c.byKey.put("a", null);

        ed.generateDiffs(o, c);
        List<IModelObjectDifference> diffs = ed.getDifferences();
        ed.printDiffs("order", diffs);
        assertEquals(4, diffs.size());
        assertTrue(diffs.toString().contains("Changed title in order \"first\" to \"second\""));
        // Generating and printing the differences must leave the original as it was; only apply
        // changes it.
        assertEquals("first", o.title);

        ed.apply(o, c);
        assertEquals("second", o.title);
        assertEquals("[A2, N]", o.items.toString());
        assertEquals("{a=null}", o.byKey.toString());
    }
}
