// Stand-in for the action server's extension API: the host's ordered name->value map.
package com.bravetec.webservices.extensions.java.types;

import java.util.LinkedHashMap;

public class Map extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public void add(String name, Object value) {
        put(name, value);
    }
}
