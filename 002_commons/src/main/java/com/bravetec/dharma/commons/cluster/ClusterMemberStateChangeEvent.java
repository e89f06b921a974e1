package com.bravetec.dharma.commons.cluster;

import com.bravetec.dharma.commons.security.DharmaAuthentication;

/**
 * ClusterMemberStateChangeEvent - A Class that represents an event when the state of a cluster member changes.
 *
 */
public class ClusterMemberStateChangeEvent extends ClusterMemberEvent {
    private int _newState;

    /**
     * <p>Constructor.</p>
     * 
     * @param name
     * @param initiator
     * @param newState
     */
    public ClusterMemberStateChangeEvent(String name, DharmaAuthentication initiator, int newState) {
        super(name, initiator);
        // The state is not validated here. ClusterMember only ever passes ONLINE or OFFLINE.
        this._newState = newState;
    }

    /**
     * <p>Return the new state for the cluster member that originated this event.</p>
     * 
     * @return
     */
    public int getNewState() {
        return _newState;
    }
}
