/*
 * Checks encrypted copies of a local repository. A blank target location is refused with a message
 * key. Encrypting writes a copy that reads back with its password, while the source stays
 * unencrypted. Recrypting gives a copy under a new password, and decrypting gives a plain copy
 * that reads back without options.
 */
package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravetec.dharma.commons.repo.LocalRepositoryTest.Item;
import com.bravetec.dharma.commons.security.DharmaAuthentication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepoEncryptionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static DharmaAuthentication admin = (DharmaAuthentication) LocalRepositoryTest.admin();

    /**
     * Opens the location, returns the note of /a, and closes the connection even if the lookup
     * throws.
     */
    static String read(String location) throws Exception {
        Connection repo = RepoService.open(location, admin);
        try {
            return ((Item) repo.getByPath("/a", GetOptions.SECURE_THROW)).note;
        } finally {
            repo.close();
        }
    }

    @Test
    public void encryptedCopiesReadBackWithTheirPassword() throws Exception {
        Connection clear = LocalRepositoryTest.open(tmp);
        Item a = new Item("a", null);
        a.note = "plain";
        clear.add(a, true);
        clear.commit();
        String enc = tmp.newFolder().getPath(), enc2 = tmp.newFolder().getPath(), dec = tmp.newFolder().getPath();
        try {
            // A location of a single space counts as blank and must be refused.
            RepoService.encryptRepository(clear, " ", null, admin, "pw1", null, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Dharma.repo.XMLPersistence.BlankEncryptedLocationEncryptRepoError", e.getMessage());
        }
        RepoService.encryptRepository(clear, enc, null, admin, "pw1", null, null);
        clear.close();
        assertFalse(RepoService.isRepositoryEncrypted(clear.getLocation()));
        assertTrue(RepoService.isRepositoryEncrypted(enc));
        assertEquals("plain", read("location=" + enc + ";encrypted=true;password=pw1"));

        RepoService.recryptRepository(enc, "pw1", enc2, "pw=2", admin, null, null);
        assertTrue(RepoService.isRepositoryEncrypted(enc2));
        // The password pw=2 shows that an equals sign in the password survives the key=value
        // options of the location string.
        assertEquals("plain", read("location=" + enc2 + ";encrypted=true;password=pw=2"));

        RepoService.decryptRepository(enc2, dec, null, admin, "pw=2", null, null);
        assertFalse(RepoService.isRepositoryEncrypted(dec));
        // The decrypted copy opens from a bare path, with no encrypted or password option.
        assertEquals("plain", read(dec));
    }
}
