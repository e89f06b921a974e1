/*
 * Gives callers one connection to a repository whose data lives in an XMLPersistence, running
 * every lookup and change under that persistence's global lock. Each public operation wraps its
 * work in a PersistenceRunnable and passes it to executeRead or executeWrite. Lookups and staged
 * changes such as add, save, delete and move take the shared read lock, while start, commit,
 * rollback, close, checkin, checkout and snapshot changes take the exclusive write lock. A change
 * opens the connection's single TransactionInfo through startTxn, records itself there, hands the
 * object to persistence and updates the inherited modified, deleted and moved maps. commit
 * persists the transaction, fires its events and logs its audit records once the lock is released;
 * if a workspace connection is attached, path lookups and checkout checks go through it instead.
 */
package com.bravetec.dharma.commons.repo;

import com.hp.dharma.lockmanager.LockedContext;
import com.bravetec.dharma.commons.collections.TreeNode;
import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.event.RepoCheckinEvent;
import com.bravetec.dharma.commons.repo.event.RepoCheckoutEvent;
import com.bravetec.dharma.commons.repo.event.RepoCommitEvent;
import com.bravetec.dharma.commons.repo.upgrade.RepoUpgradeManager;
import com.bravetec.dharma.commons.security.SecurityException;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.NodeId;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.document.Document;
import org.dom4j.Element;

/**
 * Connection implementation backed by the local persistence.
 */
public class LocalConnection extends AbstractConnection {

    /**
     * The connection's one open transaction, or null when none is open. startTxn creates it on
     * first use, and commit, rollback, close and clearTxn drop it, so every change made before the
     * next commit shares it.
     */
    private TransactionInfo txnId;
    XMLPersistence persistence;
    /**
     * Starts at the construction time, so isRemoteConnTimedout measures from creation until the
     * first ping. ping and setLastPingTime overwrite it, and the atomic holder lets it be read and
     * written without the global lock.
     */
    private AtomicLong remoteLastPingTime = new AtomicLong(System.currentTimeMillis());
    /**
     * Chosen once in start: true only when no workspace is attached at that point and the
     * persistence reports that checkouts are in use.
     */
    private boolean useCheckout;

    /**
     * When non-null, getEffectiveConnection returns this workspace, so current-path lookups,
     * checkout lookups and metadata listings go to it rather than to this connection; it also
     * turns off auditing in shouldAudit.
     */
    WorkspaceConnection workspace;
    /**
     * Assigned in start and told about the close in close, for this connection and for any
     * attached workspace.
     */
    private RepoService service;

    /**
     * Constructor
     *
     * @param persistence
     * @param openParams
     * @param remoteConnectionId
     * @throws PersistenceException
     */
    LocalConnection(XMLPersistence persistence, IConnectionFactory.RepoOpenParams openParams, String remoteConnectionId) throws PersistenceException {
        // Only stores the persistence; nothing touches storage until start runs.
        super(openParams, remoteConnectionId);
        this.persistence = persistence;
    }

    /**
     * Runs in a fixed order: the persistence start under the exclusive lock, then checkout mode is
     * chosen, then eventing is set up with the persistence's repository id.
     */
    void start(final RepoService service, final boolean firstInstance) throws PersistenceException {
        this.service = service;
        // A later instance waits for the first start before taking the global lock, the order the first one keeps.
        if (!firstInstance)
            persistence.awaitFirstStart();

        // The write lock keeps every executeRead caller out until persistence.start returns, so no
        // lookup runs against a half-started store.
        executeWrite(new PersistenceRunnable<Void>() {
            @Override
            public Void run() throws PersistenceException {
                persistence.start(LocalConnection.this, firstInstance);
                return null;
            }
        });

        // The workspace field is read here, so a workspace attached through setWorkspace after
        // start does not change the checkout mode chosen now.
        setUseCheckout(workspace == null && persistence.useCheckout());
        setValidateCheckouts(true);

        this.initEventing(persistence.getRepositoryId());
    }

    /**
     * Add an Dharma Object to the repository.
     *
     * @param object
     * @param secure
     * @throws PersistenceException
     */
    @Override
    public void add(final IDharmaObject object, final boolean secure) throws PersistenceException {
        // Takes only the shared read lock; the change goes into the connection's transaction, and
        // commit, rollback and close are the steps that take the exclusive write lock.
        executeRead(new PersistenceRunnable<Void>() {
            @Override
            public Void run() throws PersistenceException {
                checkClosed();
                checkReadOnly();
                if (secure) {
                    object.securityCheck(com.bravetec.dharma.commons.repo.sync.Change.ChangeType.ADD, null, LocalConnection.this);
                }

                // Looks the uuid up through the effective connection; a non-null current path
                // means the object is already stored, so adding the same object twice fails and
                // the message names the path where it already lives.
                String currentPath = getEffectiveConnection().getCurrentPath(object.getDharmaUuid());
                if (currentPath != null) {
                    throw new PersistenceException(Dharma.msg("Dharma.repo.TransactionInfo.ObjectExistsError", currentPath));
                }

                // The transaction is opened before the checkout check, so if checkCheckout throws,
                // the transaction stays open until the caller commits or rolls back.
                TransactionInfo txn = startTxn();

                checkCheckout(object, object.getDharmaPath(), false, com.bravetec.dharma.commons.repo.sync.Change.ChangeType.ADD);

                // In checkout mode, an object that can live in a workspace is checked out through
                // this connection as it is added, and the transaction is flagged so its checkouts
                // are treated as changed.
                if (useCheckout() && DharmaClassInfo.canBeInWorkspace(object)) {
                    persistence.checkout(LocalConnection.this, object.getDharmaUuid(), false, false, false);
                    txn.setCheckoutsDirty();
                }

                // The add is recorded in the transaction before the persistence receives the
                // object.
                txn.recordAdd(object);
                persistence.add(LocalConnection.this, object);
                // The modified maps are keyed by uuid and by upper-cased path, so a path lookup
                // ignores case: "/Dir/Obj" and "/DIR/OBJ" share one entry. Dropping the uuid from
                // the deleted map lets a delete followed by an add of the same uuid in one
                // transaction end up as a live object.
                getObjectsModifiedByUuid().put(object.getDharmaUuid(), object);
                getObjectsModifiedByPath().put(object.getDharmaPath().toUpperCase(), object);
                getObjectsDeletedByUuid().remove(object.getDharmaUuid());

                // The audit summary is read after persistence.add, so it reflects the object as it
                // now stands in the persistence.
                if (shouldAudit(object)) {
                    txn.recordAudit(com.bravetec.dharma.commons.repo.sync.Change.ChangeType.ADD, _getMetaDataById(object.getDharmaUuid(), true), object);
                }

                return null;
            }
        });
    }

    /**
     * All three conditions must hold: no workspace, a remote connection id, and a synchronizable
     * object. A purely local connection with a null remote id therefore never records audits.
     */
    private boolean shouldAudit(IDharmaObject object) {
        return workspace == null && getRemoteConnectionId() != null
                && DharmaClassInfo.isSynchronizable(object);
    }

