/*
 * Signals that an object was added, carrying its uuid, path and parent uuid.
 */
package com.bravetec.dharma.commons.repo.event;

public class RepoAddEvent extends RepoObjectEvent {

    public RepoAddEvent(String nodeId, String clieId, String connectionId, String uuid, String path, String parentUuid) {
        super(nodeId, clieId, connectionId, uuid, path, parentUuid);
    }
}
