/*
 * Checks that a snapshot pins object versions. A snapshot is saved while an item's note is v1, and
 * the item is then changed to v2. The snapshot must be listed once, and only the history record
 * from before it carries a tag. Reads by id or by path under the snapshot return v1, and reads
 * with no current snapshot return v2. Deleting the snapshot and committing leaves none listed.
 */
package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravetec.dharma.commons.repo.LocalRepositoryTest.Item;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepoSnapshotTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void snapshotKeepsVersionsForReadsAndTagsThem() throws Exception {
        LocalConnection repo = (LocalConnection) LocalRepositoryTest.open(tmp);
        Item a = new Item("a", null);
        a.note = "v1";
        repo.add(a, true);
        repo.commit();
        // Of this snapshot's values, only the uuid, name and description are checked below.
        RepoSnapshotInfo snap = new RepoSnapshotInfo("s1", "first", 5L);
        repo.saveSnapshot(snap);
        repo.commit();
        repo.markChanged(a, null);
        a.note = "v2";
        repo.save(a, true);
        repo.commit();

        List<RepoSnapshotInfo> snaps = repo.getSnapshots();
        assertEquals(1, snaps.size());
        assertEquals(snap.getUuid() + " s1 first", snaps.get(0).getUuid() + " " + snaps.get(0).getName() + " " + snaps.get(0).getDescription());
        // The first record is expected to carry the snapshot's tag and the second, saved after the
        // snapshot, to carry none.
        List<ObjectSummary> history = repo.getAllMetaDataById(a.getDharmaUuid(), Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS);
        assertTrue(repo.getStore().hasTags(repo, history.get(0)));
        assertFalse(repo.getStore().hasTags(repo, history.get(1)));

        repo.setCurrentSnapshot(snap.getUuid());
        // The cache is cleared after each switch, so the reads that follow load the version the
        // current snapshot selects rather than an object that is already loaded.
        repo.clearCache();
        assertEquals("v1", ((Item) repo.getById(a.getDharmaUuid(), GetOptions.SECURE_THROW)).note);
        assertEquals("v1", ((Item) repo.getByPath("/a", GetOptions.SECURE_THROW)).note);
        repo.setCurrentSnapshot(null);
        repo.clearCache();
        assertEquals("v2", ((Item) repo.getByPath("/a", GetOptions.SECURE_THROW)).note);

        // Deleting the snapshot takes effect only after the commit, after which the list is empty.
        repo.deleteSnapshot(snap.getUuid());
        repo.commit();
        assertEquals(0, repo.getSnapshots().size());
        repo.close();
    }
}
