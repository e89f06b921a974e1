/*
 * Checks that copying an object graph through the XML serializer keeps each kind of value. This
 * covers list order and null elements, the key order and null values of a sorted map, and
 * primitive arrays both as attributes and as relationships. It also covers uuid and path
 * references, nested child objects and duplicate entries in a relationship list. A second copy,
 * made with the serializer's boolean flag set, checks that a list of path references holding only
 * null comes back equal.
 */
package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class DharmaXMLSerializerTest {

    /**
     * Test type with one field for each kind of value the serializer writes: attribute
     * collections, arrays and references, and relationships to objects, arrays, strings and paths.
     */
    @DharmaClass(registeredName = "testXmlNode")
    public static class Node extends AbstractDharmaObject {
        @DharmaAttribute(name = "tags") List<String> tags = new ArrayList<String>();
        @DharmaAttribute(name = "sorted") Map<String, String> sorted = new TreeMap<String, String>();
        @DharmaAttribute(name = "numbers") int[] numbers;
        @DharmaAttribute(name = "uuidRef") DharmaUuidReference uuidRef;
        @DharmaRelationship(name = "children", type = Node.class) List<Node> children = new ArrayList<Node>();
        @DharmaRelationship(name = "counts", type = int[].class) int[] counts;
        @DharmaRelationship(name = "names", type = String.class) List<String> names = new ArrayList<String>();
        @DharmaRelationship(name = "link", isRef = true, refType = DharmaRelationship.REF_TYPE.PATH, type = DharmaPathReference.class)
        DharmaPathReference link;
        @DharmaRelationship(name = "pathRefs", isRef = true, refType = DharmaRelationship.REF_TYPE.PATH, type = Node.class)
        List<Node> pathRefs = new ArrayList<Node>();
    }

    @Test
    public void exportThenImportGivesAnEqualGraph() throws Exception {
        DharmaClassRegistry.sharedInstance().registerClass(Node.class);
        Node root = new Node(), child = new Node();
        root.tags.add("x");
        root.tags.add("y");
        root.tags.add(null);
        root.sorted.put("z", "1");
        // Keys sort as strings, so the tree map orders them "10", "n", "z"; the key-order check
        // below fails if the copy loses that order.
        root.sorted.put("10", "2");
        root.sorted.put("n", null);
        root.numbers = new int[] {3, 1};
        root.uuidRef = new DharmaUuidReference("u-1");
        root.link = new DharmaPathReference("/a/b");
        child.tags.add("c");
        root.counts = new int[] {4, 2};
        root.names.add("x");
        // Two equal names check that duplicates in a relationship list are kept, not merged.
        root.names.add("x");
        root.children.add(child);

        Node copy = (Node) new DharmaXMLSerializer().copyObject(root);
        assertEquals(root.tags, copy.tags);
        // Key lists are compared on their own because map equality ignores order.
        assertEquals(new ArrayList<String>(root.sorted.keySet()), new ArrayList<String>(copy.sorted.keySet()));
        assertEquals(root.sorted, copy.sorted);
        assertArrayEquals(root.numbers, copy.numbers);
        assertEquals(root.uuidRef, copy.uuidRef);
        assertEquals(root.link, copy.link);
        assertEquals(child.tags, copy.children.get(0).tags);
        assertArrayEquals(root.counts, copy.counts);
        assertEquals(root.names, copy.names);

        Node refs = new Node();
        // A list whose only element is a null path reference tests the case of a reference with no
        // target.
        refs.pathRefs.add(null);
        assertEquals(refs.pathRefs, ((Node) new DharmaXMLSerializer(true).copyObject(refs)).pathRefs);
    }
}
