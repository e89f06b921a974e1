/*
 * An immutable record of a repository snapshot: its uuid, name, description and timestamp. The
 * three-argument constructor generates a new uuid, while the four-argument one takes the uuid it
 * is given.
 */
package com.bravetec.dharma.commons.repo;

import java.io.Serializable;

import com.bravetec.dharma.commons.util.UUIDUtil;

/**
 * A snapshot of a repository, looked up by its uuid.
 */
public class RepoSnapshotInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String uuid;
    private String name;
    private String description;
    /**
     * Set from the caller's time argument as given; no unit or range is checked here.
     */
    private long timestamp;

    public RepoSnapshotInfo(String name, String description, long time) {
        this(UUIDUtil.getNewUUID().toString(), name, description, time);
    }

    public RepoSnapshotInfo(String uuid, String name, String description, long time) {
        this.uuid = uuid;
        this.name = name;
        this.description = description;
        this.timestamp = time;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
