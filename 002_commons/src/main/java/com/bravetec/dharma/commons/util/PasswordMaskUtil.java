/*
 * Rewrites exception messages so that each value after password= reads ****, up to the next & or
 * the end of the text. The result is a new Throwable or IOException that carries the original
 * stack trace.
 */
package com.bravetec.dharma.commons.util;

import java.io.IOException;

public class PasswordMaskUtil {
    
    public static Throwable maskPassword(Throwable ex) {
        String errMsg = ex.getLocalizedMessage();
        Throwable newEx = new Throwable(maskPassword(errMsg));
        newEx.setStackTrace(ex.getStackTrace());
        return newEx;
    }
    
    public static IOException maskPassword(IOException ex) {
        String errMsg = ex.getLocalizedMessage();
        IOException newEx = new IOException(maskPassword(errMsg));
        newEx.setStackTrace(ex.getStackTrace());
        return newEx;
    }
    
    public static String maskPassword(String errMsg) {
        if (errMsg == null)
            return null;
        // The first pass handles values followed by &, turning a=1&password=x&b=2 into
        // a=1&password=****&b=2. The second pass catches a value at the end of the text.
        String msg = errMsg.replaceAll("password=[^&]+&", "password=****&");
        return msg.replaceAll("password=[^&]+", "password=****");
    }
    
}
