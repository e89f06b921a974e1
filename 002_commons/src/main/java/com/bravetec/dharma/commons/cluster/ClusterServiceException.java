/*
 * Checked exception for cluster manager failures; its four constructors hand an optional message
 * and cause straight to Exception, so callers must catch or declare it.
 */
package com.bravetec.dharma.commons.cluster;

/**
 * ClusterServiceException - Exceptions specific to operations on the cluster manager.
 */
public class ClusterServiceException extends Exception {
    private static final long serialVersionUID = 2802941913099682046L;

    /**
     * <p>Constructor.</p>
     */
    public ClusterServiceException() {
        super();
    }

    public ClusterServiceException(String message) {
        super(message);
    }

    public ClusterServiceException(Throwable cause) {
        super(cause);
    }

    public ClusterServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
