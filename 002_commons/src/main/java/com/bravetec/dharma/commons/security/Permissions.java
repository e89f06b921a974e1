/*
 * Holds an immutable int of permission bits built from the PERMISSION flags, each a distinct power
 * of two that can be ORed together.
 */
package com.bravetec.dharma.commons.security;

import java.io.Serializable;

/**
 * Permission bits an ACL grants to a group.
 */
public class Permissions implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum PERMISSION {
        NONE(0), READ(1), WRITE(2), LINK(4);

        private final int val;

        PERMISSION(int val) {
            this.val = val;
        }

        public int val() {
            return val;
        }
    }

    /**
     * 1 | 2 | 4 gives 7.
     */
    public static final int ALL_PERMS = PERMISSION.READ.val() | PERMISSION.WRITE.val() | PERMISSION.LINK.val();

    private final int val;

    public Permissions() {
        this(PERMISSION.NONE.val());
    }

    public Permissions(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    /**
     * True when perms holds every bit of mask.
     */
    public static boolean check(int perms, int mask) {
        // check(3, 1) is true; check(5, 3) gives 5 & 3 = 1, not 3, so it is false; a mask of 0
        // (NONE) always passes.
        return (perms & mask) == mask;
    }
}
