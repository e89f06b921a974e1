/*
 * Collects what one transaction does to repository objects: added, modified, moved, deleted and
 * purged objects, each kept by uuid and most also by upper-cased path, together with queued repo
 * events, audit records, and history and tag bookkeeping. The record methods fill these maps and
 * queue an event when DharmaClassInfo says the object's class should fire one. Delete and purge
 * remove the object's uuid entries from the add, modify and move maps. check validates the
 * recorded changes against checkouts and against paths already in the store. cleanUp evicts purged
 * objects from the connection cache.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.repo.event.RepoAddEvent;
import com.bravetec.dharma.commons.repo.event.RepoDeleteEvent;
import com.bravetec.dharma.commons.repo.event.RepoEvent;
import com.bravetec.dharma.commons.repo.event.RepoSaveEvent;
import com.bravetec.dharma.commons.repo.sync.Change;
import com.bravetec.dharma.commons.security.IDharmaAuthentication;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.NodeId;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransactionInfo {

    /**
     * Kept in insertion order; recordAdd uses it to reject a second add of a uuid, and check
     * visits its values in this order.
     */
    private Map<String, IDharmaObject> objectsAddedByUuid = new LinkedHashMap<String, IDharmaObject>();

    /**
     * Keys are upper-cased paths, so "/a/Doc" and "/A/DOC" collide; every path-keyed map in this
     * class follows the same rule.
     */
    private PathMap<IDharmaObject> objectsAddedByPath = new PathMap<IDharmaObject>();

    /**
     * Filled by recordModify with a reparented object's uuid and every descendant uuid beneath it;
     * among the methods here, only isChanged reads it.
     */
    private Set<String> objectUuidsMoved = new HashSet<String>();

    private PathMap<IDharmaObject> objectsModifiedByPath = new PathMap<IDharmaObject>();

    private Map<String, IDharmaObject> objectsModifiedByUuid;

    private Map<String, IDharmaObject> objectsDeletedByUuid = new LinkedHashMap<String, IDharmaObject>();

    /**
     * check skips delete-checkout tests for these uuids, and getChangedUuids reports them.
     */
    private Set<String> objectsPurgedByUuid = new HashSet<String>();

    private PathMap<IDharmaObject> objectsDeletedByPath = new PathMap<IDharmaObject>();

    private Map<String, IDharmaObject> objectsMovedByUuid = new LinkedHashMap<String, IDharmaObject>();

    private PathMap<IDharmaObject> objectsMovedByPath = new PathMap<IDharmaObject>();

    /**
     * Keyed by the upper-cased path the object had before the move, so check can test checkouts
     * and path clashes at the source location.
     */
    private Map<String, IDharmaObject> objectsMovedByFromPath = new LinkedHashMap<String, IDharmaObject>();

    // Lets delete and purge find the old (moved from) key by uuid
    private Map<String, String> objectsMovedFromPathByUuid = new LinkedHashMap<String, String>();

    List<Pair<String, String>> movedPaths = new ArrayList<Pair<String, String>>();

    private List<RepoEvent> events = new ArrayList<RepoEvent>();

    private List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();

    private Store store;

    String txId;

    private IDharmaAuthentication credentials;

    /**
     * Per-uuid history records in insertion order; wasHistorySaved treats a uuid mapped to null as
     * not saved.
     */
    private LinkedHashMap<String, HistoryInfo> historySaved = new LinkedHashMap<String, HistoryInfo>();

    private Set<String> historyPurged = new HashSet<String>();

    private HashSet<String> tagsRemoved = new HashSet<String>();

    /**
     * Flag that setCheckoutsDirty sets and checkoutsDirty reads; it is never reset here.
     */
    private AtomicBoolean checkoutsDirty = new AtomicBoolean();

    private AtomicBoolean hasCheckin = new AtomicBoolean();

    private LocalConnection connection;

    private Collection<CommitInfo> commitInfos;

    private Tags tagsSaved = new Tags();

    TransactionInfo(LocalConnection connection, Store store, String txId) {
        this.objectsModifiedByUuid = new LinkedHashMap<String, IDharmaObject>();
        this.connection = connection;
        this.store = store;
        this.txId = txId;
    }

    void setCredentials(IDharmaAuthentication credentials) {
        this.credentials = credentials;
    }

    IDharmaAuthentication getCredentials() {
        return credentials;
    }

    /**
     * Record the addition of an object. Fails if an object with the same uuid or path was already added in this
     * transaction.
     */
    synchronized void recordAdd(IDharmaObject object) throws PersistenceException {
        // The uuid test runs before the path test, so a clash on both reports the uuid error.
        IDharmaObject tmpObject = objectsAddedByUuid.get(object.getDharmaUuid());
        if (tmpObject == null) {
            objectsAddedByUuid.put(object.getDharmaUuid(), object);
            tmpObject = objectsAddedByPath.get(object.getDharmaPath().toUpperCase());
            if (tmpObject == null) {
                objectsAddedByPath.put(object.getDharmaPath().toUpperCase(), object);
                if (DharmaClassInfo.shouldFireEventWhenChanged(object)) {
                    // The event carries the remote connection id when one exists, otherwise the
                    // local connection id; the other record methods choose it the same way.
                    addEvent(new RepoAddEvent(NodeId.sharedInstance().getNodeId(), connection.getClientSessionId(),
                        connection.getRemoteConnectionId() == null ? connection.getConnectionId() : connection.getRemoteConnectionId(),
                        object.getDharmaUuid(), object.getDharmaPath(), object.getParentUuid()));
                }
            } else {
                throw new PersistenceException(Dharma.msg("Dharma.repo.TransactionInfo.ObjectExistsError", tmpObject.getDharmaPath()));
            }
        } else {
            throw new PersistenceException(Dharma.msg("Dharma.repo.TransactionInfo.ObjectWithUUIDExistsError", tmpObject.getDharmaUuid()));
        }
    }

    /**
     * add selects whether the queued event is an add or a save event; either way the object is
     * stored as modified under its uuid and upper-cased path.
     */
    synchronized void recordModify(IDharmaObject object, boolean add) throws PersistenceException {
        objectsModifiedByUuid.put(object.getDharmaUuid(), object);
        objectsModifiedByPath.put(object.getDharmaPath().toUpperCase(), object);

        // Reads the stored metadata for this uuid; when nothing is stored yet, no move walk
        // happens.
        ObjectSummary current =
                connection.getEffectiveConnection()._getMetaDataById(object.getDharmaUuid(), false);
        if (current != null && !StringUtils.equals(current.getObjectParentUuid(), object.getParentUuid())) {
            // the object has moved
            Stack<String> stack = new Stack<String>();
            stack.push(current.getObjectUuid());
            while (!stack.isEmpty()) {
                String uuid = stack.pop();
                objectUuidsMoved.add(uuid);
                List<ObjectSummary> children = connection.getEffectiveConnection()._getChildMetaDataById(uuid, false);
                for (ObjectSummary child : children) {
                    stack.push(child.getObjectUuid());
                }
            }
        }

        if (DharmaClassInfo.shouldFireEventWhenChanged(object)) {
            if (add) {
                addEvent(new RepoAddEvent(NodeId.sharedInstance().getNodeId(), connection.getClientSessionId(),
                    connection.getRemoteConnectionId() == null ? connection.getConnectionId() : connection.getRemoteConnectionId(),
                    object.getDharmaUuid(), object.getDharmaPath(), object.getParentUuid()));
            } else {
                addEvent(new RepoSaveEvent(NodeId.sharedInstance().getNodeId(), connection.getClientSessionId(),
                    connection.getRemoteConnectionId() == null ? connection.getConnectionId() : connection.getRemoteConnectionId(),
                    object.getDharmaUuid(), object.getDharmaPath(), object.getParentUuid()));
            }
        }
    }

    /**
     * Besides being stored as deleted, the object's add, modify and move entries are dropped, so
     * check runs only the delete checkout test for it.
     */
    synchronized void recordDelete(IDharmaObject object, boolean recurse) throws PersistenceException {
        objectsDeletedByUuid.put(object.getDharmaUuid(), object);
        objectsDeletedByPath.put(object.getDharmaPath().toUpperCase(), object);

        objectsAddedByUuid.remove(object.getDharmaUuid());
        objectsAddedByPath.remove(object.getDharmaPath().toUpperCase());
        objectsModifiedByUuid.remove(object.getDharmaUuid());
        objectsModifiedByPath.remove(object.getDharmaPath().toUpperCase());
        objectsMovedByUuid.remove(object.getDharmaUuid());
        objectsMovedByPath.remove(object.getDharmaPath().toUpperCase());
        // The reverse map gives the from-path key that the move was stored under, so that entry
        // can be removed as well.
        String tmpStr = objectsMovedFromPathByUuid.get(object.getDharmaUuid());
        if (tmpStr != null) {
            objectsMovedFromPathByUuid.remove(object.getDharmaUuid());
            objectsMovedByFromPath.remove(tmpStr);
        }

        if (DharmaClassInfo.shouldFireEventWhenChanged(object)) {
            addEvent(new RepoDeleteEvent(NodeId.sharedInstance().getNodeId(), connection.getClientSessionId(),
                connection.getRemoteConnectionId() == null ? connection.getConnectionId() : connection.getRemoteConnectionId(),
                object.getDharmaUuid(), object.getDharmaPath(), object.getParentUuid()));
        }
    }

    /**
     * Stores the object under its uuid, its new path and its old path, plus a uuid-to-old-path
     * link, so a later delete or purge can undo all four entries.
     */
    synchronized void recordMove(String fromPath, IDharmaObject object) throws PersistenceException {
        objectsMovedByUuid.put(object.getDharmaUuid(), object);
        objectsMovedByPath.put(object.getDharmaPath().toUpperCase(), object);
        objectsMovedByFromPath.put(fromPath.toUpperCase(), object);
        objectsMovedFromPathByUuid.put(object.getDharmaUuid(), fromPath.toUpperCase());

        if (DharmaClassInfo.shouldFireEventWhenChanged(object)) {
            addEvent(new RepoSaveEvent(NodeId.sharedInstance().getNodeId(), connection.getClientSessionId(),
                connection.getRemoteConnectionId() == null ? connection.getConnectionId() : connection.getRemoteConnectionId(),
                object.getDharmaUuid(), object.getDharmaPath(), object.getParentUuid()));
        }
    }

    /**
     * Checkouts are tested first, in the order add, modify, move, delete, so a checkout conflict
     * raises before any path clash is looked for.
     */
    void check(LocalConnection conn) throws PersistenceException {
        // First, check all the changes against the checkouts
        for (IDharmaObject object : objectsAddedByUuid.values()) {
            conn.checkCheckout(object, object.getDharmaPath(), false,
                com.bravetec.dharma.commons.repo.sync.Change.ChangeType.ADD);
        }

        for (IDharmaObject object : objectsModifiedByUuid.values()) {
            conn.checkCheckout(object, object.getDharmaPath(), false,
                com.bravetec.dharma.commons.repo.sync.Change.ChangeType.MODIFY);
        }

        // Moves are tested at the upper-cased source path rather than at the object's current
        // path.
        for (Map.Entry<String, IDharmaObject> entry : objectsMovedByFromPath.entrySet()) {
            conn.checkCheckout(entry.getValue(), entry.getKey(), true,
                com.bravetec.dharma.commons.repo.sync.Change.ChangeType.MOVE);
        }

        for (IDharmaObject object : objectsDeletedByUuid.values()) {
            // A uuid that is still in the deleted map after a purge is not tested.
            if (!objectsPurgedByUuid.contains(object.getDharmaUuid())) {
                conn.checkCheckout(object, object.getDharmaPath(), true,
                    com.bravetec.dharma.commons.repo.sync.Change.ChangeType.DELETE);
            }
        }

        // Checks that added paths are not already taken
        for (IDharmaObject object : objectsAddedByPath.values()) {
            // A live object already at an added path is accepted only when that same path is
            // deleted or moved away in this transaction. Example: adding /A/x while /A/x moves to
            // /B/x finds "/A/X" in the moved-from map and passes.
            ObjectSummary tmpObject = store.getMetaDataInfoByPath(conn, object.getDharmaPath());
            if (tmpObject != null && !tmpObject.isObjectDeleted()) { // this check understands deletion of the path
                if (objectsDeletedByPath.get(object.getDharmaPath().toUpperCase()) != null) {
                    // If the invalid path is also being deleted
                } else if (objectsMovedByFromPath.get(object.getDharmaPath().toUpperCase()) != null) {
                    // The * invalid * path is also being moved
                } else {
                    throw new PersistenceException(Dharma.msg("Dharma.repo.TransactionInfo.ObjectExistsError", object.getDharmaPath()));
                }
            }
        }

        for (Map.Entry<String, IDharmaObject> entry : objectsMovedByFromPath.entrySet()) {
            // The store lookup is made before the real-move test, although only a real move uses
            // its result.
            ObjectSummary tmpObject = store.getMetaDataInfoByPath(conn, entry.getValue().getDharmaPath());
            // Example: a move from "/a/doc" to "/A/Doc" gives the key "/A/DOC" and the new path
            // "/A/DOC", so the clash test is skipped.
            if (!entry.getKey().equals(entry.getValue().getDharmaPath().toUpperCase())) {
                // It's a real move and not just a transform of the name
                if (tmpObject != null && !tmpObject.isObjectDeleted()) { // this check understands deletion of the path
                    if (objectsDeletedByPath.get(entry.getValue().getDharmaPath().toUpperCase()) != null) {
                        // If the invalid path is * also * being deleted, or
                    } else if (objectsAddedByPath.get(entry.getValue().getDharmaPath().toUpperCase()) != null) {
                        // If the invalid path is * also * being added back in a different move operation
                    } else if (objectsMovedByFromPath.get(entry.getValue().getDharmaPath().toUpperCase()) != null) {
                        // If the invalid path is also * being moved out *
                    } else {
                        throw new PersistenceException(Dharma.msg("Dharma.repo.TransactionInfo.ObjectExistsError", entry.getValue()
                            .getDharmaPath()));
                    }
                }
            }
        }
    }

    /**
     * Returns the live set, so callers' changes show here.
     */
    public Set<String> getObjectsPurgedByUuid() {
        return objectsPurgedByUuid;
    }

    public void historySaved(String uuid, HistoryInfo record) {
        historySaved.put(uuid, record);
    }

    public boolean wasHistorySaved(String uuid) {
        return historySaved.get(uuid) != null;
    }

    public LinkedHashMap<String, HistoryInfo> getHistorySaved() {
        return historySaved;
    }

    public Tags getTagsSaved() {
        return tagsSaved;
    }

    public void historyPurged(String uuid) {
        historyPurged.add(uuid);
    }

    public Set<String> getHistoryPurged() {
        return historyPurged;
    }

    public void removeTag(String uuid) {
        tagsRemoved.add(uuid);
    }

    public HashSet<String> getTagsRemoved() {
        return tagsRemoved;
    }

    void addEvent(RepoEvent event) {
        events.add(event);
    }

    List<RepoEvent> getEvents() {
        return events;
    }

    /**
     * Records are appended in call order and kept until read through getAuditRecords.
     */
    void recordAudit(Change.ChangeType changeType, ObjectSummary oldSummary, IDharmaObject object) {
        auditRecords.add(new AuditRecord(changeType, oldSummary, object));
    }

    List<AuditRecord> getAuditRecords() {
        return auditRecords;
    }

    /**
     * Holds one audit entry: the change type, the summary passed in as the old state, and the
     * object.
     */
    static class AuditRecord {

        Change.ChangeType changeType;

        ObjectSummary oldSummary;

        IDharmaObject object;

        public AuditRecord(Change.ChangeType changeType, ObjectSummary oldSummary, IDharmaObject object) {
            this.changeType = changeType;
            this.oldSummary = oldSummary;
            this.object = object;
        }
    }

    /**
     * Drops the uuid from the deleted, added, modified and moved uuid maps and from both
     * moved-from maps; the path-keyed add, modify, delete and move maps keep their entries.
     */
    public void recordPurge(String uuid) {
        objectsPurgedByUuid.add(uuid);
        objectsDeletedByUuid.remove(uuid);

        objectsAddedByUuid.remove(uuid);
        objectsModifiedByUuid.remove(uuid);
        objectsMovedByUuid.remove(uuid);
        String tmpStr = objectsMovedFromPathByUuid.get(uuid);
        if (tmpStr != null) {
            objectsMovedFromPathByUuid.remove(uuid);
            objectsMovedByFromPath.remove(tmpStr);
        }
    }

    /**
     * For each purged uuid that the connection cache still holds, the cached object is removed;
     * uuids that are not cached are skipped.
     */
    public void cleanUp(LocalConnection localConnection) {
        for (String uuid : objectsPurgedByUuid) {
            IDharmaObject object = localConnection.connectionCache.getById(uuid);
            if (object != null) {
                localConnection.connectionCache.remove(object);
            }
        }
    }

    public void setCheckoutsDirty() {
        checkoutsDirty.set(true);
    }

    public boolean checkoutsDirty() {
        return checkoutsDirty.get();
    }

    public Collection<CommitInfo> getCommitInfo() {
        return commitInfos;
    }

    public void setCommitInfo(Collection<CommitInfo> info) {
        commitInfos = info;
    }

    public void setHasCheckin(boolean hasCheckin) {
        this.hasCheckin.set(hasCheckin);
    }

    public boolean hasCheckin() {
        return hasCheckin.get();
    }

    /**
     * Pairs a stored summary with an optional derivation string, which stays null when the
     * one-argument constructor is used.
     */
    static class HistoryInfo {

        private ObjectSummary summary;

        private String derivation;

        HistoryInfo(ObjectSummary summary) {
            this.summary = summary;
        }

        HistoryInfo(ObjectSummary summary, String derivation) {
            this(summary);
            this.derivation = derivation;
        }

        String getDerivation() {
            return derivation;
        }

        ObjectSummary getSummary() {
            return summary;
        }
    }

    /**
     * Unlike getChangedUuids, this also counts descendants marked by the move walk in
     * recordModify, but not purged uuids.
     */
    public boolean isChanged(String uuid) {
        return objectsMovedByUuid.containsKey(uuid) || objectsDeletedByUuid.containsKey(uuid)
            || objectsModifiedByUuid.containsKey(uuid) || objectsAddedByUuid.containsKey(uuid) || objectUuidsMoved.contains(uuid);
    }

    /**
     * True only for objects saved or moved in this transaction; adds, deletes and purges do not
     * count.
     */
    public boolean isModified(String uuid) {
        return objectsMovedByUuid.containsKey(uuid) || objectsModifiedByUuid.containsKey(uuid);
    }

    /**
     * Builds a new set each call: uuids of added, modified, deleted, moved and purged objects,
     * without move-walk descendants.
     */
    public Set<String> getChangedUuids() {
        Set<String> changed = new HashSet<String>();
        changed.addAll(objectsAddedByUuid.keySet());
        changed.addAll(objectsModifiedByUuid.keySet());
        changed.addAll(objectsDeletedByUuid.keySet());
        changed.addAll(objectsMovedByUuid.keySet());
        changed.addAll(objectsPurgedByUuid);
        return changed;
    }

    /**
     * Keyed by the tag's own uuid, so saving a second tag with that uuid replaces the first.
     */
    public void saveTagInfo(TagInfo info) {
        tagsSaved.put(info.getUuid(), info);
    }

}
