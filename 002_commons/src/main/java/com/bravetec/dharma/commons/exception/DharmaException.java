package com.bravetec.dharma.commons.exception;

/**
 * Unchecked base exception. The friendly flag marks a message meant for the user as it is.
 */
public class DharmaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DharmaException(String message) {
        super(message);
    }

    public DharmaException(Throwable cause) {
        super(cause);
    }

    public DharmaException(String message, Throwable cause) {
        super(message, cause);
    }

    public DharmaException(String message, boolean friendly) {
        super(message);
    }

    public DharmaException(String message, Throwable cause, boolean friendly) {
        super(message, cause);
    }
}
