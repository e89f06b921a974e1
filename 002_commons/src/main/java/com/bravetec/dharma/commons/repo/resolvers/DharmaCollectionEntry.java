/*
 * Placeholder inside a List or Set whose equality and hash follow refValue until a value is set,
 * and follow the value itself afterwards.
 */
package com.bravetec.dharma.commons.repo.resolvers;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.Dharma;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class DharmaCollectionEntry extends AbstractRefResolver {

	public static DharmaCollectionEntry createCollectionEntry(Collection c, Integer refValue, int idx) {
		// Sets are checked first, so a class implementing both gets a set entry; idx is ignored
		// for sets.
		if (Set.class.isAssignableFrom(c.getClass())) {
			return new DharmaSetEntry((Set) c, refValue);
		} else if (List.class.isAssignableFrom(c.getClass())) {
			return new DharmaListEntry((List) c, refValue, idx);
		}
		throw new DharmaException(Dharma.msg("Dharma.repo.resolvers.DharmaCollectionEntry.UnknownCollectionTypeError")+ c.getClass());
	}

	@Override
	public boolean equals(Object obj) {
		if (hasValue()) {
			if (obj == null && getValue() == null) {
				return true;
			} else if (getValue() != null) {
				return getValue().equals(obj);
			} else {
				return false;
			}
		} else {
			_log.warn("DhamraCollectionEntry.equals was called before a value was set");
			// For example, an unresolved entry with refValue 5 equals 5; once resolved it equals
			// only what its value equals.
			return refValue.equals(obj);
		}
	}

	@Override
	public int hashCode() {
		// The hash changes when the value is set, so a hashed owner holding this entry may no
		// longer find it.
		if (hasValue()) {
			if (getValue() == null) {
				_log.warn("DharmaCollectionEntry.hashCode was called will value set to null");
				return refValue.hashCode();
			} else {
				return getValue().hashCode();
			}
		} else {
			return refValue.hashCode();
		}
	}
}
