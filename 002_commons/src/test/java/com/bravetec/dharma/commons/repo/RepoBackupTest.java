/*
 * Tests backups and the cache and purge operations of a local repository opened with automatic
 * backups. A zip backup must hold every file under the store's data folder, and a backup to a bare
 * file name must be written. Evict makes the next lookup build a new object. Purging one uuid
 * removes its history while other objects stay, and purge with no argument empties the store. The
 * automatic backup trims the backups folder to two files.
 */
package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bravetec.dharma.commons.repo.LocalRepositoryTest.Item;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepoBackupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void backupsPurgeAndEvict() throws Exception {
        DharmaClassRegistry.sharedInstance().registerClass(Item.class);
        File dir = tmp.newFolder(), backups = new File(dir, "backups"), zip = new File(tmp.getRoot(), "b.zip");
        backups.mkdirs();
        // Three empty zips with modified times of 1000, 2000 and 3000 ms give the trimming a fixed
        // age order: 1.zip oldest, 3.zip newest.
        for (int i = 1; i <= 3; i++) {
            File old = new File(backups, i + ".zip");
            old.createNewFile();
            old.setLastModified(i * 1000L);
        }
        // The two settings in the location turn on the automatic backup that is checked at the end
        // of the test.
        Connection repo = RepoService.open("location=" + dir + ";autoBackupCount=2;autoBackupFrequency=200", LocalRepositoryTest.admin());
        Item a = new Item("a", null), b = new Item("b", null);
        repo.add(a, true);
        repo.add(b, true);
        repo.commit();

        repo.backup(zip);
        // a bare file name is written in the working folder
        File bare = new File("r5-" + System.nanoTime() + ".zip");
        repo.backup(bare);
        assertTrue(bare.delete());
        Set<String> entries = new HashSet<String>();
        ZipFile zf = new ZipFile(zip);
        for (ZipEntry e : Collections.list(zf.entries()))
            entries.add(e.getName());
        zf.close();
        // Each file under data, taken relative to the store folder in URI form with forward
        // slashes, must appear as an entry name in the zip.
        for (File f : FileUtils.listFiles(new File(dir, "data"), null, true))
            assertTrue(f.getPath(), entries.contains(dir.toURI().relativize(f.toURI()).getPath()));

        IDharmaObject a1 = repo.getById(a.getDharmaUuid(), GetOptions.SECURE_THROW);
        // Two lookups of the same id return the same cached instance until it is evicted.
        assertSame(a1, repo.getById(a.getDharmaUuid(), GetOptions.SECURE_THROW));
        repo.evict(a.getDharmaUuid());
        assertNotSame(a1, repo.getById(a.getDharmaUuid(), GetOptions.SECURE_THROW));
        repo.purge(b.getDharmaUuid());
        repo.commit();
        assertNull(repo.getById(b.getDharmaUuid(), GetOptions.SECURE_NO_THROW));
        // Purge, unlike delete, leaves no version history for the uuid.
        assertEquals(0, repo.getAllMetaDataById(b.getDharmaUuid(), Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS).size());
        assertNotNull(repo.getByPath("/a", GetOptions.SECURE_THROW));
        repo.purge(); // empties the whole store
        assertNull(repo.getById(a.getDharmaUuid(), GetOptions.SECURE_NO_THROW));

        // the automatic backup comes 10 s after the last commit and keeps the 2 newest zips
        long end = System.currentTimeMillis() + 20000;
        Set<String> left;
        do {
            Thread.sleep(200);
            left = new TreeSet<String>(Arrays.asList(backups.list()));
        } while (!(left.size() == 2 && !left.contains("2.zip")) && System.currentTimeMillis() < end);
        assertEquals(2, left.size());
        assertTrue(left.contains("3.zip"));
        repo.close();
    }
}
