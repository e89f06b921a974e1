package com.bravetec.dharma.commons.cluster;

import com.bravetec.dharma.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * ClusterStatus - Class that aggregates several statuses of members under the same cluster.
 *
 */
public class ClusterStatus {
    private final List<ReadOnlyClusterMember> _members = new ArrayList<ReadOnlyClusterMember>();
    private final String _name;

    /**
     * 
     * @param name
     * @param members
     */
    public ClusterStatus(String name, Collection<ReadOnlyClusterMember> members) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("<blank> cluster name");
        }
        this._name = name;
        if (null != members) {
            // The members are copied at construction, so later changes to the passed collection
            // are not seen. A null collection gives an empty member list.
            _members.addAll(members);
        }
    }

    /**
     * <p>Returns the name of the cluster.</p>
     * 
     * @return
     */
    public String getName() {
        return _name;
    }

    /**
     * <p>Returns the members associated to this cluster.</p>
     * 
     * @return
     */
    public List<ReadOnlyClusterMember> getMembers() {
        // This is the internal list itself, so changes made through it alter this status.
        return _members;
    }
}
