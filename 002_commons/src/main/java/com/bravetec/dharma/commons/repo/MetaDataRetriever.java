/*
 * Declares a single lookup that maps a path string to an ObjectSummary.
 */
package com.bravetec.dharma.commons.repo;

public interface MetaDataRetriever {
	public ObjectSummary getMetaData(String path);
}
