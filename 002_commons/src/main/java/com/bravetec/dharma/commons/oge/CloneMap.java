/*
 * Records a one-to-one pairing of original objects and their copies in two identity-keyed maps,
 * one for each direction, so lookups compare references, not equals. Objects marked as graph
 * boundaries are mapped to themselves and are mapped again after clear. invert swaps the two maps,
 * so the same lookups then run the other way.
 */
package com.bravetec.dharma.commons.oge;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.Dharma;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class CloneMap {
    /**
     * Identity-based set of boundary objects; clear never empties it.
     */
    private Set<Object> graphBoundaries = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    Map<Object, Object> cloneOriginalMap = new IdentityHashMap();
    Map<Object, Object> originalCloneMap = new IdentityHashMap();
    boolean isInverted = false;

    public void clear() {
        cloneOriginalMap.clear();
        originalCloneMap.clear();
        // Maps each boundary to itself again, so after clear isEmpty is false whenever a boundary
        // exists.
        for (Object o : graphBoundaries) {
            mapCopy(o, o);
        }
    }

    public boolean isEmpty() {
        return originalCloneMap == null || originalCloneMap.isEmpty();
    }

    /**
     * If we had previously Copied orig to a different clone and then decide to
     * map it to another clone, we need to remap the state between the three
     * things.
     */
    public void remapCopy(Object orig, Object clone) {
        if (orig == null || clone == null) {
            throw new DharmaException(Dharma.msg("Dharma.oge.ObjectGraphEditor.MapCopyToOriginialNullValue"));
        }

        Object existingClone = cloneOriginalMap.get(clone);
        if (existingClone != null) {
            cloneOriginalMap.remove(clone);
        }
        // Example: with A mapped to B, remapCopy(A, C) removes A→B and B→A, then stores A→C and
        // C→A.
        Object existingOrig = originalCloneMap.get(orig);
        if (existingOrig != null) {
            originalCloneMap.remove(orig);
            cloneOriginalMap.remove(existingOrig);
        }
        cloneOriginalMap.put(clone, orig);
        originalCloneMap.put(orig, clone);
    }

    public void mapCopy(Object orig, Object clone) {
        if (orig == null || clone == null) {
            throw new DharmaException(Dharma.msg("Dharma.oge.ObjectGraphEditor.MapCopyToOriginialNullValue"));
        }
        // A self-mapping overwrites any earlier entries without a conflict check.
        if (orig == clone) {
            cloneOriginalMap.put(clone, orig);
            originalCloneMap.put(orig, clone);
        } else {

            // Repeating a pair changes nothing. For example, after mapCopy(A, B), calling
            // mapCopy(A, B) again passes, mapCopy(A, C) throws OriginalAlreadyMapped and
            // mapCopy(D, B) throws CloneAlreadyMapped.
            Object existingClone = cloneOriginalMap.get(clone);
            if (existingClone != null && existingClone != orig) {
                throw new DharmaException(Dharma.msg("Dharma.oge.ObjectGraphEditor.CloneAlreadyMapped", clone
                        .getClass().getName(), clone.hashCode()));
            }
            Object existingOrig = originalCloneMap.get(orig);
            if (existingOrig != null && existingOrig != clone) {
                throw new DharmaException(Dharma.msg("Dharma.oge.ObjectGraphEditor.OriginalAlreadyMapped", orig
                        .getClass().getName(), orig.hashCode()));
            }
            if (existingClone == null) {
                cloneOriginalMap.put(clone, orig);
            }
            if (existingOrig == null) {
                originalCloneMap.put(orig, clone);
            }
        }
    }

    public void invert() {
        Map<Object, Object> tmp = originalCloneMap;
        originalCloneMap = cloneOriginalMap;
        cloneOriginalMap = tmp;
        // isInverted tracks the swap; while it is true, getOriginal and getClone trade meanings.
        isInverted = !isInverted;
    }

    public Object getOriginal(Object clone) {
        if (clone == null) {
            return null;
        }
        return cloneOriginalMap.get(clone);
    }

    public Object getClone(Object original) {
        if (original == null) {
            return null;
        }
        return originalCloneMap.get(original);
    }

    public void addGraphCascadeBoundary(Object o) {
        if (o == null) {
            return;
        }
        graphBoundaries.add(o);
        mapCopy(o, o);
    }

    public boolean isGraphCascadeBoundary(Object o) {
        return graphBoundaries.contains(o);
    }

    public Collection<Object> getCloneOriginalMap() {
        // Returns a live view of the values, which are the originals while the map is not
        // inverted.
        return cloneOriginalMap.values();
    }
}
