/*
 * Reports a commit; the constructor takes clientId before nodeId.
 */
package com.bravetec.dharma.commons.repo.event;

public class RepoCommitEvent extends RepoEvent {
    public RepoCommitEvent(String clientId, String nodeId, String connectionId) {
        super(nodeId, clientId, connectionId);
    }
}
