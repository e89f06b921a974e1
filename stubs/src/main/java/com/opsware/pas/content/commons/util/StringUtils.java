// Stand-in for the content helpers' StringUtils: reading action inputs with defaults, blank checks, stack traces.
package com.opsware.pas.content.commons.util;

import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.util.ActionRequestUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {

    /** True for null, empty or whitespace-only text. */
    public static boolean isNull(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** The input's text, or the default when it is missing or blank. */
    public static String resolve(ActionRequest request, String name, String defaultValue) {
        String value = ActionRequestUtils.resolveStringParam(request, name);
        return isNull(value) ? defaultValue : value;
    }

    /** The input as a number, or the default when it is missing or blank; NumberFormatException otherwise. */
    public static long resolve(ActionRequest request, String name, long defaultValue) {
        String value = ActionRequestUtils.resolveStringParam(request, name);
        return isNull(value) ? defaultValue : Long.parseLong(value.trim());
    }

    /** The throwable's stack trace as text. */
    public static String toString(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
