/*
 * Maps string keys to ObjectHistory instances; getMap hands out the field itself, so callers read
 * and change it directly.
 */
package com.bravetec.dharma.commons.repo;

import java.io.Serializable;
import java.util.HashMap;

public class ObjectHistoryMap implements Serializable {

	private static final long serialVersionUID = 2255428665774626026L;
	private HashMap<String, ObjectHistory> map = new HashMap<String, ObjectHistory>();

	public HashMap<String, ObjectHistory> getMap() {
		return map;
	}
}
