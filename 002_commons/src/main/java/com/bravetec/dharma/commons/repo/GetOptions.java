package com.bravetec.dharma.commons.repo;

/**
 * These options control the behavior of retrieving objects from a {@link Connection} object.
 */
public enum GetOptions {

    /**
     * Throwing applies only when a check is made; SECURE_NO_THROW checks without raising an
     * exception.
     */
    NO_SECURE(false, false),
    SECURE_THROW(true, true), 
    SECURE_NO_THROW(true, false);

    private boolean secureCheck;
    private boolean throwSecurityException;

    private GetOptions(boolean secureCheck, boolean throwSecurityException) {
        this.secureCheck = secureCheck;
        this.throwSecurityException = throwSecurityException;
    }

    public boolean shouldSecureCheck() {
        return secureCheck;
    }

    public boolean shouldThrowSecurityException() {
        return throwSecurityException;
    }

};
