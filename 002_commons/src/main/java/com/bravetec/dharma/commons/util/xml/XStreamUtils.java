package com.bravetec.dharma.commons.util.xml;

import com.thoughtworks.xstream.XStream;

/**
 * XStream in the mode the repository documents use for their XStream values (ID references).
 */
public class XStreamUtils {

    public static <T> T fromXML(String xml, Class<T> type) {
        return type.cast(newXStream().fromXML(xml));
    }

    public static String toXML(Object o) {
        return newXStream().toXML(o);
    }

    private static XStream newXStream() {
        XStream xs = new XStream();
        xs.setMode(XStream.ID_REFERENCES);
        return xs;
    }
}
