/*
 * Pairs an object uuid with a version key and converts it to and from the text form
 * "uuid#versionKey", using LATEST when no version is given.
 */
package com.bravetec.dharma.commons.repo;

import org.apache.commons.lang.StringUtils;

public class UUIDVersionKey {

    private String uuid;

    public static String LATEST = "";

    private String versionKey;

    public UUIDVersionKey(String uuid) {
        this(uuid, LATEST);
    }

    public UUIDVersionKey(String uuid, String versionKey) {
        this.uuid = uuid;
        this.versionKey = versionKey;
    }

    public String getUuid() {
        return uuid;
    }

    public String getVersionKey() {
        return versionKey;
    }

    @Override
    public String toString() {
        return uuid + "#" + versionKey;
    }

    /**
     * Input that is null, empty or has no '#' becomes the uuid with LATEST. For "abc#v2", the uuid
     * is "abc" and the version is "v2". For "abc#", split drops the trailing empty part, leaving
     * one part and so LATEST. For "abc#v2#x", anything after the second '#' is ignored.
     */
    public static UUIDVersionKey fromString(String string) {
        if (StringUtils.isEmpty(string) || !string.contains("#")) {
            return new UUIDVersionKey(string, LATEST);
        } else {
            String[] parts = string.split("\\#");
            String versionKey;
            if (parts.length == 1) {
                versionKey = LATEST;
            } else {
                versionKey = parts[1];
            }
            return new UUIDVersionKey(parts[0], versionKey);
        }
    }

}
