/*
 * Checks how the ACL helpers and DharmaAuthentication turn groups into permissions. Each group is
 * a name plus a Capabilities number, and each ACL is built from a group array and a Permissions
 * array of the same length. The assertions fix which checks pass for groups in the ACL, for groups
 * outside it, for an empty ACL and for the admin template. They also fix how promoter and
 * administrator status follows from the groups given to an authentication.
 */
package com.bravetec.dharma.commons.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.junit.Test;

public class AclUtilsTest {

    /**
     * These constants are OR-ed together into the masks that the checks take, for example READ |
     * WRITE.
     */
    private static final int READ = Permissions.PERMISSION.READ.val();
    private static final int WRITE = Permissions.PERMISSION.WRITE.val();
    private static final int LINK = Permissions.PERMISSION.LINK.val();

    private static IGroup group(String name, long caps) {
        return new GroupTemplate(name, new Capabilities(caps));
    }

    private static DharmaAuthentication auth(IGroup... groups) {
        return new DharmaAuthentication(new UsernamePasswordAuthenticationToken("joe", "pw"), groups);
    }

    @Test
    public void checksGroupsAgainstAcl() {
        IGroup authors = group("AUTHORS", 1), others = group("OTHERS", 0), everybody = group("EVERYBODY", 1);
        IGroup promoter = group("PROMOTER", 2), auditor = group("AUDITOR", 0);
        // The arrays line up so that AUTHORS gets READ|WRITE, EVERYBODY gets LINK and OTHERS gets
        // an empty Permissions.
        ACL acl = new ACL(new IGroup[] {authors, everybody, others},
                new Permissions[] {new Permissions(READ | WRITE), new Permissions(LINK), new Permissions()});

        // The AUTHORS entry lacks LINK, so a pass here means LINK must come from some other entry.
        assertTrue(AclUtils.checkACL(acl, authors, READ | WRITE | LINK));
        assertFalse(AclUtils.checkACL(acl, others, READ));
        assertTrue(AclUtils.checkACL(acl, others, LINK));
        // checkACL passed LINK for OTHERS, so the true flag alone turns this result to false.
        assertFalse(AclUtils.checkPerm(acl, new IGroup[] {others}, LINK, true));
        // OTHERS holds nothing, so ALL_PERMS can only pass because of the admin template in the
        // array.
        assertTrue(AclUtils.checkACLs(acl, new IGroup[] {others, GroupTemplate.ADMIN_TEMPL}, Permissions.ALL_PERMS));
        // AUDITOR has no entry in the ACL but still accumulates READ | LINK.
        assertEquals(READ | LINK, AclUtils.accumulateAclPerms(acl, new IGroup[] {auditor}, false));
        // With null arrays the result depends only on the groups: PROMOTER with OTHERS gives READ,
        // while AUTHORS gives 0.
        assertEquals(READ, AclUtils.accumulateAclPerms(new ACL(null, null), new IGroup[] {promoter, others}, false));
        assertEquals(0, AclUtils.accumulateAclPerms(new ACL(null, null), new IGroup[] {authors}, false));

        assertFalse(AclUtils.canPromote(auth(authors, everybody)));
        assertTrue(AclUtils.isSolePromoter(auth(promoter, everybody)));
        assertFalse(AclUtils.isSolePromoter(auth(promoter, authors)));
        assertTrue(auth(promoter).isPromoter() && !auth(promoter).isAdministrator());
        assertTrue(auth(GroupTemplate.ADMIN_TEMPL).isAdministrator());
        assertEquals("joe", auth(authors).getSafeCopy().getQName());
    }
}
