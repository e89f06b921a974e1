/*
 * Base for repository events, holding the ids of the node, client and connection they concern.
 */
package com.bravetec.dharma.commons.repo.event;

import com.thoughtworks.xstream.XStream;

public abstract class RepoEvent {

    private String clientId;
    private String connectionId;
    private String nodeId;

    public RepoEvent(String nodeId, String clientId, String connectionId) {

        this.nodeId = nodeId;
        this.clientId = clientId;
        this.connectionId = connectionId;
    }

    public String getClientId() {

        return clientId;
    }

    public String getConnectionId() {

        return connectionId;
    }

    public String getNodeId() {

        return nodeId;
    }

    /**
     * Serializes the whole event, subclass fields included, with a new XStream; NO_REFERENCES
     * writes repeated objects in full instead of as references.
     */
    public String getXml() {

        XStream xs = new XStream();
        xs.setMode(XStream.NO_REFERENCES);
        return xs.toXML(this);
    }

}
