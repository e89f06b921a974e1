package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.collections.TreeNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class DharmaObjectUtils {

    /**
     * This method returns a name for a dharma object based on the given baseName that is unique amongst the given list.
     * 
     * @param propName
     *            the name of the attribute holding the name of the object.
     * @param baseName
     *            the base name for the object. If this name is already taken by another object in the list, the returned
     *            name will be baseName plus some integer suffix.
     * @param list
     *            the list of objects from which this new name should be unique.
     * @return the unique name.
     */
    public static String getUniqueName(String propName, String baseName, List<? extends AbstractDharmaObject> list) {
        // Every rename restarts the scan from the first entry, so earlier entries are checked
        // again. With baseName "Flow" and a list holding "Flow" and "Flow 1", this returns "Flow
        // 2". An empty list returns baseName unchanged.
        boolean unique = false;
        int i = 1;
        String name = baseName;
        while (!unique) {
            unique = true;
            for (AbstractDharmaObject nmo : list) {
                // The attribute must hold a String or null; any other type fails this cast.
                String nmoname = (String) nmo.getAttributeValue(propName);
                if (name.equals(nmoname)) {
                    name = baseName + " " + i++;
                    unique = false;
                    break;
                }
            }
        }
        return name;
    }

    /**
     * The first summary that yields a chain sets the root. Later summaries whose top ancestor
     * differs from that root are skipped. An empty list returns null.
     */
    public static TreeNode<String> getHierarchyAsTree(List<ObjectSummary> objects, MetaDataRetriever retriever) {
        TreeNode<String> root = null;
        for (ObjectSummary summary : objects) {
            if (root == null) {
                root = getAncestorHierarchy(retriever, summary);
            } else {
                addToTree(retriever, root, summary);
            }
        }
        return root;
    }

    /**
     * Same rules as the summary variant: the first object fixes the root, and objects under
     * another top ancestor are left out.
     */
    public static TreeNode<String> getHierarchyAsTree(List<IDharmaObject> objects) {
        TreeNode<String> root = null;
        for (IDharmaObject obj : objects) {
            if (root == null) {
                root = getAncestorHierarchy(obj);
            } else {
                addToTree(root, obj);
            }
        }
        return root;
    }

    public static TreeNode<String> getAncestorHierarchy(IDharmaObject object) {
        if (object == null) {
            return null;
        }
        // The topmost ancestor sits on top of the stack. For C under B under A, the pops give A,
        // B, C and build the chain A, B, C.
        Deque<String> nodeStack = walkParentHierarchy(object);
        if (nodeStack.isEmpty()) {
            return null;
        }
        TreeNode<String> tree = new TreeNode<String>(nodeStack.pop());
        TreeNode<String> root = tree;
        while (!nodeStack.isEmpty()) {
            TreeNode<String> node = new TreeNode<String>(nodeStack.pop());
            tree.add(node);
            tree = node;
        }
        return root;
    }

    private static TreeNode<String> getAncestorHierarchy(final MetaDataRetriever metaDataRetriever,
            final ObjectSummary object) {
        if (object == null) {
            return null;
        }
        Deque<String> nodeStack = walkParentHierarchy(metaDataRetriever, object);
        if (nodeStack.isEmpty()) {
            return null;
        }
        String root = nodeStack.pop();
        TreeNode<String> tree = new TreeNode<String>(root);
        TreeNode<String> rootNode = tree;
        while (!nodeStack.isEmpty()) {
            TreeNode<String> node = new TreeNode<String>(nodeStack.pop());
            tree.add(node);
            tree = node;
        }
        return rootNode;
    }

    private static void addToTree(final MetaDataRetriever retriever, final TreeNode<String> root,
            final ObjectSummary object) {
        Deque<String> nodeStack = walkParentHierarchy(retriever, object);
        if (nodeStack.isEmpty()) {
            return;
        }
        String rootUuid = nodeStack.pop();
        // Only chains sharing the tree's root UUID are merged in.
        if (rootUuid != null && rootUuid.equals(root.getData())) {
            traverseDown(root, nodeStack);
        }
    }

    private static void addToTree(final TreeNode<String> root, final IDharmaObject object) {
        Deque<String> nodeStack = walkParentHierarchy(object);
        // The stack is never empty here because the object's own UUID is always pushed first.
        String rootUuid = nodeStack.pop();
        if (rootUuid != null && rootUuid.equals(root.getData())) {
            traverseDown(root, nodeStack);
        }
    }

    /**
     * Descends through children whose UUID matches the next entry and adds the first unmatched
     * UUID, and the rest of the chain below it, under the current node. A chain already in the
     * tree adds nothing.
     */
    private static void traverseDown(final TreeNode<String> parent, Deque<String> currentStack) {
        if (currentStack.isEmpty()) {
            return;
        }
        String childUuid = currentStack.pop();
        List<TreeNode<String>> children = parent.getChildren();
        TreeNode<String> child = null;
        boolean matched = false;
        for (TreeNode<String> c : children) {
            if (childUuid.equals(c.getData())) {
                matched = true;
                child = c;
                break;
            }
        }
        if (matched) {
            traverseDown(child, currentStack);
        } else {
            TreeNode<String> node = new TreeNode<String>(childUuid);
            parent.add(node);
            traverseDown(node, currentStack);
        }
    }

    private static Deque<String> walkParentHierarchy(IDharmaObject object) {
        Deque<String> nodeStack = new ArrayDeque<String>();
        // Every UUID in the chain must be non-null, since ArrayDeque rejects null elements.
        nodeStack.push(object.getDharmaUuid());
        IDharmaObject parent = object.getDharmaParentObject();
        while (parent != null) {
            nodeStack.push(parent.getDharmaUuid());
            parent = parent.getDharmaParentObject();
        }
        return nodeStack;
    }

    private static Deque<String> walkParentHierarchy(final MetaDataRetriever retriever, ObjectSummary object) {
        Deque<String> nodeStack = new ArrayDeque<String>();
        if (object == null || object.getObjectUuid() == null) {
            return nodeStack;
        }
        nodeStack.push(object.getObjectUuid());
        String parentUuid = object.getObjectParentUuid();
        // The walk ends at a null parent UUID or a parent the retriever cannot resolve.
        ObjectSummary parent = parentUuid == null ? null : retriever.getMetaData(parentUuid);
        while (parent != null) {
            nodeStack.push(parent.getObjectUuid());
            parentUuid = parent.getObjectParentUuid();
            parent = parentUuid == null ? null : retriever.getMetaData(parentUuid);
        }
        return nodeStack;
    }
}
