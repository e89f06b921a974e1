/*
 * Serializable map from key to TagInfo, stored once per tag file by TagMetaData. getMap exposes
 * the live map for direct edits.
 */
package com.bravetec.dharma.commons.repo;

import java.io.Serializable;
import java.util.HashMap;

public class Tags implements Serializable {
	
	private static final long serialVersionUID = -285447302699687922L;
	
	private HashMap<String,TagInfo> map = new HashMap<String,TagInfo>();

	public void put(String uuid, TagInfo info) {
		map.put(uuid, info);
	}

	public TagInfo getTagInfo(String uuid) {
		return map.get(uuid);
	}

	public HashMap<String, TagInfo> getMap() {
		return map;
	}
	

}
