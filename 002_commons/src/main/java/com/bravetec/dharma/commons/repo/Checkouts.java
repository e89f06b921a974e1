package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.repo.annotations.DharmaClass;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Checkout information for objects in Dharma, keyed by the uuid of the
 * checked out object. Only one Checkout object is kept for a given uuid.
 */
@DharmaClass(registeredName = "checkoutInfo", isSynchronizable = false, saveSummary = false)
public class Checkouts extends AbstractDharmaObject {

    private static final long serialVersionUID = -3105925865755681960L;

    public static final String NAME = "checkouts";

    public static final String PATH = "/checkouts";

    public static final String UUID = "a606bbbd-7df1-44dd-8a70-2fb78a0469f7";

    /**
     * Keyed by Checkout.getObjectUuid(). add() replaces any earlier entry for the same uuid, so
     * each uuid holds at most one Checkout.
     */
    @DharmaRelationship(name = "checkouts", isRef = false, type = Checkout.class)
    private Map<String, Checkout> checkouts = new HashMap<String, Checkout>();

    /**
     * The hash map of checkouts by path. This is not part of the Dharma object
     * itself, and is filled by resolvePath().
     */
    private Map<String, Checkout> checkoutsByPath = new HashMap<String, Checkout>();

    /**
     * Every instance carries the same fixed UUID.
     */
    public Checkouts() {
        setDharmaUuid(Checkouts.UUID);
    }

    public synchronized Checkout getCheckout(String uuid) {
        return checkouts.get(uuid);
    }

    public synchronized void add(Checkout checkout) {
        checkouts.put(checkout.getObjectUuid(), checkout);
    }

    public synchronized void remove(String uuid) {
        checkouts.remove(uuid);
    }

    
    @Override
    public String getDharmaName() {
        return NAME;
    }

    @Override
    public boolean shouldIndex(boolean embedded) {
        return true;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public boolean isGridShared() {
        return true;
    }

    @Override
    public synchronized Object clone() {
        // Copies only the uuid map, sharing the same Checkout instances. checkoutsByPath starts
        // empty, so a non-empty clone needs resolvePath() before lookups by path.
        Checkouts cos = new Checkouts();
        cos.checkouts.putAll(checkouts);
        return cos;
    }

    /**
     * Go through all the checkouts in the list and resolves their path,
     * utilizing the Connection object passed in.
     * @param conn
     *              The {@link Connection}
     * @throws PersistenceException
     */
    void resolvePath(Connection conn) throws PersistenceException {
        checkoutsByPath.clear();
        // The map is rebuilt on each call. If two uuids resolve to the same path, the later one
        // overwrites the first, the sizes differ, and canCheckByPath() is false.
        for (Map.Entry<String, Checkout> entry : checkouts.entrySet()) {
            String path = conn.getCurrentPath(entry.getKey());
            checkoutsByPath.put(path, entry.getValue());
        }
    }

    public boolean canCheckByPath() {
        // Compares counts only. An empty instance counts as resolved.
        return checkoutsByPath.size() == checkouts.size();
    }

    /**
     * Only usable after the paths in each checkout have been resolved.
     * 
     * @param path
     *             The path to get the checkout for
     * @return The Checkout object for the path
     */
    public Checkout getCheckoutByPath(String path) {
        if (!canCheckByPath()) {
            throw new IllegalStateException("Paths have " +
                    "not been resolved, you need to call resolvePath() first.");
        }
        // Returns null when no checkout has this path.
        return checkoutsByPath.get(path);
    }

    /**
     * Live view of the map values. Changes through add() or remove() show up in it.
     */
    Collection<Checkout> getCheckoutList() {
        return checkouts.values();
    }

    public Iterator<Checkout> getIterator() {
        return checkouts.values().iterator();
    }

    public synchronized int size() {
        return checkouts.size();
    }
}
