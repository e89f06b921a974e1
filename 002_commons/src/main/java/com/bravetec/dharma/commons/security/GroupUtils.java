package com.bravetec.dharma.commons.security;

public class GroupUtils {

    /**
     * Two groups are the same when both are null or they compare equal (by name).
     */
    public static boolean isSameGroup(IGroup a, IGroup b) {
        return a == b || (a != null && b != null && a.compareTo(b) == 0);
    }
}