    /**
     * Save an Dharma Object to the repository.
     *
     * @param object
     * @param secure
     * @throws PersistenceException
     */
    @Override
    public void save(final IDharmaObject object, final boolean secure) throws PersistenceException {
        executeRead(new PersistenceRunnable<Void>() {
            @Override
            public Void run() throws PersistenceException {
                checkClosed();
                checkReadOnly();
                // Read before the save: null means the object is not stored yet. This one value
                // drives the checkout check, the isNew flag given to recordModify, the referrer
                // fix-up and the audit change type below.
                String fromPath = getEffectiveConnection().getCurrentPath(object.getDharmaUuid());

                if (secure) {
                    object.securityCheck(com.bravetec.dharma.commons.repo.sync.Change.ChangeType.MODIFY, null, LocalConnection.this);
                }

                // Only objects that already exist are checked against checkouts, so a save that
                // creates a new object skips checkCheckout entirely.
                if (fromPath != null) {
                    checkCheckout(object, fromPath, false, com.bravetec.dharma.commons.repo.sync.Change.ChangeType.MODIFY);
                }
                TransactionInfo txn = startTxn();
                // The second argument is true exactly when fromPath is null, that is, when this
                // save creates the object.
                txn.recordModify(object, fromPath == null);
                // XXX need to check object version?
                persistence.save(LocalConnection.this, object);

                // Runs only for a stored object whose path changed. For example, fromPath "/a/x"
                // with a new path "/b/x" makes updatePathReferrers rewrite references that still
                // point at "/a/x".
                if (fromPath != null && !fromPath.equals(object.getDharmaPath())) {
                    // need to fixup all path references referring to the previous path.
                    updatePathReferrers(fromPath, object);
                }

                getObjectsModifiedByUuid().put(object.getDharmaUuid(), object);
                getObjectsModifiedByPath().put(object.getDharmaPath().toUpperCase(), object);
                getObjectsDeletedByUuid().remove(object.getDharmaUuid());

                if (shouldAudit(object)) {
                    com.bravetec.dharma.commons.repo.sync.Change.ChangeType changeType;
                    // The change type comes from fromPath. With null it is ADD; with "/a/x" and an
                    // unchanged path it is MODIFY; with "/a/x" and a new path "/b/x" it is MOVE.
                    if (fromPath == null) {
                        changeType = com.bravetec.dharma.commons.repo.sync.Change.ChangeType.ADD;
                    } else if (fromPath.equals(object.getDharmaPath())) {
                        changeType = com.bravetec.dharma.commons.repo.sync.Change.ChangeType.MODIFY;
                    } else {
                        changeType = com.bravetec.dharma.commons.repo.sync.Change.ChangeType.MOVE;
                    }
                    txn.recordAudit(changeType, _getMetaDataById(object.getDharmaUuid(), true), object);
                }
                return null;
            }
        });
    }

