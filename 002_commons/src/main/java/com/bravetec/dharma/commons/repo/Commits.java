/*
 * Serializable map from uuid to CommitInfo; getMap hands out the live map, so callers' puts change
 * this object directly.
 */
package com.bravetec.dharma.commons.repo;

import java.io.Serializable;
import java.util.HashMap;

public class Commits implements Serializable {

    private static final long serialVersionUID = -285447302699687922L;

    private HashMap<String, CommitInfo> map = new HashMap<String, CommitInfo>();

    public HashMap<String, CommitInfo> getMap() {
        return map;
    }
}
