/*
 * Checked exception that looks up its message text through LocalizedStringLookup at construction
 * and also keeps the key and parameters. This lets the same error be looked up again or carried
 * over to LocalizedRuntimeException and back.
 */
package com.bravetec.dharma.commons.exception;

import com.bravetec.dharma.commons.util.LocalizedStringLookup;

/**
 * Represents an exception whose error message supports localization through
 * standard resource bundles.
 *  
 */
public class LocalizedException extends Exception
{
    private static final long serialVersionUID = 7982319858623834165L;
    
    protected String msgKey;
    protected Object[] msgParams;
    
    public LocalizedException(Throwable cause)
    {
        // Uses a fixed key with no parameters, so the cause's own text is not part of this
        // message.
        this(cause, "Dharma.exception.LocalizedException.wrapped_exception_no_args");
    }
    
    public LocalizedException(String msgKey)
    {
        // Leaves msgParams null; callers of getMsgParams must allow for that.
        super(LocalizedStringLookup.lookupMsg(msgKey));
        this.msgKey = msgKey;
    }
    
    public LocalizedException(String msgKey, Object... msgParams)
    {
        super(LocalizedStringLookup.lookupMsg(msgKey, msgParams));
        this.msgKey = msgKey;
        this.msgParams = msgParams;
    }
    
    public LocalizedException(Throwable cause, String msgKey)
    {
        this(cause, msgKey, new Object[0]);
    }
    
    public LocalizedException(Throwable cause, String msgKey, Object... msgParams)
    {
        super(LocalizedStringLookup.lookupMsg(msgKey, msgParams), cause);
        this.msgKey = msgKey;
        this.msgParams = msgParams;
    }
    
    public LocalizedException(LocalizedRuntimeException ex)
    {
        // Takes the cause, key and parameters of the runtime exception, not the exception itself,
        // so that exception does not join the cause chain.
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
}
