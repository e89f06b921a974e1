/*
 * Runs a database-backed repository through its life cycle. A parent and child are added and read
 * by path, and a second version is saved; the first version is then read back by its version key.
 * The parent is checked out and its row in the checkout table counted, then deleted, and the child
 * is reported deleted too. A second repository name in the same database shows that stores are
 * kept apart by name. Reopening shows that deleted objects come back neither by path, by
 * path-to-uuid lookup nor by search.
 */
package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravetec.dharma.commons.repo.LocalRepositoryTest.Item;
import com.bravetec.dharma.commons.util.spring.SpringFrameworkUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.Test;

/** db: repositories in the MariaDB on 127.0.0.1:3306 that .ci/run starts. */
public class DBRepositoryTest {

    /**
     * Counts the rows of the repo_checkouts table for one uuid through the JDBC data source bean;
     * the connection is closed in finally even when the query fails.
     */
    private static int checkoutRows(String uuid) throws Exception {
        java.sql.Connection db = SpringFrameworkUtil.getBean("dharma.jdbcDatasource", DataSource.class).getConnection();
        try {
            PreparedStatement st = db.prepareStatement("select count(*) from repo_checkouts where uuid = ?");
            st.setString(1, uuid);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getInt(1);
        } finally {
            db.close();
        }
    }

    @Test
    public void keepsVersionsAndCheckoutsPerRepositoryName() throws Exception {
        DharmaClassRegistry.sharedInstance().registerClass(Item.class);
        // A random suffix gives each run its own repository name, so rows left by earlier runs in
        // the shared database never match.
        String name = "r13-" + UUID.randomUUID();
        Connection repo = RepoService.open("location=db:" + name, LocalRepositoryTest.admin());
        Item a = new Item("a", null), c = new Item("c", a);
        repo.add(a, true);
        repo.add(c, true);
        repo.commit();
        repo.clearCache();
        String id = c.getDharmaUuid();
        Item c1 = (Item) repo.getByPath("/a/c", GetOptions.SECURE_THROW);
        assertEquals(id, c1.getDharmaUuid());

        repo.markChanged(c1, null);
        c1.note = "saved";
        repo.save(c1, true);
        repo.commit();
        repo.clearCache();
        assertEquals("saved", ((Item) repo.getById(id, GetOptions.SECURE_THROW)).note);
        List<ObjectSummary> history = repo.getAllMetaDataById(id, Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS);
        assertEquals(2, history.size());
        // The id joined with "#" and a version key addresses one stored version; the first history
        // entry is the version from the add, whose note was still null.
        assertNull(((Item) repo.getById(id + "#" + history.get(0).getVersionKey(), GetOptions.SECURE_THROW)).note);

        repo.checkout(Arrays.asList(a.getDharmaUuid()), false, false, false, false);
        assertEquals(1, checkoutRows(a.getDharmaUuid()));

        // Deleting a also takes c, which sits under it: c's path lookup fails and its metadata is
        // marked deleted.
        repo.delete(repo.getById(a.getDharmaUuid(), GetOptions.SECURE_THROW), true, true);
        repo.commit();
        repo.clearCache();
        assertNull(repo.getByPath("/a/c", GetOptions.SECURE_NO_THROW));
        assertTrue(repo.getMetaDataById(a.getDharmaUuid()).isObjectDeleted());
        assertTrue(repo.getMetaDataById(id).isObjectDeleted());

        // Appending "-2" to the name opens a separate store: c's id is unknown there, and b added
        // there cannot be seen from the first store.
        Connection other = RepoService.open("location=db:" + name + "-2", LocalRepositoryTest.admin());
        assertNull(other.getById(id, GetOptions.SECURE_NO_THROW));
        Item b = new Item("b", null);
        other.add(b, true);
        other.commit();
        assertEquals(b.getDharmaUuid(), other.getByPath("/b", GetOptions.SECURE_THROW).getDharmaUuid());
        assertNull(repo.getByPath("/b", GetOptions.SECURE_NO_THROW));
        repo.close();
        other.close();

        // opened again, the store is read from the database without the deleted objects
        repo = RepoService.open("location=db:" + name, LocalRepositoryTest.admin());
        assertNull(repo.getByPath("/a/c", GetOptions.SECURE_NO_THROW));
        assertNull(repo.getUuidForPath("/a"));
        assertTrue(repo.searchObjects("NAME:c").isEmpty());
        repo.close();
    }
}
