package com.bravetec.dharma.commons.repo;

import java.util.List;

/**
 * Maps any of several source layout versions to a single target version; the upgrade runs against
 * a LocalConnection.
 */
public interface IRepoLayoutUpgrader {
    
    /**
     * Returns the list of version numbers of the repository formats that this
     * upgrader can migrate data from.
     *
     * @return the supported source versions.
     */
    public List<String> getSourceVersions();
    
    /**
     * Walks the repo, and migrates objects.
     *
     * @param repo
     * @throws PersistenceException
     */
    public void performUpgrade(LocalConnection repo) throws PersistenceException;
    
    /**
     * The target version that the source repository will be migrated to using
     * this upgrader.
     * 
     * @return the target version.
     */
    public String getTargetVersion();
}
