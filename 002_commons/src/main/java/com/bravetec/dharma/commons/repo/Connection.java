package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.collections.TreeNode;
import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.event.RepoEventListener;
import com.bravetec.dharma.commons.repo.resolvers.ResolverFactory;
import com.bravetec.dharma.commons.security.IDharmaAuthentication;

import java.io.File;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Operations on a Dharma repository: object storage, checkout and checkin, snapshots, references,
 * metadata and listing. The int constants at the end are bit flags for the listing methods.
 */
public interface Connection {

    void setCredentials(IDharmaAuthentication authentication);

    /**
     * Return the credentials, if one is set.
     * 
     * @return The {@link IDharmaAuthentication} set during a login performed
     *         previously.
     */
    IDharmaAuthentication getCredentials();

    /**
     * Add an object to the repository. Allows a boolean flag, indicating
     * whether the system should commit the object.
     * 
     * @param obj
     *            DharmaObject to put in the repo.
     * @throws PersistenceException
     *             If anything goes wrong
     */
    void add(IDharmaObject obj, boolean commit) throws PersistenceException;

    /**
     * Save an existing object to the repository. Allows a boolean flag,
     * indicating whether the system should commit the object.
     * 
     * @param obj
     *            DharmaObject to put in the repo.
     * @throws PersistenceException
     *             If anything goes wrong
     */
    void save(IDharmaObject obj, boolean commit) throws PersistenceException;
    
    /**
     * Deletes an object in the repository. Allows two boolean flags, one 
     * controlling whether the system should commit the object, and one 
     * controlling whether the dependent objects of delete should also be
     * removed or not.
     * 
     * @param obj
     *            DharmaObject to delete from the repo.
     * @throws PersistenceException
     *             If anything goes wrong
     */
    List<String> delete(IDharmaObject obj, boolean commit, boolean recursive) throws PersistenceException;

    /**
     * Synchronizes an added Dharma Object with a foreign repository.
     * 
     * @param obj
     *            The object that will be synched.
     * @param commit
     *            If true, the object is also committed.
     */
    void synchAdd(IDharmaObject obj, boolean commit) throws PersistenceException;

    void synchModify(IDharmaObject obj, boolean commit) throws PersistenceException;

    void synchMove(IDharmaObject obj, boolean commit) throws PersistenceException;

    /**
     * Synchronize a deletion from one repository to another.
     * 
     * @param purge
     *            If true, makes sure that an object whose uuid has been sent
     *            over is completely removed from the repository.
     * @param recursive
     *            If true, the deletion is recursive.
     */
    void synchDelete(IDharmaObject obj, boolean purge, boolean recursive) throws PersistenceException;
    
    /**
     * Method used for deleting an object
     * @param uuid
     * @throws PersistenceException
     */
    void purge(String uuid) throws PersistenceException;
    
    void move(IDharmaObject obj, boolean commit) throws PersistenceException;

    /**
     * SecurityException is fully qualified because the simple name would otherwise resolve to
     * java.lang.SecurityException.
     */
    IDharmaObject getByPath(String path, GetOptions options) throws PersistenceException, com.bravetec.dharma.commons.security.SecurityException;

    /**
     * Get DharmaObject by uuid.
     * 
     * @param uuid
     *            The synchronization id.
     * @param options
     *            The options used to load the object.
     * @return The DharmaObject stored under <code>uuid</code> or null if
     *         none exists
     */
    IDharmaObject getById(String uuid, GetOptions options) throws PersistenceException, com.bravetec.dharma.commons.security.SecurityException;

    List<IDharmaObject> getByIdAndReferences(String uuid, GetOptions options) throws PersistenceException, com.bravetec.dharma.commons.security.SecurityException;

    /**
     * commit(CommitContext) takes the extra commit context. This overload takes none.
     */
    void commit() throws PersistenceException;

    /**
     * @param checkinContext
     *            Extra commit context.
     * @throws PersistenceException
     */
    void commit(CommitContext checkinContext) throws PersistenceException;

    void rollback() throws PersistenceException;

    void close() throws PersistenceException;

    void purge() throws PersistenceException;

    void shutdown() throws PersistenceException;

    /**
     * options is a combination of the bit flags declared at the end of this interface.
     */
    List<IDharmaObject> getAllByPath(String path, int options) throws  PersistenceException;

    void reindex() throws PersistenceException;

    void backup(File file) throws PersistenceException;

    IDharmaObject refreshObject(IDharmaObject object, GetOptions options) throws PersistenceException;
    IDharmaObject refreshObject(String uuid, GetOptions options) throws PersistenceException;

    /**
     * Convert a DharmaObject to Xml.
     * 
     * @param obj
     *            The object to convert to Xml.
     * @throws PersistenceException
     *             If anything goes wrong.
     */
    String toXML(IDharmaObject obj) throws PersistenceException;

    void dumpDebugInfo(OutputStream out) throws PersistenceException;

