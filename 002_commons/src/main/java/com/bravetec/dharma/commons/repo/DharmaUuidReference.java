/*
 * Identifies a repository object by its uuid string alone. Two references are equal exactly when
 * their uuids are equal, with null equal only to null, and hashCode agrees with this, so
 * references work as map keys and set members.
 */
package com.bravetec.dharma.commons.repo;

import java.io.Serializable;

/**
 * A reference to another object in the repository by its uuid.
 */
public class DharmaUuidReference implements Serializable {

    private static final long serialVersionUID = 1L;
    private String uuid;

    public DharmaUuidReference(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public String toString() {
        return uuid;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof DharmaUuidReference))
            return false;
        String other = ((DharmaUuidReference) obj).uuid;
        return uuid == null ? other == null : uuid.equals(other);
    }

    public int hashCode() {
        return uuid == null ? 0 : uuid.hashCode();
    }
}
