/*
 * Starts the repository servlet on a free port with a temporary home folder and builds a small
 * local repository. It uploads that repository under the name "uploaded", makes it current and
 * reads its object over HTTP. It then downloads the repository to a new folder and reads the same
 * object from the copy. The home property is restored and the server stopped in finally, even when
 * a step fails.
 */
package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertEquals;

import com.bravetec.dharma.commons.repo.LocalRepositoryTest.Item;
import com.bravetec.dharma.commons.repo.servlet.HttpRepoServlet;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.Server;

public class HttpManageRepoConnectionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void uploadsSelectsAndDownloadsARepository() throws Exception {
        String home = System.getProperty("bravetec.home");
        System.setProperty("bravetec.home", tmp.newFolder().getPath());
        // Port 0 lets the server pick a free port; the real port is read back from its first
        // connector.
        Server server = HttpRepoServlet.start(0);
        try {
            String url = "http://127.0.0.1:" + server.getConnectors()[0].getLocalPort();
            File src = tmp.newFolder();
            DharmaClassRegistry.sharedInstance().registerClass(Item.class);
            Connection repo = RepoService.open("location=" + src.getPath(), LocalRepositoryTest.admin());
            Item m = new Item("m", null);
            repo.add(m, true);
            repo.commit();
            repo.close();

            HttpManageRepoConnection manage = new HttpManageRepoConnection(url + IConnectionFactory.PAS_STUDIO_REMOTE_CONTEXT, LocalRepositoryTest.admin());
            manage.putRepo(src.getPath(), "uploaded");
            manage.setCurrentRepo("uploaded");
            // Opening by the bare server URL reaches the repository the server now marks as
            // current, so the uploaded object must be found.
            repo = RepoService.open(url, LocalRepositoryTest.admin());
            assertEquals(m.getDharmaUuid(), repo.getByPath("/m", GetOptions.SECURE_THROW).getDharmaUuid());
            repo.close();
            File copy = new File(tmp.getRoot(), "copy");
            manage.getRepo("uploaded", copy.getPath());
            manage.close();
            repo = RepoService.open("location=" + copy.getPath(), LocalRepositoryTest.admin());
            assertEquals(m.getDharmaUuid(), repo.getByPath("/m", GetOptions.SECURE_THROW).getDharmaUuid());
            repo.close();
        } finally {
            server.stop();
            System.setProperty("bravetec.home", home);
        }
    }
}
