/*
 * Finds an installed Java charset whose name contains a code-page identifier, returning null when
 * none matches.
 */
package com.bravetec.dharma.commons.util;

import java.nio.charset.Charset;
import java.util.Map;

public class CharsetUtils {
    public static Charset getCharsetForCodePageIdentifier(String codePageIdentifier){
        Map<String,Charset> charsetMap = Charset.availableCharsets();
        String charset = "";
        // Later matches overwrite earlier ones, so the last matching name in sorted order wins;
        // the substring test is case-sensitive.
        for(String s : charsetMap.keySet()) {
            if(s.contains(codePageIdentifier)) {
                charset = s;
            }
        }
        if(!"".equalsIgnoreCase(charset)) {
            return Charset.forName(charset);
        }
        return null;
    }
}
