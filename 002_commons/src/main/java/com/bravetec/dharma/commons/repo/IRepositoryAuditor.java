package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.repo.sync.Change;

/**
 * An interface for auditing actions on the repository.
 */
public interface IRepositoryAuditor {

    /**
     * Add an entry to the repository audit trail
     * 
     * @param changeType the type of change being applied to the object.
     * @param path the path of the object in the repository that is being audited.
     * @param metaData the {@link ObjectSummary} object for the object in the repository that is being changed.
     * @param object the object that is being changed, added or removed (depending on the change type).
     */
    public void addTrail(Change.ChangeType changeType, String path, ObjectSummary metaData, IDharmaObject object);
}
