/*
 * Placeholder for one array slot; flip stores the resolved value at idx in owner.
 */
package com.bravetec.dharma.commons.repo.resolvers;

public class DharmaArrayEntry extends AbstractRefResolver {
	public Object[] owner;
	public int idx;

	public DharmaArrayEntry(Object[] owner, Object refValue, int idx) {
		this.owner = owner;
		this.refValue = refValue;
		this.idx = idx;
	}

	public void flip() {
		owner[idx] = value;
	}
}
