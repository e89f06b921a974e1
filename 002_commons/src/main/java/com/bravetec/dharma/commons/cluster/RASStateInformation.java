package com.bravetec.dharma.commons.cluster;

/**
 * RASStateInformation - Class that holds the information about the state of a RAS.
 *
 */
public final class RASStateInformation {
    /**
     * Enumeration for the possibles states that we can encounter for a RAS.
     */
    public enum RasState {
        AVAILABLE, UNAVAILABLE, UNKNOWN
    }
    
    /**
     * None of the fields are validated. state and connectionNote may be null, and lastUpdated is
     * stored as given.
     */
    final RasState state;
    final String connectionNote;
    final long lastUpdated;

    /**
     * Constructor.
     * 
     * @param state
     * @param lastUpdated
     * @param note
     */
    public RASStateInformation(RasState state, long lastUpdated, String note) {
        this.state = state;
        this.lastUpdated = lastUpdated;
        this.connectionNote = note;
    }

    /**
     * <p>Returns the state of the RAS.</p>
     * 
     * @return
     */
    public RasState getState() {
        return state;
    }

    /**
     * <p>Returns the connection details for notifications.</p>
     * 
     * @return
     */
    public String getConnectionNote() {
        return connectionNote;
    }

    /**
     * <p>Returns the time when this data was recorded.</p>
     * 
     * @return
     */
    public long getLastUpdated() {
        return lastUpdated;
    }
}
