/*
 * Placeholder for a map entry; flip puts the value under key, replacing any entry already there.
 */
package com.bravetec.dharma.commons.repo.resolvers;

import java.util.Map;

public class DharmaMapEntry extends AbstractRefResolver {
	private Object key;
	@SuppressWarnings("rawtypes")
	private Map owner;

	@SuppressWarnings("unchecked")
	public DharmaMapEntry(Object key, Object refValue, Map owner) {
		this.key = key;
		this.refValue = refValue;
		this.owner = owner;
	}

	@SuppressWarnings("unchecked")
	public void flip() {
		owner.put(key, value);
	}

	/**
	 * Equality and hash use only the key, so two entries for the same key count as duplicates.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof DharmaMapEntry) {
			return key.equals(((DharmaMapEntry) obj).key);
		} else {
			return false;
		}
	}

	public int hashCode() {
		return key.hashCode();
	}
}
