package com.bravetec.dharma.commons.security;

import java.io.Serializable;

/**
 * The capabilities of a group, one bit per {@link CAPABILITY}.
 */
public class Capabilities implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CAPABILITY {
        AUTHOR, PROMOTE, ADMINISTER
    }

    private final long mask;

    public Capabilities(long mask) {
        this.mask = mask;
    }

    public boolean hasCapability(CAPABILITY capability) {
        return (mask & (1L << capability.ordinal())) != 0;
    }
}
