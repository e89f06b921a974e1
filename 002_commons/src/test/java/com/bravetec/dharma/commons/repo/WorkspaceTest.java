/*
 * Checks workspace connections over one shared repository. Admin and bob each open a workspace
 * connection on it, and admin checks out two items, which makes bob's checkout fail. Admin edits
 * both items: checking one in puts the edit into the main repository as a second history record,
 * while checking the other in with revert discards its edit. No checkouts remain afterwards, so
 * bob can then check out.
 */
package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.LocalRepositoryTest.Item;
import com.bravetec.dharma.commons.security.DharmaAuthentication;
import com.bravetec.dharma.commons.security.GroupTemplate;
import com.bravetec.dharma.commons.security.IGroup;

import java.util.Arrays;

import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkspaceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Checks out a single object and runs the request at once, with a monitor that only satisfies
     * the parameter.
     */
    static void checkout(WorkspaceConnection ws, String uuid) throws Exception {
        new CheckoutRequest(ws, Arrays.asList(uuid), false, false, false, false, null, new IProgressMonitor.Dummy()).execute();
    }

    /**
     * With revert set, the object is checked in and the workspace's edits are dropped; the test
     * expects SUCCEEDED in both cases.
     */
    static CheckinRequest.Result checkin(WorkspaceConnection ws, String uuid, boolean revert) throws Exception {
        CheckinRequest.CheckinParameters parms = new CheckinRequest.CheckinParameters();
        parms.uuids = Arrays.asList(uuid);
        parms.revertChanges = revert;
        return new CheckinRequest(parms, ws, null).execute().getResult();
    }

    /**
     * Saves and commits inside the workspace only; the main repository keeps the old value until
     * check-in.
     */
    static void note(WorkspaceConnection ws, String uuid, String note) throws Exception {
        Item item = (Item) ws.getById(uuid, GetOptions.SECURE_THROW);
        ws.markChanged(item, null);
        item.note = note;
        ws.save(item, true);
        ws.commit();
    }

    @Test
    public void checksOutEditsChecksInAndAbandons() throws Exception {
        Connection repo = LocalRepositoryTest.open(tmp);
        // The location of the plain connection, with shared=true added, is used to open both
        // workspace connections once that connection is closed.
        String loc = "location=" + repo.getLocation() + ";shared=true";
        Item a = new Item("a", null), b = new Item("b", null);
        repo.add(a, true);
        repo.add(b, true);
        repo.commit();
        repo.close();

        WorkspaceConnection ws = RepoService.openWorkspaceConnection(loc, LocalRepositoryTest.admin());
        // bob signs in with an empty password and the admin group template.
        WorkspaceConnection bobs = RepoService.openWorkspaceConnection(loc,
                new DharmaAuthentication(new UsernamePasswordAuthenticationToken("bob", ""), new IGroup[] {GroupTemplate.ADMIN_TEMPL}));
        LocalConnection main = ws.getTarget();
        String ida = a.getDharmaUuid(), idb = b.getDharmaUuid();
        checkout(ws, ida);
        checkout(ws, idb);
        // The checkout records the user of the connection that made it, here admin.
        assertEquals("admin", ws.getCheckouts(false).getCheckout(ida).getOwner());
        // one's own checkouts anywhere, others' under the path
        assertEquals(1, bobs.getMyCheckoutsInPath("/a").size());
        // Worked: bob sees one, admin's checkout of a under /a. Admin sees two, both his own,
        // including b outside /a.
        assertEquals(2, ws.getMyCheckoutsInPath("/a").size());
        try {
            // a is already checked out by admin, so bob's attempt must throw a
            // PersistenceException.
            checkout(bobs, ida);
            fail();
        } catch (PersistenceException expected) {
        }

        note(ws, ida, "kept");
        note(ws, idb, "dropped");
        // Before check-in, the edit exists only in the workspace.
        assertNull(((Item) main.getById(ida, GetOptions.SECURE_THROW)).note);
        assertEquals(CheckinRequest.Result.SUCCEEDED, checkin(ws, ida, false));
        assertEquals(CheckinRequest.Result.SUCCEEDED, checkin(ws, idb, true));
        assertEquals("kept", ((Item) main.getById(ida, GetOptions.SECURE_THROW)).note);
        // Two history records: the original add and the checked-in edit.
        assertEquals(2, main.getAllMetaDataById(ida, Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS).size());
        // The reverted check-in leaves b's note null, even as read through the workspace.
        assertNull(((Item) ws.getById(idb, GetOptions.SECURE_THROW)).note);
        // Check-in ended both checkouts, so bob may now take a.
        assertEquals(0, ws.getCheckouts(false).size());
        checkout(bobs, ida);
        assertEquals("bob", ws.getCheckouts(false).getCheckout(ida).getOwner());
        bobs.close();
        ws.close();
    }
}