    /**
     * Delete an Dharma Object from the repository.
     *
     * @param object
     * @param secure
     * @param recurse
     * @throws PersistenceException
     */
    @Override
    public List<String> delete(final IDharmaObject object, final boolean secure, final boolean recurse) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<String>>() {
            @Override
            public List<String> run() throws PersistenceException {
                List<String> result = Collections.emptyList();
                checkClosed();
                checkReadOnly();

                // Besides the object's own check, each summary the effective connection returns
                // for the object's path must allow deletion with the current credentials. The
                // first one that does not aborts the delete with its path in the message, and
                // nothing has been recorded by then.
                if (secure) {
                    object.securityCheck(com.bravetec.dharma.commons.repo.sync.Change.ChangeType.DELETE, null, LocalConnection.this);
                    for (ObjectSummary info : getEffectiveConnection()._getMetaDataInPath(object.getDharmaPath())) {
                        if (!info.canDelete(getCredentials())) {
                            throw new SecurityException(
                                    Dharma.msg("Dharma.repo.LocalConnection.InsufficientCredentialsForDeletionError", info.getObjectPath()));
                        }
                    }
                }
                // The existence check runs only in checkout mode, because checkCheckout needs the
                // current path; without checkouts the object goes straight to the transaction.
                if (useCheckout()) {
                    String currentPath = getEffectiveConnection().getCurrentPath(object.getDharmaUuid());
                    if (currentPath == null) {
                        throw new PersistenceException(Dharma.msg("Dharma.repo.LocalConnection.ObjectDoesNotExist", object.getDharmaUuid()));
                    }
                    // recurse is passed through, so a recursive delete needs every entry under the
                    // path checked out by the current user, not just the object itself.
                    checkCheckout(object, currentPath, recurse, com.bravetec.dharma.commons.repo.sync.Change.ChangeType.DELETE);
                }
                TransactionInfo txn = startTxn();
                txn.recordDelete(object, recurse);
                result = persistence.delete(LocalConnection.this, object, recurse);
                getObjectsModifiedByUuid().remove(object.getDharmaUuid());
                // The path entry is removed only when it belongs to this uuid, so an entry another
                // object holds at the same upper-cased path survives.
                IDharmaObject byPath = getObjectsModifiedByPath().get(object.getDharmaPath().toUpperCase());
                if (byPath != null && byPath.getDharmaUuid().equals(object.getDharmaUuid())) {
                    getObjectsModifiedByPath().remove(object.getDharmaPath().toUpperCase());
                }
                // Both deleted maps keep the object together with its recurse flag.
                getObjectsDeletedByUuid().put(object.getDharmaUuid(), new Pair<IDharmaObject, Boolean>(object, recurse));
                getObjectsDeletedByPath().put(object.getDharmaPath(), new Pair<IDharmaObject, Boolean>(object, recurse));

                if (shouldAudit(object)) {
                    txn.recordAudit(com.bravetec.dharma.commons.repo.sync.Change.ChangeType.DELETE, _getMetaDataById(object.getDharmaUuid(), true), object);
                }
                return result;
            }
        });
    }

    @Override
    public void purge(final String uuid) throws PersistenceException {
        executeRead(new PersistenceRunnable<Void>() {
            @Override
            public Void run() throws PersistenceException {
                checkClosed();
                checkReadOnly();
                // Records the purge, purges the uuid in the persistence, and then tells the
                // transaction the history is gone, in that order; the uuid is also dropped from
                // the modified and deleted maps.
                TransactionInfo txn = startTxn();
                txn.recordPurge(uuid);
                persistence.purge(LocalConnection.this, uuid);
                txn.historyPurged(uuid);
                getObjectsModifiedByUuid().remove(uuid);
                getObjectsDeletedByUuid().remove(uuid);
                return null;
            }
        });
    }

    /**
     * Get the current path associated with specified Dharma UUID.
     *
     * @param uuid
     * @return the current path associated with the specified Dharma UUID.
     */
    @Override
    public String getCurrentPath(final String uuid) throws PersistenceException {
        // Runs the lookup under the shared lock against this connection's persistence, not the
        // workspace; callers wanting the workspace view use
        // getEffectiveConnection().getCurrentPath.
        return executeRead(new PersistenceRunnable<String>() {
            @Override
            public String run() throws PersistenceException {
                return persistence.getCurrentPath(LocalConnection.this, uuid);
            }
        });
    }

    /**
     * Get the Dharma UUID for the specified Dharma Path.
     *
     * @param path
     * @return the Dharma UUID for the specified Dharma Path.
     */
    @Override
    public String getUuidForPath(final String path) throws PersistenceException {
        return executeRead(new PersistenceRunnable<String>() {
            @Override
            public String run() throws PersistenceException {
                return _getUuidForPath(path);
            }
        });
    }

    /**
     * Move an Dharma Object within the repository.
     *
     * @param object
     * @throws PersistenceException
     */
    @Override
    public void move(final IDharmaObject object, final boolean secure) throws PersistenceException {
        executeRead(new PersistenceRunnable<Void>() {
            @Override
            public Void run() throws PersistenceException {
                checkClosed();
                checkReadOnly();
                // Unlike save, moving an object that has no current path fails instead of creating
                // it.
                String fromPath = getEffectiveConnection().getCurrentPath(object.getDharmaUuid());
                if (fromPath == null) {
                    throw new PersistenceException(Dharma.msg("Dharma.repo.LocalConnection.ObjectDoesNotExist", object.getDharmaUuid()));
                }

                if (secure) {
                    // The old path is passed to the security check, so it can judge both the
                    // source and the destination.
                    object.securityCheck(com.bravetec.dharma.commons.repo.sync.Change.ChangeType.MOVE, fromPath, LocalConnection.this);
                }
                // recurse is true for a move, so every entry under the old path must be checked
                // out by the current user; the parent is also checked unless the move stays under
                // the same parent.
                checkCheckout(object, fromPath, true, com.bravetec.dharma.commons.repo.sync.Change.ChangeType.MOVE);
                TransactionInfo txn = startTxn();

                txn.recordMove(fromPath, object);
                persistence.save(LocalConnection.this, object);
                updatePathReferrers(fromPath, object);
                getObjectsModifiedByUuid().remove(object.getDharmaUuid());
                getObjectsModifiedByUuid().put(object.getDharmaUuid(), object);
                // The old upper-cased path key is removed before the new one is added, so a later
                // path lookup under the old path no longer finds the moved object; the move is
                // also queued as an (old path, object) pair.
                getObjectsModifiedByPath().remove(fromPath.toUpperCase());
                getObjectsModifiedByPath().put(object.getDharmaPath().toUpperCase(), object);
                getObjectsMoved().add(new Pair(fromPath, object));

                if (shouldAudit(object)) {
                    txn.recordAudit(com.bravetec.dharma.commons.repo.sync.Change.ChangeType.MOVE, _getMetaDataById(object.getDharmaUuid(), true), object);
                }
                return null;
            }
        });
    }

    /**
     * Get an Dharma Object by it's Dharma path.
     *
     * @param path
     * @param options
     * @return an Dharma Object by it's Dharma path.
     */
    @Override
    public IDharmaObject getByPath(final String path, final GetOptions options) throws PersistenceException, SecurityException {
        return executeRead(new PersistenceRunnable<IDharmaObject>() {
            @Override
            public IDharmaObject run() throws PersistenceException {
                checkClosed();
                // References met while loading are settled through the resolver factory before the
                // security check, so the caller gets a fully resolved object.
                IDharmaObject object = resolveByPath(path, false);
                getResolverFactory().resolveRefs();
                // The check runs only for a found object and only when the options ask for it; an
                // unreadable object makes the call throw or return null, as the options say.
                if (object != null && options.shouldSecureCheck() && !canRead(object)) {
                    if (options.shouldThrowSecurityException()) {
                        throw new SecurityException(Dharma.msg("Dharma.repo.LocalConnection.ObjectReadError"));
                    } else {
                        object = null;
                    }
                }
                return object;
            }
        });
    }

    /**
     * Get an Dharma Object for the specified Dharma UUID.
     *
     * @param uuid
     * @param options
     * @return an Dharma Object for the specified Dharma UUID.
     */
    @Override
    public IDharmaObject getById(final String uuid, final GetOptions options) throws PersistenceException, SecurityException {
        return getById(uuid, options, false);
    }

    /**
     * Get an Dharma Object for the specified Dharma UUID.
     *
     * @param uuid
     * @param options
     *
     * @return an Dharma Object for the specified Dharma UUID.
     */
    @Override
    public IDharmaObject getById(final String uuid, final GetOptions options, final boolean refresh)
            throws PersistenceException, SecurityException {

        return executeRead(new PersistenceRunnable<IDharmaObject>() {
            @Override
            public IDharmaObject run() throws PersistenceException {
                checkClosed();
                // Evicting first makes resolveById load the object fresh instead of returning the
                // cached copy.
                if (refresh) {
                    evictFromCache(uuid);
                }
                IDharmaObject object = resolveById(uuid, refresh);
                getResolverFactory().resolveRefs();
                if (object != null && options.shouldSecureCheck() && !canRead(object)) {
                    if (options.shouldThrowSecurityException()) {
                        throw new SecurityException(Dharma.msg("Dharma.repo.LocalConnection.ObjectReadError"));
                    } else {
                        object = null;
                    }
                }
                return object;
            }
        });
    }

    /**
     * Retrieve specified object for the specified uuid as well as all objects
     * that it references.
     *
     * @param uuid
     * @param options
     * @return
     */
    @Override
    public List<IDharmaObject> getByIdAndReferences(final String uuid, final GetOptions options) throws PersistenceException, SecurityException {
        return executeRead(new PersistenceRunnable<List<IDharmaObject>>() {
            @Override
            public List<IDharmaObject> run() throws PersistenceException {
                List<IDharmaObject> list = new ArrayList<IDharmaObject>();
                checkClosed();
                // The root object comes first, followed by each object in its recursive reference
                // list, all fetched with the same options. A null root gives an empty list, and
                // references that come back null are skipped, so the list can be shorter than the
                // reference list plus one.
                IDharmaObject object = getById(uuid, options);
                if (object != null) {
                    list.add(object);
                    List<String> refs = getReferencesOfUuid(uuid, true);
                    for (String ref : refs) {
                        IDharmaObject refObject = getById(ref, options);
                        if (refObject != null) {
                            list.add(refObject);
                        }
                    }
                }
                return list;
            }
        });
    }

    /**
     * Commit all changes within current transaction.
     *
     * @throws PersistenceException
     */
    @Override
    public void commit(final CommitContext context) throws PersistenceException {
        executeWrite(new PersistenceRunnable<Void>() {
            @Override
            public Void run() throws PersistenceException {
                checkClosed();
                // With no open transaction there is nothing to persist, but commitCleanup still
                // runs so the connection's staged state is reset.
                if (txnId != null) {
                    txnId.check(LocalConnection.this);
                    // Commit info is attached only for a non-null, non-empty context; checkin and
                    // checkout call the no-argument commit after their own work.
                    if (context != null && !context.isEmpty()) {
                        txnId.setCommitInfo(context.values());
                    }
                    // The persistence commit comes first, then the commit event naming the remote
                    // connection id or, if there is none, this connection's id, and then the
                    // transaction's cleanUp.
                    persistence.commit(LocalConnection.this);
                    // add commit event
                    txnId.addEvent(new RepoCommitEvent(getClientSessionId(),
                            NodeId.sharedInstance().getNodeId(),
                            getRemoteConnectionId() == null ? getConnectionId() : getRemoteConnectionId()));
                    txnId.cleanUp(LocalConnection.this);
                }
                commitCleanup();
                return null;
            }
        });

        // Events and audit records are handled after the exclusive lock is released. txnId is
        // cleared only after that, because fireEvents and logAuditRecords read the transaction.
        if (txnId != null) {
            persistence.fireEvents(this, txnId);
            fireEvents(txnId);
            logAuditRecords(txnId);
            // now we can destroy the transaction reference
            txnId = null;
        }
    }

    /**
     * Each audit record is logged with the qualified name of the connection's current credentials,
     * in the order the transaction returns them.
     */
    private void logAuditRecords(TransactionInfo txn) {
        for (TransactionInfo.AuditRecord record : txn.getAuditRecords()) {
            persistence.logAudit(record.changeType, getCredentials().getQName(), record.oldSummary, record.object);
        }

    }

    /* (non-Javadoc)
	 * @see com.bravetec.dharma.commons.repo.Connection#rollback()
     */
    @Override
    public void rollback() throws PersistenceException {
        executeWrite(new PersistenceRunnable<Void>() {
            @Override
            public Void run() throws PersistenceException {
                checkClosed();
                // Rolls back and drops the open transaction if there is one; the staged maps are
                // cleared even when no transaction was open.
                if (txnId != null) {
                    persistence.rollback(LocalConnection.this);
                    txnId = null;
                }
                clearTxnMaps();
                // Remote connections also clear their cache, so objects changed in the rolled-back
                // transaction are loaded again from the persistence.
                if (getRemoteConnectionId() != null) {
                    clearCache(true);
                }
                return null;
            }
        });
    }

    /**
     * True only for a remote connection whose last ping is at least 120000 ms old. For example, a
     * last ping at 1,000,000 ms makes the connection time out from 1,120,000 ms onward.
     */
    boolean isRemoteConnTimedout() {
        if (getRemoteConnectionId() != null
                && System.currentTimeMillis() >= getRemoteLastPingTime() + 120000L) {
            return true;
        }
        return false;
    }

    @Override
    public void close() throws PersistenceException {
        // getAndSet lets only the first close do the work; a second call sees true and returns at
        // once.
        if (!closed.getAndSet(true)) {
            executeWrite(new PersistenceRunnable<Void>() {
                @Override
                public Void run() throws PersistenceException {
                    // An uncommitted transaction is rolled back under the exclusive lock before
                    // the base class and the persistence release the connection.
                    if (txnId != null) {
                        _log.warn("Rolled back uncommitted transaction for " + getConnectionId());
                        persistence.rollback(LocalConnection.this);
                        txnId = null;
                    }
                    LocalConnection.super.close();
                    persistence.close(LocalConnection.this);
                    return null;
                }
            });
            // The service is told after the lock is released, once for this connection and once
            // more for an attached workspace.
            service.wasClosed(persistence, this);
            if (workspace != null) {
                service.wasClosed(persistence, workspace);
            }
        }
    }

    TransactionInfo getTxn() {
        return txnId;
    }

    @Override
    public void purge() throws PersistenceException {
        // The whole-store purge runs under the exclusive lock, unlike purge(uuid), which stages
        // its work in the transaction under the shared lock.
        executeWrite(new PersistenceRunnable<Void>() {
            @Override
            public Void run() throws PersistenceException {
                checkClosed();
                checkReadOnly();
                persistence.purge(LocalConnection.this);
                return null;
            }
        });
    }

    @Override
    public void shutdown() throws PersistenceException {
        persistence.shutdown(this);
    }

    @Override
    public void reindex() throws PersistenceException {
        executeWrite(new PersistenceRunnable<Void>() {
            @Override
            public Void run() throws PersistenceException {
                checkClosed();
                checkReadOnly();
                persistence.reindex(LocalConnection.this);
                return null;
            }
        });
        // The change event is posted through the shared RepoService instance after the exclusive
        // lock is released.
        RepoService.sharedInstance().postRepoChangedEvent();
    }

    @Override
    public void evict(final String uuid) throws PersistenceException {
        // Drops the cached copy of one uuid under the shared lock, so the next lookup loads it
        // again; a closed connection is not checked here.
        executeRead(new PersistenceRunnable<Void>() {
            @Override
            public Void run() throws PersistenceException {
                evictFromCache(uuid);
                return null;
            }
        });
    }

    @Override
    public void evict(final Set<String> uuids) throws PersistenceException {
        executeRead(new PersistenceRunnable<Void>() {
            @Override
            public Void run() throws PersistenceException {
                // Each uuid in the set is evicted in turn inside one shared-lock hold.
                for (String uuid : uuids) {
                    evictFromCache(uuid);
                }
                return null;
            }
        });
    }

    @Override
    public IDharmaObject refreshObject(String uuid, GetOptions options) throws PersistenceException {
        return getById(uuid, options, true);
    }

    @Override
    public List<IDharmaObject> getAllByPath(final String path, final int flags) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<IDharmaObject>>() {
            @Override
            public List<IDharmaObject> run() throws PersistenceException {
                checkClosed();
                // Objects come straight from the persistence, and their references are resolved
                // before the readability filter runs.
                List<IDharmaObject> list = persistence.getAllByPath(LocalConnection.this, path, flags);
                getResolverFactory().resolveRefs();
                // drop objects the caller may not read
                if ((flags & 0x20) != 0) {
                    // The filter removes entries through the iterator in place, so the list
                    // returned is the same list the persistence produced.
                    for (Iterator<IDharmaObject> itr = list.iterator(); itr.hasNext();) {
                        IDharmaObject o = itr.next();
                        if (!canRead(o)) {
                            itr.remove();
                        }
                    }
                }
                return list;
            }
        });
    }

    @Override
    public void synchAdd(final IDharmaObject object, final boolean secure) throws PersistenceException {
        // A synchronized add goes through save, so its recorded change type is chosen by whether
        // the uuid already has a current path.
        save(object, secure); // XXX hmm, need to investigate if this should be treated as an add.
    }

    @Override
    public void synchDelete(final IDharmaObject object, final boolean secure, final boolean recurse) throws PersistenceException {
        delete(object, secure, recurse);
    }

    @Override
    public void synchModify(final IDharmaObject object, final boolean secure) throws PersistenceException {
        save(object, secure);
    }

    @Override
    public void synchMove(final IDharmaObject object, final boolean secure) throws PersistenceException {
        save(object, secure);
    }

    @Override
    public void dumpDebugInfo(OutputStream outputStream) throws PersistenceException {
        // Wraps the persistence debug text in an HTML pre block. It closes the writer and then the
        // caller's stream, so the stream cannot be used after this call.
        try {
            PrintWriter w = new PrintWriter(outputStream);
            w.println("<html>");
            w.println("<body>");
            w.println("<pre>");
            persistence.service.dumpPersistenceDebugInfo(w);
            w.println("</pre>");
            w.println("</body>");
            w.println("</html>");
            w.flush();
            w.close();
            outputStream.close();
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.LocalConnection.DebugDumpError"), e);
        }
    }

    /**
     * Lists only this connection's cache state, not the persistence's.
     */
    public void dumpDebugInfo(PrintWriter w) throws IOException {
        w.println("Connection Info:");
        w.println("Caches:");
        connectionCache.dumpDebugInfo(w);
    }

    private void checkReadOnly() throws PersistenceException {
        // Every mutating method calls this right after checkClosed, so a read-only connection
        // fails before any transaction is opened.
        if (isReadOnly()) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.LocalConnection.ReadOnlyError", getLocation()));
        }
    }

    @Override
    public void backup(final File file) throws PersistenceException {
        // The shared lock keeps commit, rollback and other exclusive operations from running while
        // the backup is written.
        executeRead(new PersistenceRunnable<Void>() {
            @Override
            public Void run() throws PersistenceException {
                persistence.backup(file);
                return null;
            }
        });
    }

    @Override
    public List<String> getUuidReferrersToPath(final String path) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<String>>() {
            @Override
            public List<String> run() throws PersistenceException {
                checkClosed();
                // Copies the persistence's referrer uuids into a new list for the caller.
                return new ArrayList<String>(persistence.getReferrersToPath(LocalConnection.this, path));
            }
        });
    }

    @Override
    public List<IDharmaObject> getReferrersToPath(final String path) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<IDharmaObject>>() {
            @Override
            public List<IDharmaObject> run() throws PersistenceException {
                checkClosed();
                List<IDharmaObject> list = new ArrayList<IDharmaObject>();
                for (String uuid : persistence.getReferrersToPath(LocalConnection.this, path)) {
                    // SECURE_NO_THROW makes unreadable referrers come back as null, so they are
                    // skipped instead of failing the whole call.
                    IDharmaObject o = getById(uuid, GetOptions.SECURE_NO_THROW);
                    if (o != null) {
                        list.add(o);
                    }
                }
                getResolverFactory().resolveRefs();
                return list;
            }
        });
    }

    @Override
    public List<IDharmaObject> getReferrersToUuid(final String uuid) throws PersistenceException {

        return executeRead(new PersistenceRunnable<List<IDharmaObject>>() {

            @Override
            public List<IDharmaObject> run() throws PersistenceException {
                checkClosed();
                List<IDharmaObject> list = new ArrayList<IDharmaObject>();
                for (String ruuid : persistence.getReferrersToUuid(LocalConnection.this, uuid)) {
                    IDharmaObject o = getById(ruuid, GetOptions.SECURE_NO_THROW);
                    if (o != null) {
                        list.add(o);
                    }
                }
                getResolverFactory().resolveRefs();
                return list;
            }
        });
    }

    @Override
    public List<String> getUuidReferrersToUuid(final String uuid, final boolean recurse) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<String>>() {

            @Override
            public List<String> run() throws PersistenceException {
                checkClosed();
                List<String> uuids = persistence.getUuidReferrersToUuid(LocalConnection.this, uuid, recurse);
                return uuids;
            }
        });

    }

    @Override
    public List<String> getUuidReferrersToUuids(final Set<String> uuids, final boolean recurse) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<String>>() {

            @Override
            public List<String> run() throws PersistenceException {
                checkClosed();
                List<String> refs = new ArrayList<String>();
                // Referrer lists are concatenated in set order; a uuid that refers to more than
                // one target appears once for each.
                for (String uuid : uuids) {
                    refs.addAll(persistence.getUuidReferrersToUuid(LocalConnection.this, uuid, recurse));
                }
                return refs;
            }
        });

    }

    @Override
    public List<String> getReferencesOfUuid(final String uuid, final boolean recurse) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<String>>() {

            @Override
            public List<String> run() throws PersistenceException {
                checkClosed();
                return persistence.getReferencesOfUuid(LocalConnection.this, uuid, recurse);
            }
        });
    }

    @Override
    public List<String> getReferencesOfUuids(final List<String> uuids, final boolean recurse) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<String>>() {

            @Override
            public List<String> run() throws PersistenceException {
                checkClosed();
                return persistence.getReferencesOfUuids(LocalConnection.this, uuids, recurse);
            }

        });

    }

    @Override
    public ObjectSummary getMetaDataById(final String uuid) throws PersistenceException {
        return executeRead(new PersistenceRunnable<ObjectSummary>() {
            @Override
            public ObjectSummary run() throws PersistenceException {
                return _getMetaDataById(uuid, true);
            }
        });
    }

    @Override
    protected ObjectSummary _getMetaDataById(final String uuid, final boolean resolvePath) throws PersistenceException {
        checkClosed();
        // Protected helper that expects the caller to hold the lock already: it checks the closed
        // flag and asks the persistence directly.
        return persistence.getMetaDataByUuid(this, uuid, resolvePath);
    }

    @Override
    public ObjectSummary getMetaDataByPath(final String path) throws PersistenceException {
        return executeRead(new PersistenceRunnable<ObjectSummary>() {
            @Override
            public ObjectSummary run() throws PersistenceException {
                return _getMetaDataByPath(path);
            }
        });
    }

    @Override
    protected ObjectSummary _getMetaDataByPath(final String path) throws PersistenceException {
        checkClosed();
        return persistence.getMetaDataByPath(this, path);
    }

    @Override
    public LinkedList<ObjectSummary> getAllMetaDataById(final String uuid, final Connection.GetMetaDataOptions option) throws PersistenceException {
        return executeRead(new PersistenceRunnable<LinkedList<ObjectSummary>>() {
            @Override
            public LinkedList<ObjectSummary> run() throws PersistenceException {
                checkClosed();
                return persistence.getAllMetaDataById(LocalConnection.this, uuid, option);
            }
        });
    }

    @Override
    public List<ObjectSummary> getChildMetaDataByPath(final String path, final boolean includeDeleted) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<ObjectSummary>>() {
            @Override
            public List<ObjectSummary> run() throws PersistenceException {
                return _getChildMetaDataByPath(path, includeDeleted);
            }
        });
    }

    @Override
    protected List<ObjectSummary> _getChildMetaDataByPath(final String path, final boolean includeDeleted) throws PersistenceException {
        checkClosed();
        return persistence.getChildMetaDataByPath(this, path, includeDeleted);
    }

    @Override
    public List<ObjectSummary> getDeletedObjects(final int startIndex, final int chunkSize, final boolean resolvePath, final boolean sorted) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<ObjectSummary>>() {
            @Override
            public List<ObjectSummary> run() throws PersistenceException {
                checkClosed();

                return persistence.getDeletedObjects(LocalConnection.this, startIndex, chunkSize, resolvePath, sorted);
            }
        });
    }

    @Override
    public List<ObjectSummary> getChildMetaDataById(final String uuid, final boolean includeDeleted) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<ObjectSummary>>() {
            @Override
            public List<ObjectSummary> run() throws PersistenceException {
                return _getChildMetaDataById(uuid, includeDeleted);
            }
        });
    }

    @Override
    protected List<ObjectSummary> _getChildMetaDataById(final String uuid, final boolean includeDeleted) throws PersistenceException {
        checkClosed();
        return persistence.getChildMetaDataById(this, uuid, includeDeleted);
    }

    @Override
    public List<ObjectSummary> getMetaDataInPath(final String path) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<ObjectSummary>>() {
            @Override
            public List<ObjectSummary> run() throws PersistenceException {
                return _getMetaDataInPath(path);
            }
        });
    }

    @Override
    protected List<ObjectSummary> _getMetaDataInPath(final String path) throws PersistenceException {
        checkClosed();
        return persistence.getMetaDataInPath(this, path);
    }

    @Override
    public Map<String, ObjectSummary> getMetaDataById(final boolean returnSealed) throws PersistenceException {
        return executeRead(new PersistenceRunnable<Map<String, ObjectSummary>>() {
            @Override
            public Map<String, ObjectSummary> run() throws PersistenceException {
                checkClosed();
                return persistence.getMetaDataById(LocalConnection.this, returnSealed, true);
            }
        });
    }

    @Override
    public List<String> getPathReferences(final String objectUuid) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<String>>() {
            @Override
            public List<String> run() throws PersistenceException {
                checkClosed();
                return persistence.getPathReferences(LocalConnection.this, objectUuid);
            }
        });
    }

    @Override
    public List<String> getUuidReferences(final String objectUuid) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<String>>() {
            @Override
            public List<String> run() throws PersistenceException {
                checkClosed();
                return persistence.getUuidReferences(LocalConnection.this, objectUuid);
            }
        });
    }

    @Override
    public List<CommitInfo> getCommitInfo(final List<String> uuids) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<CommitInfo>>() {
            @Override
            public List<CommitInfo> run() throws PersistenceException {
                checkClosed();
                // Passes null instead of this connection to the persistence commit-info lookup.
                return persistence.getCommitInfo(null, uuids);
            }
        });
    }

    @Override
    public List<IDharmaObject> searchObjects(final String criteria) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<IDharmaObject>>() {
            @Override
            public List<IDharmaObject> run() throws PersistenceException {
                checkClosed();
                List<IDharmaObject> list = persistence.searchObjects(LocalConnection.this, criteria);
                // Search results have their references resolved before they are returned.
                getResolverFactory().resolveRefs();
                return list;
            }
        });
    }

    @Override
    public RepoSearchResults searchDocuments(final String criteria) throws PersistenceException {
        return executeRead(new PersistenceRunnable<RepoSearchResults>() {
            @Override
            public RepoSearchResults run() throws PersistenceException {
                checkClosed();
                return persistence.searchDocuments(LocalConnection.this, criteria);
            }
        });
    }

    @Override
    public List<Checkout> checkin(final List<String> uuids, final boolean revert, final boolean force, final CommitContext checkinContext) throws PersistenceException {
        return executeWrite(new PersistenceRunnable<List<Checkout>>() {

            @Override
            public List<Checkout> run() throws PersistenceException {
                checkClosed();
                // commit any pending transaction first, using the checkin context.
                if (txnId != null) {
                    // A pending transaction is committed with the checkin context first, so those
                    // earlier changes and the checkin below are persisted as separate commits.
                    commit(checkinContext);
                }
                TransactionInfo txn = startTxn();
                List<Checkout> checkouts = new ArrayList<Checkout>();
                // The checkouts released for each uuid are gathered in uuid order; force is passed
                // to the persistence, while revert is only carried in the events.
                for (String uuid : uuids) {
                    checkouts.addAll(persistence.checkin(LocalConnection.this, uuid, force));
                }
                // The transaction is flagged only when something was actually checked in.
                if (checkouts.size() > 0) {
                    txn.setCheckoutsDirty();
                    txn.setHasCheckin(true);
                }
                // One checkin event is queued for each released checkout, carrying the node id,
                // session, connection id, user name and the revert flag.
                for (Checkout checkout : checkouts) {
                    txn.addEvent(new RepoCheckinEvent(
                            NodeId.sharedInstance().getNodeId(),
                            getClientSessionId(),
                            getRemoteConnectionId() == null ? getConnectionId() : getRemoteConnectionId(),
                            getCredentials().getQName(),
                            checkout,
                            revert));
                }
                // Persists the checkin transaction and, after the lock is released, fires the
                // queued checkin events.
                commit(); // commit checkin.
                return checkouts;
            }
        });

    }

    @Override
    public List<Checkout> checkout(final List<String> uuids, final boolean recurse, final boolean force, final boolean checkoutSealed, final boolean ignoreCheckoutFailures) throws PersistenceException {
        return checkoutForEffectiveConnection(this, uuids, recurse, force, checkoutSealed, ignoreCheckoutFailures);
    }

    /**
     * The effective connection is used only to list children; every checkout itself goes to the
     * persistence through this connection.
     */
    List<Checkout> checkoutForEffectiveConnection(final AbstractConnection effectiveConnection, final List<String> uuids, final boolean recurse, final boolean force, final boolean checkoutSealed, final boolean ignoreCheckoutFailures) throws PersistenceException {
        return executeWrite(new PersistenceRunnable<List<Checkout>>() {

            @Override
            public List<Checkout> run() throws PersistenceException {
                checkClosed();
                TransactionInfo txn = startTxn();
                List<Checkout> checkouts = new ArrayList<Checkout>();
                for (String uuid : uuids) {
                    checkouts.addAll(persistence.checkout(LocalConnection.this, uuid, force, checkoutSealed, ignoreCheckoutFailures));
                    if (recurse) {
                        // XXX walk the tree.
                        Stack<String> stack = new Stack<String>();
                        stack.push(uuid);
                        while (!stack.isEmpty()) {
                            uuid = stack.pop();
                            List<ObjectSummary> children = effectiveConnection._getChildMetaDataById(uuid, false);
                            for (ObjectSummary child : children) {
                                List<Checkout> cos = persistence.checkout(LocalConnection.this, child.getObjectUuid(), force, checkoutSealed, ignoreCheckoutFailures);
                                checkouts.addAll(cos);
                                stack.push(child.getObjectUuid());
                            }
                        }
                    }
                }
                // As in checkin, the checkouts are flagged dirty only when at least one was taken,
                // and one event is queued for each.
                if (checkouts.size() > 0) {
                    txn.setCheckoutsDirty();
                }
                for (Checkout co : checkouts) {
                    txn.addEvent(new RepoCheckoutEvent(
                            NodeId.sharedInstance().getNodeId(),
                            getClientSessionId(),
                            getRemoteConnectionId() == null ? getConnectionId() : getRemoteConnectionId(),
                            co));
                }
                commit(); // commit checkout(s).
                return checkouts;
            }
        });
    }

    /**
     * Get checkouts in repository, optionally resolving paths.
     *
     * @return
     */
    @Override
    public Checkouts getCheckouts(final boolean resolvePath) throws PersistenceException {
        return executeRead(new PersistenceRunnable<Checkouts>() {
            @Override
            public Checkouts run() throws PersistenceException {
                checkClosed();
                // resolvePath runs on a clone, not on the persistence's own Checkouts object.
                Checkouts result = (Checkouts) persistence.getCheckouts(LocalConnection.this).clone();
                if (resolvePath) {
                    result.resolvePath(LocalConnection.this);
                }
                return result;
            }
        });
    }

    /**
     * Get checkouts owned by the current connection credentials, plus
     * checkouts of others under the specified path.
     *
     * @return
     */
    @Override
    public Checkouts getMyCheckoutsInPath(final String path) throws PersistenceException {
        return executeRead(new PersistenceRunnable<Checkouts>() {
            @Override
            public Checkouts run() throws PersistenceException {
                checkClosed();
                Checkouts cos = (Checkouts) persistence.getCheckouts(LocalConnection.this).clone();
                for (Iterator<Checkout> itr = cos.getIterator(); itr.hasNext();) {
                    Checkout co = itr.next();
                    if (!co.isCheckedOutBy(getCredentials().getQName())) {
                        // Another user's checkout is kept only if its uuid still has a non-empty
                        // current path starting with the given path. With path "/a", one at "/a/b"
                        // is kept, one at "/c" is dropped, and one whose object has no current
                        // path is dropped.
                        String copath = getEffectiveConnection().getCurrentPath(co.getObjectUuid());
                        if (StringUtils.isEmpty(copath) || !StringUtils.pathStartsWith(copath, path)) {
                            itr.remove();
                        }
                    }
                }
                return cos;
            }
        });
    }

    @Override
    public Checkout getCheckout(final String uuid) throws PersistenceException {
        return executeRead(new PersistenceRunnable<Checkout>() {
            @Override
            public Checkout run() throws PersistenceException {
                return _getCheckout(uuid);
            }
        });
    }

    @Override
    protected Checkout _getCheckout(String uuid) throws PersistenceException {
        checkClosed();
        // Reads the persistence's Checkouts directly, without cloning; callers must hold the lock.
        Checkouts info = persistence.getCheckouts(this);
        return info.getCheckout(uuid);
    }

    /**
     * Has no effect unless the effective connection uses checkouts, validates them and the object
     * is synchronizable. It then checks the parent for adds and moves to another parent, skips the
     * rest when the workspace source already knows the object, and finally requires the current
     * user's checkout on the matching entries under the path.
     */
    void checkCheckout(final IDharmaObject object, final String path, final boolean recurse, final com.bravetec.dharma.commons.repo.sync.Change.ChangeType changeType) throws PersistenceException {
        AbstractConnection connection = getEffectiveConnection();
        if (connection.useCheckout() && connection.shouldValidateCheckouts()) {
            // first, check the parent.
            if (DharmaClassInfo.isSynchronizable(object)) {
                if (object.getParentUuid() != null) {
                    // && binds tighter than ||, so this is (MOVE and not a rename) or ADD. Moving
                    // "/a/x" to "/a/y" skips the parent check, while moving "/a/x" to "/b/x"
                    // checks the parent named by getParentUuid.
                    if (changeType == com.bravetec.dharma.commons.repo.sync.Change.ChangeType.MOVE && !isRename(path, object.getDharmaPath())
                            || changeType == com.bravetec.dharma.commons.repo.sync.Change.ChangeType.ADD) {
                        // moving to another parent or adding: a checked out parent must be checked out by us.
                        Checkout co = connection._getCheckout(object.getParentUuid());
                        // A parent that is not checked out at all never blocks the add or move;
                        // only a checkout held by someone else does.
                        if (co != null) {
                            if (!co.isCheckedOutBy(getCredentials().getQName())) {
                                if (changeType == com.bravetec.dharma.commons.repo.sync.Change.ChangeType.MOVE) {
                                    throw new PersistenceException(Dharma.msg("Dharma.repo.DirectoryStore.CheckoutMoveParentError", path));
                                } else if (changeType == com.bravetec.dharma.commons.repo.sync.Change.ChangeType.ADD) {
                                    throw new PersistenceException(Dharma.msg("Dharma.repo.DirectoryStore.CheckoutAddParentError", object.getDharmaPath(), object.getDharmaParentObject().getDharmaPath()));
                                }
                            }
                        }
                    }
                }
                if (workspace != null) {
                    // no checkout check when the workspace source has metadata for this object.
                    ObjectSummary info = workspace.getSource()._getMetaDataById(object.getDharmaUuid(), false);
                    if (info != null) {
                        return;
                    }
                }
                // Without recurse, only the entry whose path equals path exactly, compared
                // case-sensitively, must be checked out by the current user; with recurse, every
                // entry returned must be. A missing checkout fails just like another user's
                // checkout.
                List<ObjectSummary> children = connection._getMetaDataInPath(path);
                for (ObjectSummary child : children) {
                    if (recurse || child.getObjectPath().equals(path)) {
                        Checkout co = connection._getCheckout(child.getObjectUuid());
                        if (co == null || !co.isCheckedOutBy(getCredentials().getQName())) {
                            throw new PersistenceException(Dharma.msg("Dharma.repo.DirectoryStore.CheckoutError", child.getObjectPath()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Two paths count as a rename when their parent components, as returned by
     * StringUtils.getParentPathComponent with '/', match ignoring case. An empty or null path on
     * either side gives false, so it is treated as a move to another parent.
     */
    private static final boolean isRename(String fromPath, String toPath) {
        boolean result = false;
        if (!(StringUtils.isEmpty(fromPath) || StringUtils.isEmpty(toPath))) {
            String fromParentPath = StringUtils.getParentPathComponent(fromPath, '/');
            String toParentPath = StringUtils.getParentPathComponent(toPath, '/');

            result = fromParentPath.equalsIgnoreCase(toParentPath);
        }
        return result;
    }

    @Override
    public String getRepositoryId() {
        return persistence.getRepositoryId();
    }

    @Override
    protected DharmaPathReference getPathRef(String path) {
        return persistence.getPathRef(this, path);
    }

    public long getRemoteLastPingTime() {
        return remoteLastPingTime.get();
    }

    @Override
    public boolean useCheckout() {
        return useCheckout;
    }

    public void setUseCheckout(boolean useCheckout) {
        this.useCheckout = useCheckout;
    }

    @Override
    public String getLocation() {
        return persistence.getRepositoryLocation();
    }

    @Override
    public void ping() {
        remoteLastPingTime.set(System.currentTimeMillis());
    }

    /**
     * Synchronized on the connection so two threads cannot both create a transaction. The first
     * call opens it and stamps it with the current credentials, and later calls return the same
     * one until it is dropped.
     */
    public synchronized TransactionInfo startTxn() throws PersistenceException {
        if (txnId == null) {
            txnId = persistence.startTransaction(this);
            txnId.setCredentials(credentials);
        }
        return txnId;
    }

    synchronized void clearTxn() {
        txnId = null;
    }

    @Override
    protected IDharmaObject _getById(final String uuid, final boolean refresh) throws PersistenceException {
        checkClosed();
        // Loads the object from the persistence through this connection; the refresh flag is not
        // used by this lookup.
        return persistence.getById(LocalConnection.this, uuid);
    }

    @Override
    protected String _getUuidForPath(final String path) throws PersistenceException {
        checkClosed();
        return persistence.getUuidForPath(this, path);
    }

    /**
     * Takes the shared global lock with a Long.MAX_VALUE timeout, so it waits without a practical
     * limit. An interrupt while waiting becomes a PersistenceException, and unlock runs only if
     * the lock was actually obtained.
     */
    private <R> R executeRead(PersistenceRunnable<R> runnable) throws PersistenceException {
        LockedContext<String> lock = null;

        LockManager lockMgr = persistence.getLockMgr(this);
        try {
            lock = lockMgr.lockRead(persistence.getGlobalLock(), Long.MAX_VALUE);
            return runnable.run();
        } catch (InterruptedException e) {
            throw new PersistenceException(e);
        } finally {
            if (null != lock) {
                lockMgr.unlock(lock);
            }
        }
    }

    /**
     * Same pattern as executeRead, but with the exclusive lock, so it waits until every read
     * holder has released the lock.
     */
    private <R> R executeWrite(PersistenceRunnable<R> runnable) throws PersistenceException {
        LockedContext<String> lock = null;

        LockManager lockMgr = persistence.getLockMgr(this);
        try {
            lock = lockMgr.lockWrite(persistence.getGlobalLock(), Long.MAX_VALUE);
            return runnable.run();
        } catch (InterruptedException e) {
            throw new PersistenceException(e);
        } finally {
            if (null != lock) {
                lockMgr.unlock(lock);
            }
        }
    }

    /**
     * Changes getEffectiveConnection and shouldAudit immediately, but the checkout mode chosen in
     * start stays as it is.
     */
    public void setWorkspace(WorkspaceConnection workspaceConnection) {
        workspace = workspaceConnection;
    }

    @Override
    public ObjectState getObjectState(final String uuid) throws PersistenceException {

        return executeRead(new PersistenceRunnable<ObjectState>() {

            @Override
            public ObjectState run() throws PersistenceException {
                // The state is computed against the workspace target when a workspace is attached,
                // and against null otherwise.
                return _getObjectState(workspace == null ? null : workspace.getTarget(), uuid);
            }
        });
    }

    @Override
    protected ObjectState _getObjectState(String uuid) throws PersistenceException {

        return _getObjectState(workspace == null ? null : workspace.getTarget(), uuid);

    }

    @Override
    public List<ObjectState> getChildObjectState(final String uuidOrPath, final int filter) throws PersistenceException {
        return executeRead(new PersistenceRunnable<List<ObjectState>>() {

            @Override
            public List<ObjectState> run() throws PersistenceException {
                List<ObjectState> states = new ArrayList<ObjectState>();
                // Filter bit 2 asks for deleted children and bit 1 keeps only children with a
                // checkout beneath them; for example, a filter of 3 does both.
                boolean includeDeleted = (filter & 2) != 0;
                boolean hasCheckouts = (filter & 1) != 0;
                List<ObjectSummary> children;
                // A leading "/" marks a path, and anything else is taken as a uuid.
                if (uuidOrPath.startsWith("/")) {
                    children = _getChildMetaDataByPath(uuidOrPath, includeDeleted);
                } else {
                    children = _getChildMetaDataById(uuidOrPath, includeDeleted);
                }
                for (ObjectSummary child : children) {
                    // when filtering on checkouts, skip children without any checkout beneath them
                    if (!(hasCheckouts && !hasCheckoutsUnder(child.getObjectUuid()))) {
                        ObjectState state = _getObjectState(child.getObjectUuid());
                        states.add(state);
                    }
                }
                return states;
            }
        });

    }

    boolean hasCheckoutsUnder(String objectUuid) throws PersistenceException {
        // Answers false at once when the repository has no checkouts. Otherwise it loads every
        // deleted summary once, then walks down from objectUuid and returns true at the first node
        // checked out by the current credentials.
        if (getCheckouts(false).size() > 0) {
            List<ObjectSummary> deleted = getEffectiveConnection().getDeletedObjects(0, Integer.MAX_VALUE, false, false);
            Stack<String> stack = new Stack<String>();
            stack.push(objectUuid);
            while (!stack.isEmpty()) {
                String uuid = stack.pop();
                Checkout co = _getCheckout(uuid);
                if (co != null && co.getOwner().equals(credentials.getQName())) {
                    return true; // there is at least one checkout
                } else {
                    // recursively walk the tree.
                    Set<String> childUuids = new HashSet<String>();
                    for (ObjectSummary summary : getEffectiveConnection()._getChildMetaDataById(uuid, false)) {
                        childUuids.add(summary.getObjectUuid());
                    }

                    // Deleted objects whose parent uuid matches are added as children too, so a
                    // checkout under a deleted subtree still counts; the set removes uuids that
                    // appear in both lists.
                    for (ObjectSummary summary : deleted) {
                        if (StringUtils.equals(uuid, summary.getObjectParentUuid())) {
                            childUuids.add(summary.getObjectUuid());
                        }
                    }
                    stack.addAll(childUuids);
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasChangesCheckoutsInPath(String path) throws PersistenceException {
        // Any checkout getMyCheckoutsInPath keeps, including the user's own ones outside the path,
        // makes this true.
        Checkouts co = getMyCheckoutsInPath(path);
        return co.size() > 0;
    }

    @Override
    public DharmaXMLSerializer getSerializer() {
        // Writes the default root attributes first and then lets each upgrade manager add its own,
        // in the order the persistence lists them.
        DharmaXMLSerializer serializer = new DharmaXMLSerializer(true) {
            @Override
            protected void handleRootElementAttributes(Element rootElement) {
                super.handleRootElementAttributes(rootElement);
                for (RepoUpgradeManager upgradeManager : persistence.upgradeManagers) {
                    upgradeManager.handleRootElementAttributes(rootElement);
                }
            }
        };
        serializer.setForPersistence(true);
        serializer.setResolverFactory(getResolverFactory());
        return serializer;
    }

    /**
     * Get the workspace connection if one is set, otherwise this connection.
     *
     * @return
     */
    public AbstractConnection getEffectiveConnection() {
        if (workspace == null) {
            return this;
        } else {
            return workspace;
        }
    }

    String getEffectiveUser() {
        // Uses the effective user from the effective connection's open parameters, and falls back
        // to the credentials' qualified name when none was given.
        String effectiveUser = getEffectiveConnection().getOpenParams().getEffectiveUser();
        if (effectiveUser == null) {
            effectiveUser = getCredentials().getQName();
        }
        return effectiveUser;
    }

    @Override
    protected List<Document> findDocumentsForFields(List<Pair<String, String>> fields)
            throws PersistenceException {
        return this.persistence.findDocumentsForFields(this, fields);
    }

    boolean isClosed() {
        return closed.get();
    }

    void setLastPingTime(long time) {
        this.remoteLastPingTime.set(time);
    }

    @Override
    public void resolveRefs() throws PersistenceException {
        // Settles pending references under the shared lock, for callers that loaded objects
        // without resolving them.
        executeRead(new PersistenceRunnable<Void>() {

            @Override
            public Void run() throws PersistenceException {
                getResolverFactory().resolveRefs();
                return null;
            }

        });
    }

    @Override
    public void saveSnapshot(final RepoSnapshotInfo info) throws PersistenceException {
        // The permission check runs before any lock is taken: only administrators or promoters may
        // save snapshots.
        if (canModifySnapshots() == false) {
            throw new SecurityException(Dharma.msg("Dharma.repo.LocalConnection.save_snapshot_permission_error"));
        }

        executeWrite(new PersistenceRunnable<Void>() {

            @Override
            public Void run() throws PersistenceException {
                checkClosed();

                // Makes sure a transaction is open before the tag is read or written.
                startTxn();

                TagInfo tagInfo = persistence.getTagInfo(LocalConnection.this, info.getUuid());
                // A new snapshot records, for each object summary, its uuid mapped to its version
                // key, and then creates the snapshot index. For an existing snapshot, only the
                // name and description change and the recorded versions stay as they were.
                if (tagInfo == null) {
                    tagInfo = new TagInfo(info.getUuid(), info.getName(), info.getDescription(), info.getTimestamp());

                    Map<String, ObjectSummary> summaries = persistence.getMetaDataById(LocalConnection.this, true, false);
                    Collection<ObjectSummary> list = summaries.values();
                    for (ObjectSummary summary : list) {
                        tagInfo.getTags().put(summary.getObjectUuid(), summary.getVersionKey());
                    }

                    persistence.createSnapshotIndex(LocalConnection.this, tagInfo.getUuid());
                } else {
                    tagInfo.setName(info.getName());
                    tagInfo.setDescription(info.getDescription());
                }

                persistence.saveTagInfo(LocalConnection.this, tagInfo);
                return null;
            }
        });
    }

    @Override
    public void deleteSnapshot(final String snapshotUuid) throws PersistenceException {
        // A null uuid is rejected before any other check, and permission is checked next, both
        // before the lock is taken.
        if (snapshotUuid == null) {
            throw new IllegalArgumentException("Snapshot in deleteSnapshot is not allowed to be null");
        }

        if (canModifySnapshots() == false) {
            throw new SecurityException(Dharma.msg("Dharma.repo.LocalConnection.delete_snapshot_permission_error"));
        }

        // Clearing the current snapshot here means getCurrentSnapshot will not report this
        // deletion as an error on this connection.
        if (StringUtils.equals(snapshotUuid, currentSnapshot)) {
            currentSnapshot = null;
        }

        executeWrite(new PersistenceRunnable<Void>() {

            @Override
            public Void run() throws PersistenceException {
                checkClosed();

                startTxn();

                // The tag is removed first and the snapshot index second.
                persistence.removeTag(LocalConnection.this, snapshotUuid);
                persistence.deleteSnapshotIndex(LocalConnection.this, snapshotUuid);
                return null;
            }
        });
    }

    private boolean canModifySnapshots() {
        return credentials.isAdministrator() || credentials.isPromoter();
    }

    @Override
    public void rollbackToSnapshot(String snapshot) throws PersistenceException {
        throw new RuntimeException("NOT IMPLEMENTED");
    }

    @Override
    public List<RepoSnapshotInfo> getSnapshots() throws PersistenceException {
        // Read straight from the persistence without taking the global lock.
        return persistence.getSnapshots(this);
    }

    public Store getStore() {
        return persistence.store;
    }

    @Override
    public TreeNode<String> getHierarchy(final Set<String> uuids) throws PersistenceException {
        return executeRead(new PersistenceRunnable<TreeNode<String>>() {
            @Override
            public TreeNode<String> run() throws PersistenceException {
                List<ObjectSummary> targets = new ArrayList<ObjectSummary>();
                for (String uuid : uuids) {
                    // Collects a summary for each requested uuid, with paths unresolved; the
                    // retriever turns a failed lookup into null instead of aborting the tree
                    // build.
                    targets.add(_getMetaDataById(uuid, false));
                }
                return DharmaObjectUtils.getHierarchyAsTree(targets, new MetaDataRetriever() {
                    @Override
                    public ObjectSummary getMetaData(String uuid) {
                        try {
                            return _getMetaDataById(uuid, false);
                        } catch (PersistenceException e) {
                            return null;
                        }
                    }
                });
            }
        });
    }

    @Override
    public List<Checkout> workspaceCheckout(final List<String> uuids, final boolean recurse, final boolean force, boolean checkoutSealed, boolean ignoreCheckoutFailures, IProgressMonitor progress) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<ObjectState> getOrphanedObjectStates() throws PersistenceException {
        // Always returns a new empty list.
        return new ArrayList<ObjectState>();
    }

    public String getWorkspaceLocation(String location, String effectiveUser) {
        return persistence.getWorkspaceLocation(location, effectiveUser);
    }

    @Override
    public CheckinResponse workspaceCheckin(CheckinRequest.CheckinParameters parms) throws PersistenceException {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public boolean hasCheckoutsByOthersInPath(String path) throws PersistenceException {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public String getCurrentSnapshot() throws PersistenceException {
        // A set current snapshot is checked against the stored tags; if its tag no longer exists,
        // for example because it was removed without going through this connection's
        // deleteSnapshot, the call throws instead of returning the stale id.
        if (!StringUtils.isEmpty(currentSnapshot)) {
            TagInfo tagInfo = persistence.getTagInfo(LocalConnection.this, currentSnapshot);
            if (tagInfo == null) {
                throw new PersistenceSnapshotDeletedException(Dharma.msg("Dharma.repo.LocalConnection.snapshot.deleted"));
            }
        }
        return super.getCurrentSnapshot();
    }
}
