package com.bravetec.dharma.commons.util;

/**
 * Looks up localized messages by key (see {@link Dharma#msg(String, Object...)}).
 */
public final class LocalizedStringLookup {

    private LocalizedStringLookup() {
    }

    public static String lookupMsg(String key) {
        return Dharma.msg(key);
    }

    public static String lookupMsg(String key, Object[] params) {
        return Dharma.msg(key, params);
    }
}
