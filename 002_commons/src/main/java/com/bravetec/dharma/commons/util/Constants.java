package com.bravetec.dharma.commons.util;

public class Constants {

    public static final String CENTRAL_ROOT_DIR = "Central/";

    public static final String CONF_ROOT = "conf/";

    /**
     * Characters not allowed in file names and their replacements. No replacement contains a
     * replaced character, so the pairs do not act on each other's output and a name turns back
     * into itself (unless it already held one of the replacements).
     */
    public static final String[][] FILE_CONV = {
        { "\\", "%5C" }, { ":", "%3A" }, { "*", "%2A" }, { "?", "%3F" },
        { "\"", "%22" }, { "<", "%3C" }, { ">", "%3E" }, { "|", "%7C" } };
}
