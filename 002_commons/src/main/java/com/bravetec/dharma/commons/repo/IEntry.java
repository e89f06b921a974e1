package com.bravetec.dharma.commons.repo;

/**
 * Marker interface for index entries.
 */
public interface IEntry {
    
}
