package com.bravetec.dharma.commons.repo;

/**
 * This {@link PersistenceException} indicates that the persistence needs an upgrade.
 */
public class PersistenceNeedsUpgradeException extends PersistenceException
{
    /**
     * The serial version id.
     */
    private static final long serialVersionUID = 300102181025087860L;
}
