/*
 * Holds a repository path as the whole identity of a reference: equality and hashing use only the
 * path string, so two references built from the same path are interchangeable in sets and maps,
 * and the no-argument constructor leaves the path null.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;
import com.bravetec.dharma.commons.util.StringUtils;

/**
 * An object used to reference another object in the repository, but only by its path.
 * This object is non-synchronizable.
 */
@DharmaClass(registeredName = "pathRef", isSynchronizable = false)
public class DharmaPathReference extends AbstractDharmaObject {

    private static final long serialVersionUID = -6459869601958162661L;

    @DharmaAttribute(name = "path")
    private String path;

    public DharmaPathReference() {
    }

    public DharmaPathReference(String path) {
        this.path = path;
    }

    public String getLastPathComponent() {
        // A null path yields null here instead of being passed to the splitter.
        if (path == null) {
            return null;
        }
        return StringUtils.getLastPathComponent(path, '/');
    }

    public String getPath() {
        return path;
    }

    public String toString() {
        return path;
    }

    void setPath(String newPath) {
        path = newPath;
    }

    /**
     * Returns true whether or not the reference is embedded.
     */
    public boolean shouldIndex(boolean embedded) {
        return true;
    }

    public boolean isSecure() {
        return false;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof DharmaPathReference))
            return false;
        DharmaPathReference other = (DharmaPathReference) obj;
        // Two null paths compare equal; a null and a non-null path do not.
        return path == null ? other.path == null : path.equals(other.path);
    }

    public int hashCode() {
        if (path != null) {
            return path.hashCode();
        }
        // A null path hashes to 0, which keeps hashCode consistent with equals treating all
        // null-path references as equal.
        return 0;
    }

}
