package com.bravetec.dharma.commons.util;

import java.io.Closeable;
import java.text.DateFormat;

/**
 * Common helpers: message lookup, quiet closing, sleeping and timing.
 */
public final class Dharma {

    private Dharma() {
    }

    /**
     * No message bundle is shipped: the message is the key with its arguments appended.
     */
    public static String msg(String key, Object... args) {
        if (args == null || args.length == 0) {
            return key;
        }
        StringBuilder buf = new StringBuilder(key);
        for (Object arg : args) {
            buf.append(' ').append(arg);
        }
        return buf.toString();
    }

    /**
     * Closes each non-null argument, ignoring any error.
     */
    public static void close(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // quiet by contract
                }
            }
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Monotonic milliseconds, for measuring intervals only.
     */
    public static long intervalTimeMillis() {
        return System.nanoTime() / 1000000L;
    }

    public static DateFormat getDateTimeFormat() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    }
}
