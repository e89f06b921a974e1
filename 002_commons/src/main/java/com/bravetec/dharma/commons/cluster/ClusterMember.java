package com.bravetec.dharma.commons.cluster;

import com.hp.dharma.eventchannel.Event;
import com.hp.dharma.eventchannel.EventChannel;
import com.hp.dharma.eventchannel.EventChannelManager;
import com.hp.dharma.eventchannel.impl.SingletonEventChannelManagerFactory;
import com.bravetec.dharma.commons.security.DharmaAuthentication;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ClusterMember - A class that aggregates information about a given cluster member.
 * 
 * A cluster member represents a Dharma node (central or studio) that is cluster-aware, this class aggregates
 * the various pieces of information that represent the state of the node.
 * 
 */
public class ClusterMember implements ReadOnlyClusterMember {
    private final String nodeId;
    private final URL memberUrl;
    public static final int ONLINE = 0;
    public static final int OFFLINE = 1;

    /**
     * Valid values are ONLINE and OFFLINE only. Each value is also the index of its label in
     * nodeStates.
     */
    private int nodeState = ONLINE;
    /**
     * The order must match the constants, since getNodeStateStr reads nodeStates[state]: ONLINE
     * (0) is the online message and OFFLINE (1) the offline one. Labels are resolved once, when
     * the class loads.
     */
    private static String[] nodeStates = { 
            Dharma.msg("Dharma.dharma.clustermember.online"), 
            Dharma.msg("Dharma.dharma.clustermember.offline") };

    public static final String _CLUSTER_MEMBER_LIFECYCLE_ = "_CLUSTER_MEMBER_LIFECYCLE_";
    private final EventChannel<ClusterMemberEvent> eventChannel;

    /**
     * Starts as an all-zero snapshot, so getCounters never returns null, even before the first
     * update.
     */
    private ClusterMemberCounters _counters = new ClusterMemberCounters(0, 0, 0, 0);
    private Map<String, RASStateInformation> rasStateMap;

    /**
     * <p>Constructor. Opens the cluster member lifecycle event channel.</p>
     */
    public ClusterMember(String nodeId, URL memberUrl) {
        if (StringUtils.isBlank(nodeId)) {
            throw new IllegalArgumentException("<blank> cluster node id");
        }
        if (null == memberUrl) {
            throw new IllegalArgumentException("<null> cluster member url");
        }
        this.nodeId = nodeId;
        this.memberUrl = memberUrl;
        @SuppressWarnings("unchecked")
        EventChannelManager<ClusterMemberEvent> eventChannelManager = (EventChannelManager<ClusterMemberEvent>) SingletonEventChannelManagerFactory
                .getInstance();
        // One lifecycle channel is opened per member. Every state change of this member is
        // published on it.
        eventChannel = eventChannelManager.openChannel(_CLUSTER_MEMBER_LIFECYCLE_);

        // ConcurrentHashMap rejects null keys and values, so setRasState with a null url or null
        // info throws NullPointerException.
        rasStateMap = new ConcurrentHashMap<String, RASStateInformation>();
    }

    /**
     * <p>Returns this cluster member's node id</p>
     * 
     * @return
     */
    @Override
    public String getNodeId() {
        return nodeId;
    }

    /**
     * <p>Returns the url of this cluster member</p>
     * 
     * @return
     */
    @Override
    public URL getMemberUrl() {
        return memberUrl;
    }

    /**
     * <p>Returns the latest counters update for this cluster member.</p>
     * 
     * @return
     */
    @Override
    public synchronized ClusterMemberCounters getCounters() {
        return _counters;
    }

    /**
     * <p>Sets the current counters for this cluster member.</p>
     * 
     * @param counters
     */
    public synchronized void setCounters(ClusterMemberCounters counters) {
        // A null update is ignored and the previous snapshot stays in place.
        if (null == counters) {
            return;
        }
        this._counters = counters;
    }

    /**
     * <p>Returns the current state of the node as an int.</p>
     * 
     * @return
     */
    @Override
    public synchronized int getNodeState() {
        return nodeState;
    }

    /**
    * <p>Sets the node state for this cluster member.</p>
    */
    private synchronized void setNodeState(int state, DharmaAuthentication initiator) {
        if (!isStateInRange(state))
            throw new IllegalArgumentException("unknown node state " + Integer.toString(state));

        // Setting the current state again publishes no event.
        if (state == nodeState)
            return;

        // The event is put before nodeState changes, so if putEvent throws, the state stays as it
        // was.
        eventChannel.putEvent(new Event<ClusterMemberEvent>(new ClusterMemberStateChangeEvent(nodeId, initiator, state)));
        nodeState = state;
    }

    /**
     * <p>Returns true if this state is in a valid state range.</p>
     * 
     * @param state
     * @return
     */
    private boolean isStateInRange(int state) {
        // Accepts only 0 and 1. A new state needs this bound, the constants and nodeStates to be
        // extended together.
        if (0 <= state && state <= 1)
            return true;

        return false;
    }

    /**
     * <p>Switch the node state between ONLINE and OFFLINE.</p>
     * 
     * @param initiator
     */
    public synchronized void toggleOnlineOfflineState(DharmaAuthentication initiator) {
        if (nodeState != ONLINE && nodeState != OFFLINE)
            throw new IllegalStateException("toggleOnlineOfflineState() can only be invoked for ONLINE or OFFLINE states");
        // The target always differs from the current state, so every toggle publishes exactly one
        // state change event.
        if (nodeState == ONLINE) {
            setNodeState(OFFLINE, initiator);
        }
        else {
            setNodeState(ONLINE, initiator);
        }
    }

    /**
    * @return the rasStateMap
    */
    @Override
    public synchronized Map<String, RASStateInformation> getRasStateMap() {
        // Returns the live map itself. Callers see later updates and can write to it without
        // taking this member's lock.
        return rasStateMap;
    }

    /**
     * Get the ras state for the vertica instance associated with the URL
     * 
     * @param vUrl
     *            vertica url
     * @return ras state information
     * 
     */
    @Override
    public synchronized RASStateInformation getRasState(String vUrl) {
        return rasStateMap.get(vUrl);
    }

    /**
     * Sets the ras state for the vertica instance associated with the given URL
     * 
     * @param vUrl
     *            vertica url
     * @param rasStateInformation
     *            ras state information
     * 
     */
    public synchronized void setRasState(String vUrl, RASStateInformation rasStateInformation) {
        rasStateMap.put(vUrl, rasStateInformation);
    }

    /**
     * <p>Returns a human readable string for the given node state.</p>
     * 
     * @return
     */
    @Override
    public String getNodeStateStr(int state) {
        // An unknown state yields an empty string instead of an exception.
        if (!isStateInRange(state)) {
            return "";
        }

        return nodeStates[state];
    }
}
