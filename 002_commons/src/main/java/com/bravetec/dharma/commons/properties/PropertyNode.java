/*
 * Common type for property tree entries; a bag stores each child under its getKey() value.
 */
package com.bravetec.dharma.commons.properties;

public interface PropertyNode {
	public String getKey();
}