    /**
     * uuidsCheckedOut lists the objects to check in. checkinContext supplies the commit info
     * recorded for them.
     */
    List<Checkout> checkin(List<String> uuidsCheckedOut, boolean recursive, boolean force, CommitContext checkinContext) throws PersistenceException;

    void setCurrentSnapshot(String snapshotId) throws PersistenceException;

    String getCurrentSnapshot() throws PersistenceException;

    void saveSnapshot(RepoSnapshotInfo snapshotInfo) throws PersistenceException;

    void deleteSnapshot(String snapshotId) throws PersistenceException;

    void rollbackToSnapshot(String repoSnapshotInfo) throws PersistenceException;

    List<RepoSnapshotInfo> getSnapshots() throws PersistenceException;

    /**
     * Same flags as workspaceCheckout but without a progress monitor.
     */
    List<Checkout> checkout(List<String> uuids, boolean recursive, boolean force, boolean checkoutSealed, boolean ignoreFailures) throws PersistenceException;
    
    /**
     * Used by CheckoutRequest, which resets the monitor before calling. The returned list may be
     * null, which CheckoutRequest tolerates.
     */
    List<Checkout> workspaceCheckout(List<String> uuids, boolean recursive, boolean force, boolean checkoutSealed, boolean ignoreFailures, IProgressMonitor progressMonitor) throws PersistenceException;
    
    CheckinResponse workspaceCheckin(CheckinRequest.CheckinParameters parameters) throws PersistenceException;

    Checkout getCheckout(String uuid) throws PersistenceException;

    /**
     * Checkouts.resolvePath() must run on the result before getCheckoutByPath() can be used.
     */
    Checkouts getCheckouts(boolean includeObjectInfo) throws PersistenceException;

    /**
     * Get the checkouts of the current user whose object is under
     * <code>path</code>.
     * 
     * @param path
     *            The path under which checkouts are looked up.
     * @return The matching checkouts.
     * @throws PersistenceException
     *             If anything goes wrong
     */
    Checkouts getMyCheckoutsInPath(String path) throws PersistenceException;
    
    boolean hasChangesCheckoutsInPath(String path) throws PersistenceException;
    
    boolean hasCheckoutsByOthersInPath(String path) throws PersistenceException;

    List<IDharmaObject> getReferrersToPath(String uuid) throws PersistenceException;

    List<String> getUuidReferrersToPath(String uuid) throws PersistenceException;

    /**
     * Returns a list of UUIDs containing all nodes that depend on the object
     * referenced by this uuid. In other words, if A->B, then the call for the
     * uuid of B will return a list with the uuid of A.
     * 
     * @param uuid
     *            The uuid to find all referrers to the referrent
     * @return The list of uuids
     * @throws PersistenceException
     */
    List<String> getUuidReferrersToUuid(String uuid, boolean includeDerivatives) throws PersistenceException;

    /**
     * Return all uuid refs to uuids
     * 
     * @param uuids
     *            The list of uuids for the referrents
     * @param includeDerivatives
     *            True if derivatives should be included
     * @return The list of all references to the uuid
     * @throws PersistenceException
     */
    List<String> getUuidReferrersToUuids(Set<String> uuids, boolean includeDerivatives) throws PersistenceException;

    List<IDharmaObject> getReferrersToUuid(String uuid) throws PersistenceException;

    List<String> getReferencesOfUuid(String uuid, boolean all) throws PersistenceException;

    List<String> getReferencesOfUuids(List<String> uuids, boolean all) throws PersistenceException;

    void clearCache();

    void clearCache(boolean evictAll);

    Map<String, ObjectSummary> getMetaDataById(boolean leaveOutComments) throws PersistenceException;

    /**
     * Paged: pageNum picks which page of pageSize entries is returned.
     */
    List<ObjectSummary> getDeletedObjects(int pageNum, int pageSize) throws PersistenceException;

    ObjectSummary getMetaDataById(String uuid) throws PersistenceException;

    ObjectSummary getMetaDataByPath(String path) throws PersistenceException;

    LinkedList<ObjectSummary> getAllMetaDataById(String uuid, GetMetaDataOptions options) throws PersistenceException;
    
    /**
     * Get a List of all objects under path <code>path</code>
     * 
     * @param path
     *            The path under which we want to fetch objects
     * @return a List of ObjectSummaries of the objects under this path
     */
    List<ObjectSummary> getChildMetaDataByPath(String path, boolean withComments) throws PersistenceException;

    /**
     * Get a List of all objects under the object <code>uuid</code>
     * 
     * @param uuid
     *            The uuid of the object under which we want to fetch objects
     * @return a List of ObjectSummaries of the objects under this object
     */
    List<ObjectSummary> getChildMetaDataById(String uuid, boolean withComments) throws PersistenceException;

    String getLocation();

    /**
     * This is a request to force pinging the connection if the connection is
     * cached. Otherwise, this is ignored.
     */
    void ping();

