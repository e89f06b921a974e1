/*
 * Records the successive ObjectSummary entries of one object, oldest first, alongside a derivation
 * string. save appends each new summary, but a summary whose version matches the newest entry's
 * replaces that entry instead, so repeated saves of one version leave a single entry. clone builds
 * a new history from clones of each entry and copies the derivation.
 */
package com.bravetec.dharma.commons.repo;

import java.io.Serializable;
import java.util.LinkedList;

public class ObjectHistory implements Serializable {

	private static final long serialVersionUID = 2255428665774626026L;
	
	private LinkedList<ObjectSummary> list = new LinkedList<ObjectSummary>();
	private String derivation;
	
	/**
	 * Returns null when the list is empty, so save then just appends.
	 */
	public ObjectSummary getLast() {
		if (list.size() > 0) {
			return list.getLast();
		}
		return null;
	}
	
	public String getDerivation() {
		return derivation;
	}
	
	public void save(ObjectSummary summary) {
		ObjectSummary last = getLast();
		if (last != null) {
			// same version as the last entry: replace it, keeping its key and index
			if (summary.getObjectVersion().isEqualTo(last.getObjectVersion()) ) {
				list.removeLast();
				summary.setKey(last.getKey());
				summary.setIndex(last.getIndex());
			}
		}
		list.addLast(summary);
	}
	
	public LinkedList<ObjectSummary> getList() {
		return list;
	}

	@Override
	protected Object clone() {
		ObjectHistory cc_history = new ObjectHistory();
		for (ObjectSummary o: list) {
			cc_history.list.add((ObjectSummary)o.clone());
		}
		cc_history.derivation = derivation;
		return cc_history;
	}

	public void setDerivation(String derivation) {
		this.derivation = derivation;
	}

}
