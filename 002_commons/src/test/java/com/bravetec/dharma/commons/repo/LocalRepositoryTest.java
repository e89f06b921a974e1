/*
 * Tests the local file repository with a folder-like test item that has a name, a note and an id
 * reference to another item. The main test adds three items and follows the path and the reference
 * in both directions. It saves and moves one item to build three versions, rolls back one delete
 * and commits another, then walks the store to list what remains. Two smaller tests check that
 * cloning gives a new uuid with the same values, and that a hierarchy built from two leaves keeps
 * both ancestor chains. Other tests reuse the item type and the admin and open helpers.
 */
package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.bravetec.dharma.commons.collections.TreeNode;
import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;
import com.bravetec.dharma.commons.security.DharmaAuthentication;
import com.bravetec.dharma.commons.security.GroupTemplate;
import com.bravetec.dharma.commons.security.IDharmaAuthentication;
import com.bravetec.dharma.commons.security.IGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalRepositoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The name is returned as the object's repository name, so it sets the path, and every item
     * asks to be indexed, which lets NAME: searches find it. The ref relationship stores the
     * target item by id as an external reference.
     */
    @DharmaClass(registeredName = "testItem", isFolder = true)
    public static class Item extends AbstractDharmaObject {
        @DharmaAttribute(name = "name") String name;
        @DharmaAttribute(name = "note") String note;
        @DharmaRelationship(name = "ref", isRef = true, isExternalRef = true, refType = DharmaRelationship.REF_TYPE.ID, type = Item.class)
        Item ref;

        public Item() {}
        public Item(String name, Item parent) {
            this.name = name;
            // The parent set here places the item under it, so c created under a is found at /a/c.
            setDharmaParentObject(parent);
        }
        @Override public String getDharmaName() { return name; }
        @Override public boolean shouldIndex(boolean embedded) { return true; }
    }

    /**
     * Builds an authentication for user "admin" with an empty password and the administrator group
     * template; the repository tests open their stores with it.
     */
    static IDharmaAuthentication admin() {
        return new DharmaAuthentication(new UsernamePasswordAuthenticationToken("admin", ""), new IGroup[] {GroupTemplate.ADMIN_TEMPL});
    }

    /**
     * Registers Item, then opens a repository in a new temporary folder, so each call gets an
     * empty store.
     */
    static Connection open(TemporaryFolder tmp) throws Exception {
        DharmaClassRegistry.sharedInstance().registerClass(Item.class);
        return RepoService.open("location=" + tmp.newFolder().getPath(), admin());
    }

    @Test
    public void storesVersionsAndFindsByIdPathAndReference() throws Exception {
        Connection repo = open(tmp);
        Item a = new Item("a", null), b = new Item("b", null), c = new Item("c", a);
        c.ref = b;
        repo.add(a, true);
        repo.add(b, true);
        repo.add(c, true);
        repo.commit();
        // With the cache cleared, the lookups below read from the store, which checks that the
        // reference to b is rebuilt from its stored id.
        repo.clearCache();
        String id = c.getDharmaUuid();
        Item c1 = (Item) repo.getByPath("/a/c", GetOptions.SECURE_THROW);
        assertEquals(id, c1.getDharmaUuid());
        assertEquals(b.getDharmaUuid(), c1.ref.getDharmaUuid());
        // The reference is indexed both ways: c's references list b, and b's referrers list c.
        assertEquals(Arrays.asList(b.getDharmaUuid()), repo.getReferencesOfUuid(id, false));
        assertEquals(Arrays.asList(id), repo.getUuidReferrersToUuid(b.getDharmaUuid(), false));

        repo.markChanged(c1, null);
        c1.note = "saved";
        repo.save(c1, true);
        repo.commit();
        repo.markChanged(c1, null);
        c1.setDharmaParentObject(repo.getByPath("/b", GetOptions.SECURE_THROW));
        repo.move(c1, true);
        repo.commit();
        repo.clearCache();
        assertEquals("/b/c", repo.getById(id, GetOptions.SECURE_THROW).getDharmaPath());
        List<ObjectSummary> history = repo.getAllMetaDataById(id, Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS);
        // Three versions: the add, the save and the move; the oldest, taken from index 0, still
        // has a null note.
        assertEquals(3, history.size());
        assertNull(((Item) repo.getById(id + "#" + history.get(0).getVersionKey(), GetOptions.SECURE_THROW)).note);

        repo.delete(repo.getById(id, GetOptions.SECURE_THROW), true, true);
        // Rollback drops the uncommitted delete, so the object and its saved note are still there.
        repo.rollback();
        assertEquals("saved", ((Item) repo.getById(id, GetOptions.SECURE_THROW)).note);
        repo.delete(repo.getById(id, GetOptions.SECURE_THROW), true, true);
        repo.commit();
        assertNull(repo.getById(id, GetOptions.SECURE_NO_THROW));

        final List<String> paths = new ArrayList<String>();
        // Building the visitor is enough: visit is called while it is constructed, for each object
        // it reaches, and c is absent after its committed delete.
        new RepoObjectVisitor(repo, true, true, true, false) {
            @Override public void visit(IDharmaObject t) {
                paths.add(t.getDharmaPath());
            }
        };
        // the move made the path-reference table, which is stored and indexed at the top level
        assertEquals(new TreeSet<String>(Arrays.asList("/a", "/b", "/pathrefs", "/repository")), new TreeSet<String>(paths));
        repo.close();
    }

    @Test
    public void cloneCopiesValuesUnderNewUuid() {
        Item a = new Item("a", null);
        a.note = "n";
        // clone copies the attribute values but gives the copy its own uuid.
        Item copy = (Item) a.clone();
        assertEquals(Arrays.asList("a", "n"), Arrays.asList(copy.name, copy.note));
        assertNotEquals(a.getDharmaUuid(), copy.getDharmaUuid());
    }

    @Test
    public void hierarchyKeepsWholeSecondChain() throws Exception {
        Connection repo = open(tmp);
        // Two chains below a: a, b, c and a, d, e.
        Item a = new Item("a", null), b = new Item("b", a), c = new Item("c", b), d = new Item("d", a), e = new Item("e", d);
        for (Item i : Arrays.asList(a, b, c, d, e))
            repo.add(i, true);
        repo.commit();
        // The hierarchy is asked for the leaves c and e in that order; the root's second child
        // must be d with e beneath it, so the second chain is kept whole.
        TreeNode<String> root = repo.getHierarchy(new LinkedHashSet<String>(Arrays.asList(c.getDharmaUuid(), e.getDharmaUuid())));
        TreeNode<String> dNode = root.getChildren().get(1);
        assertEquals(d.getDharmaUuid(), dNode.getData());
        assertEquals(e.getDharmaUuid(), dNode.getChildren().get(0).getData());
        repo.close();
    }
}
