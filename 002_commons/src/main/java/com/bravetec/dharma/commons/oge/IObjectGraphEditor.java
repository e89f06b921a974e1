package com.bravetec.dharma.commons.oge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

public interface IObjectGraphEditor {

    /**
     * Result of comparing two collections. The maps are keyed by identity, from each original to
     * its matching new entry. index holds the new collection's entries in iteration order.
     */
    @SuppressWarnings("serial")
    public static class AssociationEdits {
        public Collection<Object> deleted = new ArrayList();
        public Collection<Object> inserted = new ArrayList();
        public Map<Object, Object> modified = new IdentityHashMap();
        public Object[] index = null;
    }

    /**
     * Notifications sent to the caller while copying and applying.
     */
    public interface IOGECallBack {

        /**
         * Called when an instance is applied to another.
         */
        public void handleApply(Object sourceOfChangeClone, Object into, IObjectGraphEditor behavior);

        /**
         * Called when an instance is cloned.
         */
        public void handleClone(Object objectCopy, IObjectGraphEditor behavior);
    }


    /**
     * Use this to indicate that you should not copy this object or follow it
     * for apply.
     */
    public void addGraphCascadeBoundary(Object o);

    /**
     * Deeply copies the graph of the given object.
     * 
     * @param toCopySrc
     *            object to be copied
     * @return a copy of toCopySrc
     */
    public Object deepCopy(Object toCopySrc);

    /**
     * Applies changes from source into into.
     * 
     * @return the hydrated apply Object
     */
    public Object apply(Object source, Object into);

    /**
     * @return the inserted, deleted and modified entries between the two
     *         collections
     */
    public AssociationEdits getAssociationEdits(Collection<?> modifiedOriginial, Collection<?> clone);

    /**
     * @return true if the object is a mapped clone
     */
    public boolean isClone(Object o);

    /**
     * If the clone is found, return the original
     * 
     * @param clone
     * @return null if clone not found, else original
     */
    public Object getOriginal(Object clone);

    /**
     * Counterpart of getOriginal: returns the clone mapped to orig.
     */
    public Object getClone(Object orig);

    public CloneMap getCloneMap();

    public void setCloneMap(CloneMap cloneMap);

    public void setOGECallback(IOGECallBack ioge);

    public IOGECallBack getCallBack();

    /**
     * Flag carried by the editor for its implementations to consult; this interface attaches no
     * behaviour to it.
     */
    public boolean isIdenticalCopy();

    public void setIsIdenticalCopy(boolean isIdentical);
}
