// Stand-in for the action server's extension API: the inputs of one action run, by name.
package com.bravetec.webservices.extensions.java.types;

public class ActionRequest {

    private final Map parameters = new Map();

    public void add(String name, Object value) {
        parameters.add(name, value);
    }

    public Object get(String name) {
        return parameters.get(name);
    }
}
