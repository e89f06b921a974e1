package com.bravetec.dharma.commons.exception;

/**
 * Unchecked base exception. A friendly exception carries a message meant for the user as it is.
 */
public class DharmaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final boolean friendly;

    public DharmaException(String message) {
        this(message, false);
    }

    public DharmaException(Throwable cause) {
        super(cause);
        this.friendly = false;
    }

    public DharmaException(String message, Throwable cause) {
        this(message, cause, false);
    }

    public DharmaException(String message, boolean friendly) {
        super(message);
        this.friendly = friendly;
    }

    public DharmaException(String message, Throwable cause, boolean friendly) {
        super(message, cause);
        this.friendly = friendly;
    }

    public boolean isFriendly() {
        return friendly;
    }
}
