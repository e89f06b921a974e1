/*
 * Base for events about one repository object, adding its uuid, path and parent uuid to the node,
 * client and connection ids; checkin and checkout events pass null path and parent.
 */
package com.bravetec.dharma.commons.repo.event;

public abstract class RepoObjectEvent extends RepoEvent {

    private String uuid;

    private String path;

    private String parentUuid;

    public RepoObjectEvent(String nodeId, String clientId, String connectionId, String uuid, String path, String parentUuid) {
        super(nodeId, clientId, connectionId);
        this.uuid = uuid;
        this.path = path;
        this.parentUuid = parentUuid;
    }

    public String getUuid() {

        return uuid;
    }

    public String getPath() {

        return path;
    }

    public String getParentUuid() {
        return parentUuid;
    }
}
