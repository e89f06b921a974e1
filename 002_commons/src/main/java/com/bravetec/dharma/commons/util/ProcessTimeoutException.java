package com.bravetec.dharma.commons.util;

/**
 * Thrown by {@code ProcessUtils.waitFor(Process, long)} when the timeout
 * set in this call has exceeded.
 * The {@code Process} is not destroyed, so the calling code should 
 * take care of this.
 */
public class ProcessTimeoutException extends Exception {

    private Process process;
    private long timeout;

    public ProcessTimeoutException(Process process, long timeout) {
        this.process = process;
        this.timeout = timeout;
    }
    
    public Process getProcess() {
        return process;
    }
    
    /**
     * This is the requested timeout in milliseconds, not the time actually waited, which can be
     * longer.
     */
    public long getTimeout() {
        return timeout;
    }

}
