package com.bravetec.dharma.commons.repo;

/**
 * This {@link PersistenceException} indicates a persistence error
 * occurred when communicating with a backend repository. Indications are that 
 * the repository could not be contacted.
 */
public class PersistenceConnectionException extends PersistenceException
{
    /**
     * The serial version id.
     */
    private static final long serialVersionUID = 1612974353990393556L;

    /**
     *  Constructor.
     */
    public PersistenceConnectionException()
    {
        // As a PersistenceException subclass it is caught by handlers for that type. Callers can
        // catch it alone to single out a repository that could not be contacted.
        super();
    }

    /**
     *  Constructor.
     */
    public PersistenceConnectionException(String message)
    {
        super(message);
    }

    /**
     *  Constructor.
     */
    public PersistenceConnectionException(String message, Exception e)
    {
        super(message, e);
    }

    /**
     *  Constructor.
     */
    public PersistenceConnectionException(Exception e)
    {
        super(e);
    }
}
