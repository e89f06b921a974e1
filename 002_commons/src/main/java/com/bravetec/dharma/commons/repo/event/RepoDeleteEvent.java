/*
 * Signals that an object was deleted, carrying its uuid, path and parent uuid.
 */
package com.bravetec.dharma.commons.repo.event;

public class RepoDeleteEvent extends RepoObjectEvent {

    public RepoDeleteEvent(String nodeId, String clieId, String connectionId, String uuid, String path, String parentUuid) {
        super(nodeId, clieId, connectionId, uuid, path, parentUuid);
    }

}
