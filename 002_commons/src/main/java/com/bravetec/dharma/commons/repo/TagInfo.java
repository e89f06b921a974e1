package com.bravetec.dharma.commons.repo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable record of one tag, holding its uuid, name, description, timestamp and a map of
 * string pairs. TagMetaData merges that map on commit and matches object uuids against it.
 */
public class TagInfo implements Serializable {
	
	private static final long serialVersionUID = -7208439636688442076L;
	private String uuid;
	private String name;
	private String description;
	private long timestamp;
	/**
	 * getTags hands out this live map, so callers edit the stored state directly. TagMetaData
	 * reads it by object uuid to find a version key.
	 */
	private HashMap<String, String> tags = new HashMap<String,String>();
	
	
	public TagInfo(){}
	
	/**
	 * The uuid can be set only here, because there is no setter for it.
	 */
	public TagInfo(String uuid, String name, String description, long timestamp) {
		super();
		this.uuid = uuid;
		this.name = name;
		this.description = description;
		this.timestamp = timestamp;
	}

	public HashMap<String, String> getTags() {
		return tags;
	}
	
	public String getUuid() {
		return uuid;
	}

	public void setName(String tagName) {
		this.name = tagName;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
