/*
 * Decides access by merging ACL entries with special group roles: admin groups get every
 * permission, auditor and promoter groups get at least READ, and the everybody entry applies to
 * all callers. checkACL and checkACLs both call checkPerm, which accumulates the bits through
 * accumulateAclPerms and tests them with Permissions.check. canPromote and isSolePromoter look at
 * the groups of an authentication instead of an ACL.
 */
package com.bravetec.dharma.commons.security;

import com.bravetec.dharma.commons.util.ArrayUtils;
import com.bravetec.dharma.commons.util.Dharma;

public class AclUtils {

    /**
     * Only the single-group check rejects a null ACL or group, with IllegalArgumentException.
     */
    public static boolean checkACL(final ACL acl, final IGroup group, final int mask) {
        if((null != acl) && (null != group)) return checkPerm(acl, new IGroup[]{group}, mask, false/*ignoreEverybody*/);
        throw new IllegalArgumentException(Dharma.msg("Dharma.security.AclUtils.NullACLError"));
    }

    public static boolean checkACLs(final ACL acl, final IGroup[] groups, final int mask) {
        // The everybody entry is always counted here.
        return checkPerm(acl, groups, mask, false);
    }
    
    public static boolean checkPerm(final ACL acl, final IGroup[] groups, final int mask, final boolean igonoreEverybody) {
        return Permissions.check(accumulateAclPerms(acl, groups, igonoreEverybody), mask);
    }

    /**
     * Accumulates the permissions the given groups get from the ACL.
     * Admin groups get all permissions; auditor and promoter groups get at least READ.
     * The permissions of the everybody group in the ACL are added unless ignoreEverybody is set.
     *
     * @param acl
     * @param groups
     * @param ignoreEverybody
     * @return the accumulated permission bits
     */
    public static int accumulateAclPerms(final ACL acl, final IGroup[] groups, final boolean ignoreEverybody) {
        int accummulatedPerms = 0;
        final IGroup[] aclGroups = acl.getGroups();
        if (ArrayUtils.isEmpty(aclGroups)) {
            // an ACL without entries grants permissions only to admin, auditor and promoter groups
            if (!ArrayUtils.isEmpty(groups)) {
                for (IGroup group : groups) {
                    // With no entries, the first admin group ends the scan with every permission.
                    if (GroupTemplate.isAdminGroup(group)) return Permissions.ALL_PERMS;
                    if (GroupTemplate.isAuditorGroup(group) || GroupTemplate.isPromoterGroup(group)) {
                        accummulatedPerms |= Permissions.PERMISSION.READ.val();
                    }
                }
            }
        } else {
            for (IGroup acl_group: aclGroups) {
                if (null != acl_group) {
                    // The everybody entry adds its bits whatever groups the caller holds, unless
                    // ignoreEverybody is set.
                    if (GroupTemplate.isEverybodyGroup(acl_group) && !ignoreEverybody) {
                        accummulatedPerms |= acl.getPermission(acl_group).getVal();
                    }
                    if (!ArrayUtils.isEmpty(groups)) {
                        for (IGroup group : groups) {
                            // Role checks sit inside the entry loop, so an admin group returns
                            // ALL_PERMS at the first non-null entry.
                            if (GroupTemplate.isAdminGroup(group)) return Permissions.ALL_PERMS;
                            if (GroupTemplate.isAuditorGroup(group) || GroupTemplate.isPromoterGroup(group)) {
                                accummulatedPerms |= Permissions.PERMISSION.READ.val();
                            }
                            // A matching group adds that entry's bits, but the everybody entry is
                            // skipped here so ignoreEverybody cannot be bypassed by holding that
                            // group.
                            if (GroupUtils.isSameGroup(acl_group, group)) {
                                if (!GroupTemplate.isEverybodyGroup(acl_group)) {
                                    accummulatedPerms |= acl.getPermission(acl_group).getVal();
                                }
                            }
                        }
                    }
                }
            }    
        }
        return accummulatedPerms;
    }
    
    public static boolean canPromote(final IDharmaAuthentication auth) {
        boolean result = false;
        if (auth != null) {
            final IGroup[] groups = auth.getGroups();
            for (IGroup group: groups) {
                // The first promoter or admin group settles the result.
                if (GroupTemplate.isPromoterGroup(group) || GroupTemplate.isAdminGroup(group)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    public static boolean isSolePromoter(final IDharmaAuthentication auth) {
        boolean result = false;
        if (auth != null) {
            result = canPromote(auth);
            if (result) {
                final IGroup[] groups = auth.getGroups();
                for (IGroup group: groups) {
                    // Any group other than promoter or everybody that has AUTHOR capability, an
                    // admin group included, makes the caller no longer a sole promoter.
                    if (!GroupTemplate.isPromoterGroup(group) && !GroupTemplate.isEverybodyGroup(group) && 
                            group.getCapabilities().hasCapability(Capabilities.CAPABILITY.AUTHOR)) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
