package com.bravetec.dharma.commons.security;

import com.bravetec.dharma.commons.util.Dharma;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * ACL object to represent an ACL (Access Control List)
 *
 */
public class ACL implements Serializable {
	/**
	 * generated serial Id.
	 */
	private static final long serialVersionUID = -785163423819302799L;

    /**
     * map yielding the ACL entries
     */
	private Map<IGroup, Permissions> _aclMap = new TreeMap<IGroup,Permissions>();

    /**
     * Creates an ACL out of the given groups and permissions
     *
     * @param groups
     * @param perms
     */
    public ACL(IGroup[] groups, Permissions[] perms) {
        // Two null arrays give an empty ACL.
        if (groups==null && perms==null) {
            return;
        }
        else if (groups!=null && perms==null ||
                (groups==null && perms!=null)) {
            // Exactly one null array is rejected.
            throw new IllegalArgumentException(Dharma.msg("Dharma.security.ACL.InconsistentLengthError"));
        }
        // Groups and permissions are paired by index.
        if (groups.length!=perms.length) {
            throw new IllegalArgumentException(Dharma.msg("Dharma.security.ACL.InconsistentLengthError"));
        }
        // Null groups are skipped. A non-null group needs a non-null permission, or getVal throws.
        for (int i = 0; i < groups.length; i++) {
            Permissions p = perms[i];
            IGroup group = groups[i];
            // do not include NONE permissions - avoid dummy ACLs
            if  (group != null && p.getVal() != Permissions.PERMISSION.NONE.val()){
                // Keys are ordered by the TreeMap, so a group that compares equal to an earlier
                // one overwrites its permission.
                _aclMap.put(group,p);
            }
        }
	}

    /**
     * Get the Groups in an ACL
     * @return array containing the groups.
     */
    public IGroup[] getGroups() {
        return _aclMap.keySet().toArray(new IGroup[_aclMap.keySet().size()]);
    }

    /**
     * Get the entryset of the ACL map containing the entries for groups and permissions
     * @return {@code Collection} of the map's entryset
     */
    public Collection<Map.Entry<IGroup,Permissions>> getGroupPermissionsEntries() {
        // This is a view backed by the ACL's map, not a copy.
        return _aclMap.entrySet();
    }

    /**
     * Get the permissions for all of the specified groups.
     * @param groups the array of groups.
     * @return a {@link Permissions} object for the set of groups.
     */
    public Permissions getPermissions(IGroup[] groups) {
        if (null==groups) {
            return new Permissions();
        }
        else {
            int result = 0;
            for (IGroup group : groups) {
                // The result is the bitwise OR of each group's bits, so bits 1 and 4 give 5. A
                // group absent from the ACL adds a fresh no-argument Permissions.
                result |= getPermission(group).getVal();
            }
            return new Permissions(result);
        }
    }

    /**
     * Get the permission for the specified group.
     * @param group the group.
     * @return the {@link Permissions} object.
     */
    public Permissions getPermission(IGroup group) {
        Permissions perms = _aclMap.get(group);
        if (perms==null) {
            // A group that is absent gets a new Permissions object rather than null.
            return new Permissions();
        }
        else {
            return perms;
        }
    }
}
