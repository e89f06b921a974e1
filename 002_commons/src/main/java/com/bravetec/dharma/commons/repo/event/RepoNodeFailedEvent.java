/*
 * Node event with no data beyond the node id; its type alone distinguishes it.
 */
package com.bravetec.dharma.commons.repo.event;

public class RepoNodeFailedEvent extends RepoNodeEvent {

    public RepoNodeFailedEvent(String nodeId) {
        super(nodeId);
    }
}
