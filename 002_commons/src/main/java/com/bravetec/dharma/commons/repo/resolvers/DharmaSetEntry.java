/*
 * Placeholder in a set; flip rebuilds the set in its original order, adding the value just before
 * this entry's position.
 */
package com.bravetec.dharma.commons.repo.resolvers;

import java.util.LinkedHashSet;
import java.util.Set;

public class DharmaSetEntry extends DharmaCollectionEntry {
	Set owner;

	@SuppressWarnings("unchecked")
	public DharmaSetEntry(Set owner, Object value) {
		this.owner = owner;
		this.refValue = value;
	}

	@SuppressWarnings("unchecked")
	public void flip() {
		Set copy = new LinkedHashSet(owner);
		owner.clear();
		for (Object o : copy) {
			if (o == this) {
				owner.add(value);
			}
			owner.add(o);
		}
	}
}
