/*
 * Checks that, with nothing set, the current repository is Central/rcrepo under the bravetec.home
 * folder. It then checks that setting a relative path makes the current repository resolve under
 * that home, and that the value is written as the "current" key of Central/conf/repo.properties.
 * The home property is restored in finally.
 */
package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepoControllerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void currentRepoIsKeptInRepoProperties() throws Exception {
        String old = System.getProperty("bravetec.home"), home = tmp.getRoot().getPath();
        System.setProperty("bravetec.home", home);
        try {
            assertEquals(home + File.separator + "Central/rcrepo", RepoController.getCurrentRepo());
            RepoController.setCurrentRepo("repos/one");
            assertEquals(home + File.separator + "repos/one", RepoController.getCurrentRepo());
            Properties p = new Properties();
            FileInputStream in = new FileInputStream(new File(home, "Central/conf/repo.properties"));
            p.load(in);
            in.close();
            assertEquals("repos/one", p.getProperty("current"));
        } finally {
            System.setProperty("bravetec.home", old);
        }
    }
}
