package com.bravetec.dharma.commons.cluster;

/**
 * ClusterMemberCounters - A Class that aggregates the counters for a cluster member.
 * 
 */
public class ClusterMemberCounters {
    /**
     * All fields are final, so an instance is an immutable snapshot. setCounters swaps the whole
     * object, so readers always see four values from the same update.
     */
    private final long _activeRuns;
    private final long _pendingRuns;
    private final long _studioSessions;
    private final long _centralSessions;

    /**
     * <p>Constructor</p>
     * 
     * @param nofActiveRuns The number of runs that are currently active on this cluster member
     * @param nofPendingRuns The number of runs that are currently pending on this cluster member
     * @param nofStudioSessions The number of studio sessions on this cluster member
     * @param nofCentralSessions The number of central sessions on this cluster member
     */
    public ClusterMemberCounters(long nofActiveRuns, long nofPendingRuns, long nofStudioSessions, long nofCentralSessions) {
        // No validation is done here. Negative or inconsistent counts are stored as given.
        this._activeRuns = nofActiveRuns;
        this._pendingRuns = nofPendingRuns;
        this._studioSessions = nofStudioSessions;
        this._centralSessions = nofCentralSessions;
    }

    /**
     * <p>Returns the number of active runs on this member.</p>
     * 
     * @return
     */
    public long getNofActiveRuns() {
        return _activeRuns;
    }
    
    /**
     * <p>Returns the number of pending runs on this member.</p>
     * 
     * @return
     */
    public long getNofPendingRuns() {
        return _pendingRuns;
    }

    /**
     * <p>Returns the number of studio sessions currently active on this member.</p>
     * 
     * @return
     */
    public long getNofStudioSessions() {
        return _studioSessions;
    }

    /**
     * <p>Returns the number of central sessions currently active on this member.</p>
     * 
     * @return
     */
    public long getNofCentralSessions() {
        return _centralSessions;
    }
}
