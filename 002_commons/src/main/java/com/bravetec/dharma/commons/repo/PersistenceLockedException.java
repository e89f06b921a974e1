package com.bravetec.dharma.commons.repo;

/**
 * This {@link PersistenceException} indicates that the persistence is locked.
 */
public class PersistenceLockedException extends PersistenceException
{
    /**
     * The serial version id.
     */
    private static final long serialVersionUID = 5631111384661013460L;

    /**
     *  Constructor.
     */
    public PersistenceLockedException()
    {
        // Handlers for PersistenceException also catch this unless they catch it first.
        super();
    }

    /**
     *  Constructor.
     */
    public PersistenceLockedException(String message)
    {
        super(message);
    }
}