    /**
     * Return if the connection is set as 'read only'. Implementer is allowed to
     * decide what this really means, based on application requirements.
     * 
     * @return True if the connection is to be treated as read-only by the
     *         application, in any way.
     */
    boolean isReadOnly();

    /**
     * Get a list of UUIDs for nodes that match the current path. This will 
     * return a list, since there might exist a symbolic link
     * 
     * @param path
     *            The path
     * @return The list of nodes that have this path
     * @throws PersistenceException
     *             If anything goes wrong.
     */
    List<String> getUuidReferences(String path) throws PersistenceException;

    /**
     * Get a list of paths that match the current uuid (a node might have
     * multiple paths if links are resolved)
     * 
     * @param uuid
     *            The uuid
     * @return The list of paths the node is currently linked from
     * @throws PersistenceException
     */
    List<String> getPathReferences(String uuid) throws PersistenceException;

    /**
     * Returns a single path per uuid, unlike getPathReferences(). Checkouts.resolvePath() relies
     * on it to index checkouts by path.
     */
    String getCurrentPath(String uuid) throws PersistenceException;

    String getUuidForPath(String path) throws PersistenceException;

    List<IDharmaObject> searchObjects(String query) throws PersistenceException;

    RepoSearchResults searchDocuments(String searchString) throws PersistenceException;

    void addEventListener(RepoEventListener listener) throws PersistenceException;

    void removeEventListener(RepoEventListener listener);

    /**
     * Determines if this Connection uses the checkout/commit system
     * 
     * @return True if the checkout system is used
     */
    boolean useCheckout();

    void markChanged(IDharmaObject reindexedObject, String eventType);

    void markChanged(IDharmaObject reindexedObject, String eventType, boolean reindex);
    
    /**
     * Single-uuid form of evict(Set). CheckoutRequest uses the set form once per checkout run.
     */
    public void evict(String uuid) throws PersistenceException;
    
    public void evict(Set<String> uuids) throws PersistenceException;
    
    public List<ObjectSummary> getMetaDataInPath(String path) throws PersistenceException;
    
    public String getRepositoryId();
    
    public ObjectState getObjectState(String pathOrUuid) throws PersistenceException;
    
    /**
     * Returns commit info for several uuids in one call.
     */
    public List<CommitInfo> getCommitInfo(List<String> uuids) throws PersistenceException;

    public ResolverFactory getResolverFactory();

    /**
     * Whether metadata lookups fill in or leave out commit comments.
     */
    public enum GetMetaDataOptions {
        POPULATE_COMMENTS, LEAVEOUT_COMMENTS
    }
    
    public TreeNode<String> getHierarchy(Set<String> accessible) throws PersistenceException;

    /**
     * Outcome of a lock attempt: held by another user, or acquired.
     */
    enum LOCK_RESULT {
        LOCKED_BY_ANOTHER, SUCCEEDED
    }

    /**
     * Flag bits are 1, 2, 4, 8 and 32. Bit 16 is unused. Interface fields are implicitly public
     * static final, so the explicit modifiers on CHECK_ACL change nothing.
     */
    int LIST_NODES = 1;

    /**
     * Tells listing methods to include folders in listings.
     */
    int LIST_FOLDERS = 2;
    
    /**
     * Tells listing methods to include the root object in their listings.
     */
    int INCLUDE_ROOT = 4;
    
    /**
     * Tells listing methods that if the node is a folder, it should return 
     * all sub-children.
     */
    int RECURSE = 8;
    
    /**
     * Tells listing methods to filter the results based on user clearance.
     */
    public static final int CHECK_ACL = 32;
    
    /**
     * 2 | 1 | 32 = 35, so this combination already filters by user clearance.
     */
    int LIST_NODES_AND_FOLDERS = LIST_FOLDERS | LIST_NODES | CHECK_ACL;
    
    /**
     * 35 | 4 | 32 = 39. CHECK_ACL is already part of 35, so repeating it has no effect.
     */
    int LIST_ALL = LIST_NODES_AND_FOLDERS | INCLUDE_ROOT | CHECK_ACL;
    
    /**
     * 39 | 8 = 47: everything including the root and all sub-children, filtered by clearance.
     */
    int LIST_ALL_RECURSE = LIST_ALL | RECURSE;
    
    /**
     * 2 | 1 | 4 | 8 = 15. It is the same as LIST_ALL_RECURSE but without CHECK_ACL, so no
     * clearance filtering is applied.
     */
    int NON_SECURE_RECURSE_AND_LIST = LIST_FOLDERS | LIST_NODES | INCLUDE_ROOT | RECURSE;
    
    /**
     * depth limits how many levels below pathOrUuid are returned.
     */
    List<ObjectState> getChildObjectState(String pathOrUuid, int depth) throws PersistenceException;
    
    List<ObjectState> getOrphanedObjectStates() throws PersistenceException;
}
