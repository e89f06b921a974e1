/*
 * Null-tolerant string helpers: tests, comparison, conversion, URL encoding, slash-path handling,
 * map and collection joining, and a quote-aware splitter.
 */
package com.bravetec.dharma.commons.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String s) {
        // Delegates to commons-lang, so null, "" and whitespace-only strings such as " \t" are
        // blank.
        return org.apache.commons.lang.StringUtils.isBlank(s);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(String a, String b, boolean ignoreCase) {
        return ignoreCase ? org.apache.commons.lang.StringUtils.equalsIgnoreCase(a, b) : equals(a, b);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static boolean isTrue(String s) {
        s = trim(s);
        // Trims first, so " Yes " and "ON" are true; "1" must match exactly, and anything else,
        // null included, is false.
        return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static String valueOf(Object o) {
        return valueOf(o, null);
    }

    public static String valueOf(Object o, String ifNull) {
        return o == null ? ifNull : o.toString();
    }

    public static String urlEncode(String s) {
        try {
            // Form encoding turns a space into '+' and "a/b" into "a%2Fb"; every JVM must support
            // UTF-8, so the catch is not expected to run.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the path is the prefix itself or lies below it.
     */
    public static boolean pathStartsWith(String path, String prefix) {
        if (path == null || prefix == null || !path.startsWith(prefix)) {
            return false;
        }
        // The boundary check stops "/a/bc" from counting as under "/a/b", while "/a/b/c" does; a
        // prefix ending in '/', such as "/a/", needs no check.
        return path.length() == prefix.length() || prefix.endsWith("/") || path.charAt(prefix.length()) == '/';
    }

    /**
     * "/a/b/c" gives "/a/b"; "/a" gives "/"; a path without separator gives null.
     */
    public static String getParentPathComponent(String path, char separator) {
        int i = path == null ? -1 : path.lastIndexOf(separator);
        if (i < 0) {
            return null;
        }
        // Index 0 means the only separator is the leading root, which is kept so the parent of
        // "/a" is "/" rather than "".
        return i == 0 ? path.substring(0, 1) : path.substring(0, i);
    }

    public static String getLastPathComponent(String path, char separator) {
        // With no separator lastIndexOf gives -1, so the whole string comes back; "a/b/" gives "".
        return path == null ? null : path.substring(path.lastIndexOf(separator) + 1);
    }

    public static String mapToString(Map<?, ?> map, String separator) {
        return mapToString(map, separator, false);
    }

    /**
     * key=value entries joined by the separator, sorted by key when asked.
     */
    public static String mapToString(Map<?, ?> map, String separator, boolean sorted) {
        if (map == null) {
            return "";
        }
        Map<?, ?> m = map;
        if (sorted) {
            Map<String, Object> s = new TreeMap<String, Object>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Keys are sorted as their String forms, so 10 comes before 9.
                s.put(String.valueOf(e.getKey()), e.getValue());
            }
            m = s;
        }
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            if (buf.length() > 0) {
                // The separator goes only between entries, so an empty map gives "".
                buf.append(separator);
            }
            buf.append(e.getKey()).append('=').append(e.getValue());
        }
        return buf.toString();
    }

    public static String collectionToString(Collection<?> c, String separator) {
        return c == null ? "" : org.apache.commons.lang.StringUtils.join(c, separator);
    }

    /**
     * Splits on any of the separator characters outside quotes. The escape character takes the
     * next character literally; empty tokens are dropped.
     */
    public static List<String> splitQuoted(String s, char quote, String separators, char escape,
            boolean stripQuotes) {
        List<String> result = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        boolean inQuotes = false;
        boolean hasToken = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // An escape as the last character has nothing to take and falls through, so it is kept
            // as an ordinary character.
            if (c == escape && i + 1 < s.length()) {
                token.append(s.charAt(++i));
                hasToken = true;
            } else if (c == quote) {
                inQuotes = !inQuotes;
                // Setting hasToken here keeps a quoted empty string such as "" as an empty token
                // even when quotes are stripped.
                hasToken = true;
                if (!stripQuotes) {
                    token.append(c);
                }
            } else if (!inQuotes && separators.indexOf(c) >= 0) {
                // With quote '"', separators " ,", escape '\\' and stripped quotes, a "b c",,d
                // gives a, b c and d; the second comma adds nothing because no token is open.
                if (hasToken) {
                    result.add(token.toString());
                }
                token.setLength(0);
                hasToken = false;
            } else {
                token.append(c);
                hasToken = true;
            }
        }
        if (hasToken) {
            result.add(token.toString());
        }
        return result;
    }
}
