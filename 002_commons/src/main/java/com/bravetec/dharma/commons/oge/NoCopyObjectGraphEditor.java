/*
 * Object graph editor that neither copies nor applies: deepCopy returns its argument, and apply
 * returns its first argument untouched. It still works out how a new collection differs from an
 * original one, sorting entries into inserted, deleted and modified. It matches each new entry to
 * an original through the clone map and builds an index of the new entries in iteration order.
 */
package com.bravetec.dharma.commons.oge;

import com.bravetec.dharma.commons.util.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NoCopyObjectGraphEditor extends AbstractObjectGraphEditor {

    public Object deepCopy(Object toCopySrc) {
        return toCopySrc;
    }

    public Object apply(Object dest, Object changed) {
        return dest;
    }
    
	public AssociationEdits getAssociationEdits(Collection<?> original, Collection<?> newAssocs) {
		AssociationEdits edits = new AssociationEdits();
		Object[] index = null;
		// Cases in order: only new entries means all are inserted; only originals means all are
		// deleted; both empty gives an empty index.
		if (CollectionUtils.isEmpty(original) && !CollectionUtils.isEmpty(newAssocs)) {
			index = new Object[newAssocs.size()];
			int i = 0;
			for (Object o : newAssocs) {
				edits.inserted.add(o);
				index[i++] = o;
			}
		} else if (!CollectionUtils.isEmpty(original) && CollectionUtils.isEmpty(newAssocs)) {
			edits.deleted.addAll(original);
			index = new Object[0];
		} else if (CollectionUtils.isEmpty(newAssocs)) {
			index = new Object[0];
		} else {
			Map<Object, Object> collectionEntryCloneMap = new HashMap<Object, Object>();
			index = new Object[newAssocs.size()];
			Iterator<?> iter = newAssocs.iterator();
			int i = 0;
			while (iter.hasNext()) {
				Object potentialClone = iter.next();
				// Null entries are skipped and take no slot, so the index keeps that many null
				// slots at its end.
				if (potentialClone == null) {
					continue;
				}
				Object source = OGEUtilities.getOriginalFromCollection(potentialClone, original, getCloneMap());
				if (source == null) {
					edits.inserted.add(potentialClone);
				} else if (!(source instanceof Map.Entry)) {
					collectionEntryCloneMap.put(source, potentialClone);
					edits.modified.put(source, potentialClone);
				}
				index[i++] = potentialClone;
			}
			if (original != null) {
				iter = original.iterator();
				while (iter.hasNext()) {
					Object source = iter.next();
					if (source == null) {
						continue;
					}
					// This map is a HashMap, so originals are matched by equals here, not
					// identity. Each original with no matching new entry is recorded as deleted.
					Object mo = collectionEntryCloneMap.get(source);
					if (mo == null) {
						edits.deleted.add(source);
					}
				}
			}
		}
		edits.index = index;
		return edits;
	}

}
