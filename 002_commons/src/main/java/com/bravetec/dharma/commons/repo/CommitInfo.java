package com.bravetec.dharma.commons.repo;

import java.io.Serializable;

import com.bravetec.dharma.commons.util.UUIDUtil;

/**
 * A commit: its uuid, stamped on the revisions it makes, and its comment.
 */
public class CommitInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String uuid;
    private String comment;

    public CommitInfo(String comment) {
        this(UUIDUtil.getNewUUID().toString(), comment);
    }

    public CommitInfo(String uuid, String comment) {
        this.uuid = uuid;
        this.comment = comment;
    }

    public String getUuid() {
        return uuid;
    }

    public String getComment() {
        return comment;
    }
}
