package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.model.IDharmaTreeObject;
import com.bravetec.dharma.commons.repo.sync.Change;
import com.bravetec.dharma.commons.security.ACL;

import java.util.Comparator;
import java.util.List;

import org.apache.lucene.document.Document;

/**
 * The base interface for all shareable objects in the Dharma object hierarchy.
 */
public interface IDharmaObject extends IDharmaXMLSerializable {

    /**
     * A comparator used to compare Dharma objects by their name.
     */
    public final static Comparator<IDharmaObject> DHARMA_NAME_COMPARATOR = new Comparator<IDharmaObject>() {
        // Orders by String natural order, which is case-sensitive: "Zeta" sorts before "alpha". A
        // null name on either object throws.
        public int compare(IDharmaObject o1, IDharmaObject o2) {
            // Distinct objects with equal names compare as 0, so a sorted set using this
            // comparator keeps only one of them.
            return o1.getDharmaName().compareTo(o2.getDharmaName());
        }
    };
    
    /**
     * Get the parent object for the object.
     * 
     * @return the parent IDharmaObject.
     */
    public IDharmaObject getDharmaParentObject();

    /**
     * Get the UUID of this object's parent.
     * 
     * @return the parent UUID.
     */
    public String getParentUuid();

    /**
     * Set this object's parent.
     * 
     * @param parent the parent object to set.
     */
    public void setDharmaParentObject(IDharmaObject parent);

    /**
     * This is the name of the object.
     * 
     * @return the name of the object.
     */
    public String getDharmaName();

    /**
     * Set the name of the object.
     * 
     * @param name
     *            the name to set.
     */
    public void setDharmaName(String name);

    /**
     * This is the UUID of the object.
     * 
     * @return the UUID of this object.
     */
    public String getDharmaUuid();

    /**
     * Set the unique ID of the object.
     * 
     * @param id
     *            to set.
     */
    public void setDharmaUuid(String id);

    /**
     * Get the immediate children of this object.
     * 
     * @param conn
     *            the {@link Connection} to use.
     * @return the list of children.
     */
    public List<IDharmaTreeObject> getDharmaChildren(Connection conn) throws PersistenceException;

    /**
     * Clear the cached children of this object.
     */
    public void invalidateChildren();

    /**
     * Clears the transient members of this object.
     */
    public void clearTransientData();

    /**
     * Get the version of the object.
     * 
     * @return the version of the object.
     */
    public Version getDharmaVersion();

    /**
     * Set the version on the object.
     * 
     * @param v
     *            the version to set.
     */
    public void setDharmaVersion(Version v);

    /**
     * This is used to get the full repository path to this object.
     * 
     * @return the repository path of this object.
     */
    public String getDharmaPath();

    /**
     * The timestamp used for synchronization.
     * 
     * @return the timestamp for this object.
     */
    public long getModifiedTimestamp();

    /**
     * Sets the timestamp of this object.
     * 
     * @param timestamp
     *            the value to put into the timestamp.
     */
    public void setModifiedTimestamp(long timestamp);

    /**
     * Mark this object as changed; this is used in the synchronization process.
     * 
     * @param user
     *            the name of the user that changed the object.
     * @param uuid
     *            the UUID of the object changed.
     * @param repository
     *            the repository changed.
     * @param deleted
     *            true if the object was deleted.
     */
    public void markChanged(String user, String uuid, String repository, boolean deleted);

    /**
     * Get the ACL for this object.
     * 
     * @return this object's ACL object.
     */
    public ACL getACL();

    /**
     * This checks to see if the object can be modified, depending on the change type.
     * 
     * @param changeType
     *            the type of change.
     * @param path
     *            the path that needs to be checked.
     * @param connection
     *            the {@link Connection} to use when checking security for this object.
     * @throws com.bravetec.dharma.commons.security.SecurityException
     *             if the check fails.
     */
    public void securityCheck(Change.ChangeType changeType, String path, Connection connection)
            throws com.bravetec.dharma.commons.security.SecurityException;

    /**
     * Is this object security enabled?
     * 
     * @return true if the object uses security.
     */
    public boolean isSecure();

    /**
     * Get the name of the last user to modify this object in the repository.
     * 
     * @return the last person that modified the object in the repository.
     */
    public String getLastModifiedBy();

    /**
     * Set the last modifier of this object.
     * 
     * @param userName the id of the user that last modified this object in the repository.
     */
    public void setLastModifiedBy(String userName);

    /**
     * A string that identifies the last commit to this object.
     * 
     * @return the id for the last commit of this object.
     */
    public String getLatestRevisionString();

    /**
     * Should this object be indexed when it is put into a repository?
     * 
     * @param inTree
     *            if indexing this object is part of a tree of objects?
     * @return true if the object should be indexed.
     */
    public boolean shouldIndex(boolean inTree);

    /**
     * Should this object be synchronized by path only to other repositories?
     * 
     * @return true if this object should be synchronized using its path only.
     */
    public boolean shouldSyncByPath();

    /**
     * This is used to allow the object to index specific elements of itself to aid in searching
     * for the object.
     * 
     * @param conn
     *            the connection to use when indexing the object.
     * @param document
     *            the document to be used for indexing.
     */
    public void indexFields(LocalConnection conn, Document document);

    /**
     * Return true if clients should share an instance of this object when caching it in the dharma grid.
     * 
     * @return true if the object should be shared on the grid.
     */
    public boolean isGridShared();
}
