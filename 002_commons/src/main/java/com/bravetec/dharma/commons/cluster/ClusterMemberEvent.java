package com.bravetec.dharma.commons.cluster;

import com.bravetec.dharma.commons.security.DharmaAuthentication;
import com.bravetec.dharma.commons.util.StringUtils;

/**
 * ClusterMemberEvent - A Class that represents a basic event passed around the eventbus for cluster member events.
 * 
 * This is the first level of abstraction for event topics. All members of a grid will listen on event topics
 * based on the events used here.
 *
 */
public abstract class ClusterMemberEvent {
    /**
     * These fields are not final, but nothing after the constructor assigns them.
     */
    private String _nodeId;
    private DharmaAuthentication _initiator;

    /**
     * <p>Constructor.</p>
     * 
     * @param nodeId
     * @param initiator
     */
    public ClusterMemberEvent(String nodeId, DharmaAuthentication initiator) {
        // The node id must be non-blank. The initiator is not checked and may be null.
        if (StringUtils.isBlank(nodeId)) {
            throw new IllegalArgumentException("<blank> cluster node id passed to ClusterMemberEvent");
        }
        this._nodeId = nodeId;
        this._initiator = initiator;
    }

    /**
     * <p>Returns the name of the grid member that originated this event.</p>
     * 
     * @return
     */
    public String getNodeId() {
        return _nodeId;
    }

    /**
     * <p>Returns the user that initiated this event.</p>
     * 
     * @return
     */
    public DharmaAuthentication getInitiator() {
        return _initiator;
    }
}
