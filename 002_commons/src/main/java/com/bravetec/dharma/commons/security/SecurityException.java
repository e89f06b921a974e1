package com.bravetec.dharma.commons.security;

import com.bravetec.dharma.commons.exception.DharmaException;

/**
 * Unchecked: a security check failed or a secured value could not be handled.
 */
public class SecurityException extends DharmaException {

    private static final long serialVersionUID = 1L;

    public SecurityException(String message) {
        super(message);
    }

    public SecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
