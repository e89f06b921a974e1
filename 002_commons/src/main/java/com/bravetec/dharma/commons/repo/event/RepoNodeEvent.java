/*
 * Event about a node alone; client and connection ids are null.
 */
package com.bravetec.dharma.commons.repo.event;

public class RepoNodeEvent extends RepoEvent {

    public RepoNodeEvent(String nodeId) {
        super(nodeId, null, null);
    }

}
