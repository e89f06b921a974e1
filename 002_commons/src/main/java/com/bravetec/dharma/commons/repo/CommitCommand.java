package com.bravetec.dharma.commons.repo;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable pairing of the uuids to commit with their commit context. Both fields keep the
 * references passed in.
 */
public class CommitCommand implements Serializable {

    private static final long serialVersionUID = 1222072688866720311L;

    private List<String> uuids;

    private CommitContext checkinContext;

    /**
     * @param uuids
     *            The list of uuids we want to commit
     * @param checkinContext
     *            The checkin context of the commit
     */
    public CommitCommand(List<String> uuids, CommitContext checkinContext) {
        this.uuids = uuids;
        this.checkinContext = checkinContext;
    }

    public List<String> getUuids() {
        return uuids;
    }

    public CommitContext getCheckinContext() {
        return checkinContext;
    }
}
