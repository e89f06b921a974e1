/*
 * Node event recording whether a node went ONLINE or OFFLINE and who initiated the change; both
 * values are final and set only in the constructor.
 */
package com.bravetec.dharma.commons.repo.event;

public class RepoNodeStateChangeEvent extends RepoNodeEvent {
    public static enum STATE {
        ONLINE, OFFLINE
    }

    private final STATE _state;

    private final String _initiator;

    public RepoNodeStateChangeEvent(String nodeId, String initiator, STATE state) {

        super(nodeId);
        _initiator = initiator;
        _state = state;
    }

    public final STATE getState() {

        return _state;
    }

    public final String getInitiator() {
        return _initiator;
    }

}
