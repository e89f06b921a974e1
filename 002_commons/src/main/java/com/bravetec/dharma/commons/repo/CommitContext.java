package com.bravetec.dharma.commons.repo;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

/**
 * The context of a "check in": the {@link CommitInfo} objects of the
 * committed objects, keyed by uuid.
 */
public final class CommitContext implements Serializable {
    /**
     * create() keys each entry by CommitInfo.getUuid(). put() accepts any key, so a key need not
     * match its value's uuid.
     */
    private HashMap<String, CommitInfo> map = new HashMap<String, CommitInfo>();

    private static final long serialVersionUID = 25393432867114196L;

    /**
     * Method that creates the checkin context
     * 
     * @param checkinInfo The {@link CommitInfo} to put in the context
     * @return The context object
     */
    public static CommitContext 
        create(CommitInfo checkinInfo) {
        // A null info is rejected here. An empty context comes only from the no-argument
        // constructor.
        if (checkinInfo == null) {
            throw new IllegalArgumentException("checkin can't be null");
        }

        CommitContext context = new CommitContext();
        context.map.put(checkinInfo.getUuid(), checkinInfo);

        return context;
    }

    /**
     * Check to see if the context is empty.
     * 
     * @return True if the context is empty
     */
    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Get collection of values
     * 
     * @return The collection
     */
    public Collection<CommitInfo> values() {
        // Live view of the map values, not a copy.
        return map.values();
    }

    /**
     * Get the mapping size
     * 
     * @return The size
     */
    public int size() {
        return map.size();
    }

    /**
     * Add a key/value to the mapping
     * 
     * @param key
     *            The mapping key
     * @param value
     *            The mapping value
     */
    public void put(String key, CommitInfo value) {
        map.put(key, value);
    }
}
