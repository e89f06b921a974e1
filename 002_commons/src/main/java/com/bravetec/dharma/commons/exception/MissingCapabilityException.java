package com.bravetec.dharma.commons.exception;

/**
 * MissingCapabilityException tells that code tried to call a method it
 * thought would be supported, but the feature isn't turned on or the service
 * on the other side doesn't support the method at all.
 * 
 *  
 */
public class MissingCapabilityException extends LocalizedRuntimeException
{

    private static final long serialVersionUID = 5736352308501127415L;

    /**
     * cause must not be null, because the superclass reads its localized message.
     */
    public MissingCapabilityException(Throwable cause)
    {
        super(cause);
    }

    /**
     * The message is resolved from msgKey at construction.
     */
    public MissingCapabilityException(String msgKey, Object... msgParams)
    {
        super(msgKey, msgParams);
    }
}
