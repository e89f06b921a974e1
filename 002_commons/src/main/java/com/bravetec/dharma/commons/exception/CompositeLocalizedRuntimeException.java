/*
 * Builds one unchecked exception out of several localized ones: the constructor rejects a null or
 * empty list, keeps it, and joins each member's localized text into one numbered string. That
 * string serves as the message, as the only message parameter, and as the text behind the
 * composite key.
 */
package com.bravetec.dharma.commons.exception;

import com.bravetec.dharma.commons.util.ArrayUtils;
import com.bravetec.dharma.commons.util.Dharma;

import java.util.Iterator;

/**
 * CompositeLocalizedRuntimeException is a composite of multiple localized
 * exceptions.
 *  
 */
public class CompositeLocalizedRuntimeException extends LocalizedRuntimeException
{
    private static final long serialVersionUID = -3939225501847133556L;
    
    protected final LocalizedRuntimeException[] components;
    protected final String localizedMessage;
    
    public CompositeLocalizedRuntimeException(LocalizedRuntimeException... exceptions)
    {
        // The superclass needs a key before the list can be checked; its message text is then
        // hidden by the getMessage override below.
        super("Dharma.exception.LocalizedException.wrapped_exception_message", "");
        
        if (exceptions == null || exceptions.length == 0)
            throw new IllegalArgumentException(Dharma.msg("Dharma.exception.CompositeLocalizedRuntimeException.BadExceptionListError"));
        
        components = exceptions;
        localizedMessage = buildDefaultLocalizedMessage(exceptions, ", ");
    }
    
    
    /**
     * Numbers only the non-null entries, so gaps are skipped: for [a, null, b] with ", " the
     * result is "(1) textA, (2) textB". An array holding only nulls yields an empty string.
     */
    public static String buildDefaultLocalizedMessage(LocalizedRuntimeException[] exceptions, String separator)
    {
        StringBuilder buf = new StringBuilder();
        int i = 1;
        
        for (Iterator<LocalizedRuntimeException> it = ArrayUtils.iterator(exceptions); it.hasNext();)
        {
            LocalizedRuntimeException ex = it.next();
            if (ex != null)
            {
                if (i > 1)
                    buf.append(separator);
                buf.append('(').append(i++).append(") ").append(ex.getLocalizedMessage());
            }
        }
        
        return buf.toString();
    }
    
    
    public LocalizedRuntimeException[] getComponents()
    {
        return components;
    }
    
    
    @Override
    public String getMsgKey()
    {
        return "Dharma.exception.CompositeLocalizedException.composite_exception";
    }
    
    
    @Override
    public Object[] getMsgParams()
    {
        // A one-element array, so a lookup with the composite key can place the joined text.
        return new String[] { localizedMessage };
    }
    
    
    @Override
    public String getMessage()
    {
        return localizedMessage;
    }
}
