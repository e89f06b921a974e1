/*
 * Placeholder for a list slot; flip removes the element at idx and inserts the value there, so idx
 * must still be in range.
 */
package com.bravetec.dharma.commons.repo.resolvers;

import java.util.List;

public class DharmaListEntry extends DharmaCollectionEntry {
	List owner;
	int idx;

	@SuppressWarnings("unchecked")
	public DharmaListEntry(List owner, Object refValue, int idx) {
		this.owner = owner;
		this.refValue = refValue;
		this.idx = idx;
	}

	@SuppressWarnings("unchecked")
	protected void flip() {
		owner.remove(idx);
		owner.add(idx, value);
	}
}
