package com.bravetec.dharma.commons.repo;

/**
 * This {@link PersistenceConnectionException} indicates that the repository
 * snapshot has been deleted.
 */
public class PersistenceSnapshotDeletedException extends PersistenceConnectionException
{
    /**
     * The serial version id.
     */
    private static final long serialVersionUID = 1612974353990393556L;

    /**
     * Constructor.
     */
    public PersistenceSnapshotDeletedException()
    {
        // As a PersistenceConnectionException subclass, any handler for connection failures also
        // catches a deleted snapshot unless it catches this type first.
        super();
    }

    /**
     * Constructor.
     */
    public PersistenceSnapshotDeletedException(String message)
    {
        super(message);
    }

    /**
     * Constructor.
     */
    public PersistenceSnapshotDeletedException(String message, Exception e)
    {
        super(message, e);
    }

    /**
     * Constructor.
     */
    public PersistenceSnapshotDeletedException(Exception e)
    {
        super(e);
    }
}
