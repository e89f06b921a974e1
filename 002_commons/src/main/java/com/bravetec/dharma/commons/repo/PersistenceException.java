/*
 * A checked exception for persistence failures, so callers must catch or declare it; the
 * constructors mirror Exception's, with or without a message and a cause.
 */
package com.bravetec.dharma.commons.repo;

/**
 * A failure of the repository's persistence.
 */
public class PersistenceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PersistenceException()
    {
        super();
    }

    public PersistenceException(String message)
    {
        super(message);
    }

    public PersistenceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PersistenceException(Throwable cause)
    {
        super(cause);
    }
}
