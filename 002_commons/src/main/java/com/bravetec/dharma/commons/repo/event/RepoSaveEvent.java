/*
 * Signals that an object was saved, carrying its uuid, path and parent uuid.
 */
package com.bravetec.dharma.commons.repo.event;

public class RepoSaveEvent extends RepoObjectEvent {

    public RepoSaveEvent(String nodeId, String clientId, String connectionId, String uuid, String path, String parentUuid) {
        super(nodeId, clientId, connectionId, uuid, path, parentUuid);
    }
}
