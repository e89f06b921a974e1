package com.bravetec.dharma.commons.cluster;

import java.net.URL;
import java.util.Map;

/**
 * ReadOnlyClusterMember - A class that aggregates information about a given cluster member.
 * 
 * A cluster member represents a Dharma node (central or studio) that is cluster-aware, this class aggregates
 * the various pieces of information that represent the state of the node.
 * 
 * This is the read-only view of a cluster member. Information contained and tied to an instance will reflect
 * reality only during the lifetime of the instance. It can change obviously, but this is something you will
 * have to check by re-acquiring the cluster status.
 * 
 */
public interface ReadOnlyClusterMember {

    /**
     * <p>Returns this cluster member's node id</p>
     * 
     * @return
     */
    public String getNodeId();

    /**
     * <p>Returns the url of this cluster member</p>
     * 
     * @return
     */
    public URL getMemberUrl();

    /**
     * <p>Returns the latest counters update for this cluster member.</p>
     * 
     * @return
     */
    public ClusterMemberCounters getCounters();

    /**
     * <p>Returns the state for this cluster member.</p>
     * 
     * @return
     */
    public int getNodeState();

    /**
     * <p>Returns a human readable string for the given state.</p>
     * 
     * @param state 
     * @return
     */
    public String getNodeStateStr(int state);
    
    /**
     * Returns the ras states of the vertica instances, keyed by URL.
     * 
     * @return rasStateMap a map of vertica urls to ME association ras states.
     */
    public Map<String, RASStateInformation> getRasStateMap();

    /**
     * Returns the ras state for the vertica instance associated with the URL.
     * 
     * @param url
     *            vertica instance url
     * @return rasState associated with the vertica instance
     */
    public RASStateInformation getRasState(String url);
}
