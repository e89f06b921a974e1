/*
 * Tests the repository served over HTTP. The first test points the servlet at a shared local store
 * through the dharma.repository property. Two HTTP clients then exercise add, path and id lookup,
 * saving with version history, search, snapshots, delete, a workspace checkout and checkin, remote
 * event delivery, and refusal of an unauthenticated open. The second test mounts the servlet
 * behind a sign-in filter that treats every caller as a plain user, and checks that shutdown is
 * refused while reads still work. Each test clears the property and stops the server in finally.
 */
package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.IConnectionFactory.RepoOpenParams;
import com.bravetec.dharma.commons.repo.LocalRepositoryTest.Item;
import com.bravetec.dharma.commons.repo.event.RepoEvent;
import com.bravetec.dharma.commons.repo.event.RepoEventListener;
import com.bravetec.dharma.commons.repo.event.RepoTransactionBatchEvent;
import com.bravetec.dharma.commons.repo.servlet.HttpRepoServlet;
import com.bravetec.dharma.commons.security.Constants;
import com.bravetec.dharma.commons.security.DharmaAuthentication;
import com.bravetec.dharma.commons.security.IGroup;
import com.bravetec.stubs.signin.SignInFilter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;

public class HttpRepoServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesTheRepositoryToHttpClients() throws Exception {
        // The same location string is opened directly further down, to change the store on the
        // server side without going through HTTP.
        String location = "location=" + tmp.newFolder().getPath() + ";shared=true";
        System.setProperty("dharma.repository", location);
        Server server = HttpRepoServlet.start(0);
        try {
            String url = "http://127.0.0.1:" + server.getConnectors()[0].getLocalPort();
            DharmaClassRegistry.sharedInstance().registerClass(Item.class);
            Connection repo = RepoService.open(url, LocalRepositoryTest.admin());
            Connection other = RepoService.open(url, LocalRepositoryTest.admin());
            final List<String> seen = new CopyOnWriteArrayList<String>();
            // The listener on the second client casts each notice to a batch and records the class
            // name of each event in it; the list is copy-on-write because the listener fills it
            // while the test's polling loop reads it.
            other.addEventListener(new RepoEventListener() {
                public void notify(RepoEvent batch) {
                    for (RepoEvent event : ((RepoTransactionBatchEvent) batch).getEvents())
                        seen.add(event.getClass().getSimpleName());
                }
            });
            Item a = new Item("a", null), b = new Item("b", a);
            repo.add(a, true);
            repo.add(b, true);
            repo.commit();
            repo.clearCache();
            String id = b.getDharmaUuid();
            Item b1 = (Item) repo.getByPath("/a/b", GetOptions.SECURE_THROW);
            assertEquals(id, b1.getDharmaUuid());
            // A path with no object gives a null uuid, not an error.
            assertNull(repo.getUuidForPath("/a/none"));
            repo.markChanged(b1, null);
            b1.note = "saved";
            repo.save(b1, true);
            repo.commit();
            repo.clearCache();
            assertEquals("saved", ((Item) repo.getById(id, GetOptions.SECURE_THROW)).note);
            // Two metadata entries: the version written by the add and the one written by the
            // save.
            assertEquals(2, repo.getAllMetaDataById(id, Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS).size());
            assertEquals(id, repo.searchObjects("NAME:b").get(0).getDharmaUuid());

            repo.saveSnapshot(new RepoSnapshotInfo("s1", "first", System.currentTimeMillis()));
            repo.commit();
            assertEquals("s1", repo.getSnapshots().get(0).getName());

            repo.delete(b1, true, true);
            repo.commit();
            // The deleted object reads as null here because the no-throw option is used.
            assertNull(repo.refreshObject(id, GetOptions.SECURE_NO_THROW));

            // The workspace flag is set on the open parameters; the checkout, edit, commit and
            // checkin below all run through that connection, and the first client must then see
            // the new note.
            RepoOpenParams params = new RepoOpenParams(url, null, LocalRepositoryTest.admin(), false, false, null, null);
            params.setWorkspace(true);
            Connection workspace = RepoService.open(params);
            new CheckoutRequest(workspace, Arrays.asList(a.getDharmaUuid()), false, false, false, false, null, new IProgressMonitor.Dummy()).execute();
            Item a1 = (Item) workspace.getById(a.getDharmaUuid(), GetOptions.SECURE_THROW);
            workspace.markChanged(a1, null);
            a1.note = "in workspace";
            workspace.save(a1, true);
            workspace.commit();
            CheckinRequest.CheckinParameters checkin = new CheckinRequest.CheckinParameters();
            checkin.uuids = Arrays.asList(a.getDharmaUuid());
            checkin.progressMonitor = new IProgressMonitor.Dummy();
            new CheckinRequest(checkin, workspace, null).execute();
            workspace.close();
            assertEquals("in workspace", ((Item) repo.refreshObject(a.getDharmaUuid(), GetOptions.SECURE_THROW)).note);
            // a client's own changes are skipped for all clients of its JVM: this change is made on the server
            Connection local = RepoService.open(location, LocalRepositoryTest.admin());
            local.add(new Item("c", null), true);
            local.commit();
            local.close();
            // Polls up to 100 times at 100 ms, about ten seconds, and stops as soon as the
            // listener has recorded anything.
            for (int i = 0; i < 100 && seen.isEmpty(); i++)
                Thread.sleep(100);
            // The list must hold exactly the server-side add and commit, in that order; any events
            // from the clients' own earlier changes would make it longer.
            assertEquals(Arrays.asList("RepoAddEvent", "RepoCommitEvent"), seen);
            repo.close();
            other.close();
            try {
                // Opening with no authentication must fail with a PersistenceException whose cause
                // reports "Unauthorized".
                RepoService.open(url, null);
                fail();
            } catch (PersistenceException e) {
                assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("Unauthorized"));
            }
        } finally {
            server.stop();
            System.clearProperty("dharma.repository");
        }
    }

    @Test
    public void shutdownNeedsAnAdministrator() throws Exception {
        System.setProperty("dharma.repository", "location=" + tmp.newFolder().getPath() + ";shared=true");
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        Context context = new Context(server, "/PAS", Context.SESSIONS);
        // The sign-in filter ignores the credentials it gets and returns a user named "user" with
        // no groups, so the server sees a non-administrator whatever the client sends.
        context.addFilter(new FilterHolder(new SignInFilter(Constants.HEADER_CREDENTIALS, Constants.AUTH_CONTEXT_KEY,
                Constants.AUTHENTICATED_KEY, new SignInFilter.SignIn() {
                    public Object authenticate(String credentials) {
                        return new DharmaAuthentication(new UsernamePasswordAuthenticationToken("user", ""), new IGroup[0]);
                    }
                })), "/*", Handler.DEFAULT);
        // The servlet sits at /PAS/studio, where the client opened with the bare server URL finds
        // it.
        context.addServlet(new ServletHolder(new HttpRepoServlet()), "/studio");
        server.start();
        try {
            Connection repo = RepoService.open("http://127.0.0.1:" + connector.getLocalPort(), LocalRepositoryTest.admin());
            try {
                repo.shutdown();
                fail("a user who is no administrator shut the repository down");
            } catch (PersistenceException expected) {
                // refused
            }
            // After the refused shutdown, the same connection still answers reads.
            assertNull(repo.getUuidForPath("/a"));
            repo.close();
        } finally {
            server.stop();
            System.clearProperty("dharma.repository");
        }
    }
}
