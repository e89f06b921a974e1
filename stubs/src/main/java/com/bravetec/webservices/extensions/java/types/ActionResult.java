// Stand-in for the action server's extension API: the outcome of one action run.
package com.bravetec.webservices.extensions.java.types;

public class ActionResult {

    private final Map parameters = new Map();
    private int returnCode;
    private String exception;

    public void add(String name, Object value) {
        parameters.add(name, value);
    }

    public Map getParameters() {
        return parameters;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }
}
