/*
 * Exercises synchronization between local repositories through SynchronizationRequest. The phases
 * are a filtered publish from source to target, a two-way publish-update with a conflict and
 * per-path selections, and an update that carries the target's delete, move and change back into
 * the source. Two further phases are a commit refused once because the source changed after the
 * diffs were taken, and a full import checked version by version. The diffs helper reduces each
 * request to a sorted map from path to selection, so each phase can be asserted as one string. A
 * second test checks how derivation minor numbers compare.
 */
package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravetec.dharma.commons.repo.LocalRepositoryTest.Item;
import com.bravetec.dharma.commons.repo.sync.Diff;
import com.bravetec.dharma.commons.repo.sync.ImportOptions;
import com.bravetec.dharma.commons.repo.sync.PublishOptions;
import com.bravetec.dharma.commons.repo.sync.PublishUpdateOptions;
import com.bravetec.dharma.commons.repo.sync.SyncListener;
import com.bravetec.dharma.commons.repo.sync.SynchronizationRequest;
import com.bravetec.dharma.commons.repo.sync.SynchronizationRequest.COMMIT_RESULT;
import com.bravetec.dharma.commons.repo.sync.UpdateOptions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SynchronizationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * SECURE_NO_THROW lets callers test for an absent path: the assertions below compare the
     * result with null.
     */
    static Item get(Connection repo, String path) throws Exception {
        return (Item) repo.getByPath(path, GetOptions.SECURE_NO_THROW);
    }

    /**
     * Commits at once, so each call leaves a new version on that side before the next request
     * reads the diffs.
     */
    static void note(Connection repo, String path, String note) throws Exception {
        Item item = get(repo, path);
        repo.markChanged(item, null);
        item.note = note;
        repo.save(item, true);
        repo.commit();
    }

    /** path to the change type each diff selects, "!" marking conflicts */
    static TreeMap<String, String> diffs(SynchronizationRequest sync) {
        // A TreeMap orders the entries by path, so toString gives the same string on every run.
        TreeMap<String, String> map = new TreeMap<String, String>();
        for (Diff d : sync.getDiffs()) {
            map.put(d.getPath(), d.isConflict() ? "!" : d.getChangeSelection().name() + " " + d.getSelectedChangeType().name());
        }
        return map;
    }

    @Test
    public void publishesUpdatesAndImportsWithFiltersConflictsAndSelections() throws Exception {
        Connection src = LocalRepositoryTest.open(tmp), dst = LocalRepositoryTest.open(tmp);
        Item a = new Item("a", null);
        for (Item i : Arrays.asList(a, new Item("b", a), new Item("e", a), new Item("c", null), new Item("f", null))) {
            src.add(i, true);
        }
        src.commit();

        final List<String> events = new ArrayList<String>();
        // The proxy records each listener method's name and answers true to every
        // boolean-returning method, so confirmCommit approves the commit; all other methods get
        // null.
        final SyncListener listener = (SyncListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {SyncListener.class},
                (proxy, m, args) -> events.add(m.getName()) && m.getReturnType() == boolean.class ? true : null);
        PublishOptions publish = new PublishOptions(src, dst) {
            @Override protected SyncListener getSyncListener() { return listener; }
        };
        // Only /a's subtree is included and /a/e is excluded, so the first publish leaves out c
        // and f at the root and e under a.
        publish.getFilter().getIncludePaths().add("/a");
        publish.getFilter().getExcludePaths().add("/a/e");
        SynchronizationRequest sync = new SynchronizationRequest(publish);
        assertEquals("{/a=TARGET ADD, /a/b=TARGET ADD}", diffs(sync).toString());
        assertEquals(COMMIT_RESULT.SUCCESS, sync.commit("publish"));
        // Worked: one confirmCommit, then a pre-add and an add for each of the two published
        // objects, a and a/b, in that order.
        assertEquals(Arrays.asList("confirmCommit", "notifyPreAdd", "notifyAdd", "notifyPreAdd", "notifyAdd"), events);
        ObjectSummary s = src.getMetaDataByPath("/a/b"), t = dst.getMetaDataByPath("/a/b");
        assertEquals(s.getObjectUuid(), t.getObjectUuid());
        // The target holds the same uuid and an equal version, so publishing carries the object's
        // identity and version across.
        assertTrue(t.getObjectVersion().isEqualTo(s.getObjectVersion()));
        assertNull(dst.getMetaDataByPath("/a/e"));

        // both sides change /a/b; each side adds what the other lacks
        note(src, "/a/b", "s");
        note(dst, "/a/b", "t");
        dst.add(new Item("g", null), true);
        dst.commit();
        // Both sides changed /a/b, so it is a conflict. /g exists only in the target, so it is
        // added to the source. Objects the earlier filter kept out are now target adds.
        sync = new SynchronizationRequest(new PublishUpdateOptions(src, dst));
        assertTrue(sync.hasConflicts());
        assertEquals("{/a/b=!, /a/e=TARGET ADD, /c=TARGET ADD, /f=TARGET ADD, /g=SOURCE ADD}", diffs(sync).toString());
        // Selecting the target change applies the source's note "s" to the target. Selecting no
        // change for /f keeps it out of the target, and with the conflict resolved the request has
        // no conflicts left.
        sync.selectTargetChange("/a/b");
        sync.selectNoChange("/f");
        assertFalse(sync.hasConflicts());
        assertEquals(COMMIT_RESULT.SUCCESS, sync.commit("both ways"));
        assertEquals("s", get(dst, "/a/b").note);
        assertTrue(get(src, "/g") != null && get(dst, "/c") != null && get(dst, "/f") == null);

        // the target deletes, moves and changes; an update brings these into the source
        Item c = get(dst, "/c");
        dst.markChanged(c, null);
        c.setDharmaParentObject(get(dst, "/a"));
        dst.move(c, true);
        Item e = get(dst, "/a/e");
        dst.markChanged(e, null);
        dst.delete(e, true, true);
        dst.commit();
        note(dst, "/g", "t");
        sync = new SynchronizationRequest(new UpdateOptions(src, dst));
        // Worked: the target's delete of /a/e, move of /c and note on /g each become a change on
        // the source side.
        assertEquals("{/a/e=SOURCE DELETE, /c=SOURCE MOVE, /g=SOURCE MODIFY}", diffs(sync).toString());
        assertEquals(COMMIT_RESULT.SUCCESS, sync.commit("update"));
        assertEquals("t", get(src, "/g").note);
        assertTrue(get(src, "/a/c") != null && get(src, "/a/e") == null);

        // a source change after the diffs were taken stops the commit once
        sync = new SynchronizationRequest(new PublishOptions(src, dst));
        // This request has no filter, and every change toward the target is selected.
        sync.selectAllTargetChanges();
        note(src, "/f", "late");
        // The note on /f, written after the diffs were taken, makes the first commit return
        // DIFFS_CHANGED. The refreshed diffs hold only /f, which the target still lacks because it
        // was skipped earlier. The second commit then succeeds.
        assertEquals(COMMIT_RESULT.DIFFS_CHANGED, sync.commit("publish"));
        assertEquals("{/f=TARGET ADD}", diffs(sync).toString());
        assertEquals(COMMIT_RESULT.SUCCESS, sync.commit("publish"));

        // an import copies every object with its versions and derivations
        Connection imp = LocalRepositoryTest.open(tmp);
        assertEquals(COMMIT_RESULT.SUCCESS, new SynchronizationRequest(new ImportOptions(src, imp)).commit());
        // Every object deleted in the source must be absent or deleted in the import; every live
        // one must match in version and in derivation.
        for (ObjectSummary o : src.getMetaDataById(true).values()) {
            ObjectSummary i = imp.getMetaDataById(o.getObjectUuid());
            assertEquals(o.getObjectPath(), o.isObjectDeleted(), i == null || i.isObjectDeleted());
            if (i != null && !o.isObjectDeleted()) {
                assertTrue(o.getObjectPath(), i.getObjectVersion().isEqualTo(o.getObjectVersion()));
                assertEquals(o.getObjectVersion().getDerivation(), i.getObjectVersion().getDerivation());
            }
        }
        src.close();
        dst.close();
        imp.close();
    }

    @Test
    public void minorTenIsNewerThanMinorNine() {
        // Worked: appending minor 10 to "|r1#1.9" yields "|r1#1.10", replacing the 9 rather than
        // adding a segment, and isDerivedFrom must be false for this ordered pair.
        assertEquals("|r1#1.10", DerivationHelper.appendDerivation("|r1#1.9", "r1", 1, 10));
        assertFalse(DerivationHelper.isDerivedFrom("|r1#1.9", "|r1#1.10"));
    }
}
