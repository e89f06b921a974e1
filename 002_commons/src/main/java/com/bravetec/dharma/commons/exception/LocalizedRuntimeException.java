/*
 * Unchecked counterpart of LocalizedException that keeps key and parameters the same way. It adds
 * copy constructors from either kind and fromThrowable, which turns any Throwable into this class.
 */
package com.bravetec.dharma.commons.exception;

import com.bravetec.dharma.commons.util.LocalizedStringLookup;

/**
 * Represents an exception whose error message supports localization through
 * standard resource bundles.
 *  
 */
public class LocalizedRuntimeException extends DharmaException
{
    private static final long serialVersionUID = 2582441610903960412L;
    
    protected String msgKey;
    protected Object[] msgParams;
    
    
    /**
     * Gives an empty message and leaves key and parameters null; subclasses that use it must
     * supply them through overrides.
     */
    protected LocalizedRuntimeException()
    {
        super("");
    }
    
    
    public LocalizedRuntimeException(Throwable cause)
    {
        // Unlike LocalizedException, passes the cause's localized text as the parameter; a null
        // cause makes this line throw NullPointerException.
        this(cause,
             "Dharma.exception.LocalizedException.wrapped_exception_no_args",
             cause.getLocalizedMessage());
    }
    
    public LocalizedRuntimeException(String msgKey)
    {
        super(LocalizedStringLookup.lookupMsg(msgKey));
        this.msgKey = msgKey;
    }
    
    public LocalizedRuntimeException(String msgKey, Object... msgParams)
    {
        super(LocalizedStringLookup.lookupMsg(msgKey, msgParams));
        this.msgKey = msgKey;
        this.msgParams = msgParams;
    }
    
    public LocalizedRuntimeException(Throwable cause, String msgKey)
    {
        this(cause, msgKey, new Object[0]);
    }
    
    public LocalizedRuntimeException(Throwable cause, String msgKey, Object... msgParams)
    {
        super(LocalizedStringLookup.lookupMsg(msgKey, msgParams), cause);
        this.msgKey = msgKey;
        this.msgParams = msgParams;
    }
    
    public LocalizedRuntimeException(LocalizedException ex)
    {
        this(ex.getCause(), ex.getMsgKey(), ex.getMsgParams());
    }
    
    public LocalizedRuntimeException(LocalizedRuntimeException ex)
    {
        // getMsgKey and getMsgParams are overridable, so copying a
        // CompositeLocalizedRuntimeException yields the composite key with the joined text as the
        // only parameter.
        this(ex.getCause(), ex.getMsgKey(), ex.getMsgParams());
    }
    
    public String getMsgKey()
    {
        return msgKey;
    }
    
    public Object[] getMsgParams()
    {
        return msgParams;
    }
    
    public static LocalizedRuntimeException fromThrowable(Throwable t)
    {
        // Null gives null, and an instance of this class comes back as is. A LocalizedException is
        // converted keeping key, parameters and cause, and anything else is wrapped under the
        // fixed wrapped-exception key.
        if (t == null)
            return null;
        else if (t instanceof LocalizedRuntimeException)
            return (LocalizedRuntimeException)t;
        else if (t instanceof LocalizedException)
            return new LocalizedRuntimeException((LocalizedException)t);
        else
            return new LocalizedRuntimeException(t);
    }
}
