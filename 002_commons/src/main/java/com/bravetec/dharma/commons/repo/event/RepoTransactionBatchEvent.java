/*
 * Groups several repository events into one event with shared node, client and connection ids.
 */
package com.bravetec.dharma.commons.repo.event;

import java.util.ArrayList;
import java.util.List;

public class RepoTransactionBatchEvent extends RepoEvent {

    private List<RepoEvent> _events;

    public RepoTransactionBatchEvent(String nodeId, String clientId, String connectionId) {
        super(nodeId, clientId, connectionId);
        _events = new ArrayList<RepoEvent>();
    }

    public RepoTransactionBatchEvent(String nodeId, String clientId, String connectionId, List<RepoEvent> events) {
        super(nodeId, clientId, connectionId);
        // Keeps the caller's list itself, so add writes into it, and a null list makes add fail.
        _events = events;
    }

    public void add(RepoEvent event) {

        _events.add(event);
    }

    public List<RepoEvent> getEvents() {
        return _events;
    }
}
