/*
 * Holds the outcome of one SSH operation: exit code, captured output and error text, an exception
 * message and a timed-out flag, each read and written through a plain getter and setter.
 */
package com.bravetec.dharma.commons.security.ssh;

public class SSHOperationResult {

    /**
     * These defaults mean an unset result reads as code 0, empty strings and not timed out.
     */
    private int codeInt = 0;
    private String error = "";
    private String output = "";
    private String exception = "";
    private boolean timedOut = false;  

    public void setCodeInt(int code) {
    	codeInt = code;
    }
    
    public int getCodeInt() {
    	return codeInt;
    }

    public void setOutput(String out) {
    	output = out;
    }
    
    public String getOutput() {
    	return output;
    }
    
    public void setError(String err) {
    	error = err;
    }
    
    public String getError() {
    	return error;
    }
    
    public void setException(String except) {
    	exception = except;
    }
    
    public String getException() {
    	return exception;
    }

    public void setTimedOut(boolean timed) {
        this.timedOut = timed;
    }

    public boolean isTimedOut() {
        return timedOut;
    }
}
