/*
 * Manages one repository's persistence. The constructor picks a DBStore when the location starts
 * with "db:" and a DirectoryStore otherwise, builds the upgrade managers and global lock, and
 * holds the start write lock until start runs for the first instance. Connections created here
 * call through to the Store for reads, writes, transactions, metadata and reference walks, and
 * importFromStore turns stored XML into objects and queues parent resolvers. The first start also
 * opens cluster event channels and may schedule a BackupTask that zips the repository once commits
 * settle. When the last connection closes, the listener is unregistered, backups are cancelled and
 * the store is stopped.
 */
package com.bravetec.dharma.commons.repo;

import com.hp.dharma.eventchannel.Event;
import com.hp.dharma.eventchannel.EventChannel;
import com.hp.dharma.eventchannel.EventChannelListener;
import com.hp.dharma.eventchannel.SkipEventPolicy;
import com.hp.dharma.eventchannel.impl.EventChannelManagerImpl;
import com.hp.dharma.eventchannel.impl.SingletonEventChannelManagerFactory;
import com.hp.dharma.lockmanager.LockedContext;
import com.hp.dharma.lockmanager.LockingContext;
import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.repo.event.RepoEvent;
import com.bravetec.dharma.commons.repo.event.RepoNodeFailedEvent;
import com.bravetec.dharma.commons.repo.event.RepoTransactionBatchEvent;
import com.bravetec.dharma.commons.repo.resolvers.DharmaParentResolver;
import com.bravetec.dharma.commons.repo.resolvers.DharmaParentResolver2;
import com.bravetec.dharma.commons.repo.sync.Change;
import com.bravetec.dharma.commons.repo.upgrade.CoreUpgradeManager;
import com.bravetec.dharma.commons.repo.upgrade.RepoUpgradeManager;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.NodeId;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.dharma.commons.util.xml.ImportError;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.xerces.parsers.SAXParser;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Process to handle a persistence instance.
 */

public class XMLPersistence {





    /**
     * Used to time out inactive connections
     */
    final static int INACTIVE_CONNECTION_CLEANUP_TIMEOUT = 120000; // 2 min


    // open connections by connection id
    private transient Map<String, LocalConnection> localConnections = new ConcurrentHashMap<String, LocalConnection>();

    /**
     * Location from the properties. A "db:" prefix selects the database store; otherwise it is a
     * directory, and createBackup writes into its backups subdirectory.
     */
    private String repositoryLocation;
    final static transient Log log = LogFactory.getLog(XMLPersistence.class);
    // Zip backup file extension
    private static final String BACKUP_FILE_EXT = ".zip";
    // backup timer task
    protected transient BackupTask backupTask;
    /**
     * Number of newest .zip files createBackup keeps in the backups directory; older ones beyond
     * this count are deleted.
     */
    private int autoBackupCount;
    /**
     * Backup period in milliseconds, used as both the first delay and the period of the timer
     * schedule; zero or less disables auto backup.
     */
    private int autoBackupFrequency;
    /**
     * Backend chosen in the constructor; most operations in this class delegate to it directly.
     */
    Store store;
    /**
     * Open transactions keyed by txId, created on first use by getTxns; startTransaction, commit
     * and rollback change it only while synchronized on the map.
     */
    private transient Map<Object, TransactionInfo> txns; // lazy initialized.
    /**
     * CoreUpgradeManager first, then an optional class named by the open params; consulted in list
     * order at first start and for every document read.
     */
    transient List<RepoUpgradeManager> upgradeManagers;
    private RepoProperties props;
    RepoService service;
    private static final transient IRepositoryAuditor auditor = RepositoryLoggingAuditor.getAuditor();
    /**
     * When true, start never schedules the auto backup task.
     */
    private boolean workspace;


    /**
     * Lock context for the root path "/" from the lock manager; executeRead and executeWrite hold
     * it for the whole runnable.
     */
    public transient LockingContext<String> globalLock;

    /**
     * These three are set only by the first start; while _serverChannel is null, fireEvents sends
     * nothing and close skips unregistering.
     */
    protected EventChannelManagerImpl<RepoEvent> manager;
    private EventChannel<RepoEvent> _serverChannel;
    private EventChannelListener<RepoEvent> serverChannelListener;
    private LockManager lockManager;
    private String nodeId;
    /**
     * The write lock is taken at the end of the constructor and released when the first instance
     * finishes start; later starts and awaitFirstStart take the read lock, so they wait until
     * then.
     */
    private ReentrantReadWriteLock startLock = new ReentrantReadWriteLock();

    /**
     * Schedules the task on the service timer and marks it dirty at once, so the first tick can
     * back up without any commit. For example, with a frequency of 60000 the first tick is 60 s
     * later, which is past the ten-second wait, so a backup is made.
     */
    void checkStartBackup(Timer timer) {
        // don't backup if user has not set the auto backup frequency or its a read only
        if (autoBackupFrequency > 0 && !store.isReadOnly()) {
            backupTask = new BackupTask(this); // create a new backup task
            // schedule it
            timer.schedule(backupTask, autoBackupFrequency, autoBackupFrequency);
            backupTask.setDirty();
        }
    }

    /**
     * Start the repository.  The first instance initializes the store, runs the upgrade managers and
     * opens the cluster event channels.
     *
     * @param local
     * @param firstInstance
     * @throws PersistenceException
     */
    void start(final LocalConnection local, boolean firstInstance) throws PersistenceException {
        // Here is where we take our main provider lock.  Readlock is for already started
        // Writelock is to ensure the first/only connection.
        if (!firstInstance)
            startLock.readLock().lock();
        // The first instance takes no lock here because the constructor already holds the write
        // lock. The finally releases it even if initialization or an upgrade throws, which lets
        // waiting read-lock callers through.
        try {
            // initialize store object
            store.initialize(firstInstance, local, nodeId);
            // Only the first instance runs repository upgrades, opens the event channels and may
            // schedule backups; later instances just initialize the store under the read lock.
            if (firstInstance) {
                // check repository upgrade here
                for (RepoUpgradeManager upgradeManager : upgradeManagers) {
                    // Each manager gets the connection and store in list order, so the core
                    // upgrade runs before any custom one.
                    upgradeManager.handleRepoUpgrade(local, store);
                }

                manager = SingletonEventChannelManagerFactory.getInstance();
                // this channel sends messages to SERVERS
                final String serverChannelId = "repo-servers-" + getRepositoryId();

                // Channel id is "repo-servers-" plus the repository id, so instances of this code
                // on any node that open the same repository share this channel.
                _serverChannel = manager.openChannel(serverChannelId);
                // this channel gets messages FROM SERVERS and routes them to CLIENTS
                final String clientChannelId = "repo-clients-" + NodeId.sharedInstance().getNodeId() + "-" + getRepositoryId();
                // This id also contains this node's id, so each node forwards events onto its own
                // client channel.
                final EventChannel<RepoEvent> _clientChannel = manager.openChannel(clientChannelId);

                // Events from other nodes are applied through processEvent, and an exception there
                // is logged instead of escaping the listener. Every event, including this node's
                // own, is then forwarded to the client channel with its original skip token.
                serverChannelListener = new EventChannelListener<RepoEvent>() {
                    public void onEvent(Event<RepoEvent> event, String channelID) {
                        // dont let server process its own messages
                        if (!event.getPayload().getNodeId().equals(NodeId.sharedInstance().getNodeId())) {
                            try {
                                processEvent(event.getPayload());
                            } catch (Exception e) {
                                log.error("Error processing cluster event", e);
                            }
                        }
                        // while we're processing messages from other servers, forward them on to any clients that might be connected
                        _clientChannel.putEvent(new Event<RepoEvent>(event.getPayload(), event.getSkipToken()));
                    }
                };
                // This skip policy always returns false, so the listener receives every event on
                // the server channel, including batches this node posted with fireEvents.
                _serverChannel.registerListener(serverChannelListener, new SkipEventPolicy<RepoEvent>() {
                    public boolean shouldSkipEvent(Event<RepoEvent> event) {
                        return false;
                    }
                });
                // Workspaces never get auto backups.
                if (!workspace)
                    checkStartBackup(service.getTimer());
            }
        } finally {
            // Releases the lock this call holds: the constructor's write lock for the first
            // instance, otherwise the read lock taken above.
            if (firstInstance)
                startLock.writeLock().unlock();
            else
                startLock.readLock().unlock();
        }
    }


    /**
     * Blocks until the first start releases the constructor's write lock, then releases the read
     * lock at once, so it holds nothing on return.
     */
    void awaitFirstStart() {
        startLock.readLock().lock();
        startLock.readLock().unlock();
    }

    /**
     * Chooses the store backend, reads the backup settings, gets the per-repository lock manager
     * and global lock, and builds the upgrade managers. It returns still holding the start write
     * lock, which only start with firstInstance set releases.
     */
    XMLPersistence(RepoService service, RepoProperties properties, IConnectionFactory.RepoOpenParams openParams, boolean workspace) throws PersistenceException {
        this.service = service;
        this.workspace = workspace;
        props = properties;
        repositoryLocation = props.getLocation();
        log.info(Dharma.msg("Dharma.dharma.repo.opening_repo", props));

        // We check if its a DB or directory store based on the
        // location.
        if (repositoryLocation.startsWith("db:")) {
            // Database locations skip the file-system check below.
            store = new DBStore(props);
        } else {
            // A location naming an existing regular file is rejected; a missing path passes this
            // check and is left to DirectoryStore.
            File rep = new File(repositoryLocation);
            if (rep.isFile()) {
                throw new PersistenceException(repositoryLocation + " must be a directory.");
            }

            store = new DirectoryStore(props);
        }

        // initialize properties for backup
        autoBackupCount = props.getAutoBackupCount();
        autoBackupFrequency = props.getAutoBackupFrequency();

        nodeId = NodeId.sharedInstance().getNodeId();

        // Repo data is looked up by the shared flag from the properties, and initializeRepo is
        // keyed by location; its lock manager supplies the global lock for "/".
        RepoService.RepoData data = getRepoData();
        RepoService.RepoData.PerRepoData perRepoData = data.initializeRepo(repositoryLocation);
        lockManager = perRepoData.getLockManager();
        this.globalLock = lockManager.getGlobaLock("/");
        // initialize repository upgrade managers
        if (upgradeManagers == null) {
            // The core upgrade manager is always first in the list.
            upgradeManagers = new ArrayList<RepoUpgradeManager>();
            upgradeManagers.add(new CoreUpgradeManager());

            // add the upgrade manager given by the open params, if any; failures to load it are only logged
            if (openParams.getUpgradeClass() != null) {
                try {
                    // The named class needs an accessible no-argument constructor. Load or
                    // instantiation failures are only logged, and the repository opens with the
                    // core manager alone.
                    Class clazz = Class.forName(openParams.getUpgradeClass());
                    RepoUpgradeManager manager = (RepoUpgradeManager) clazz.newInstance();
                    upgradeManagers.add(manager);
                } catch (ClassNotFoundException e) {
                    log.error(e);
                } catch (InstantiationException e) {
                    log.error(e);
                } catch (IllegalAccessException e) {
                    log.error(e);
                }
            }
        }


        // held until the first instance has been started
        startLock.writeLock().lock();
    }

    LocalConnection createConnection(IConnectionFactory.RepoOpenParams openParams, String remoteConnectionId, LocalConnection mainConnection) throws PersistenceException {
        // Registers the connection under its id, so close, shutdown, dumpDebugInfo and
        // cleanupOldConnections can find it.
        LocalConnection local = new LocalConnection(this, openParams, remoteConnectionId);
        // add to the collection
        localConnections.put(local.getConnectionId(), local);
        return local;
    }

    /**
     * Explicitly shut down this repository.
     *
     * @param session
     * @throws PersistenceException
     */
    public void shutdown(LocalConnection session) throws PersistenceException {
        // Closes the given session first if it is still open, which also stops the store when it
        // was the last connection. Any remaining sessions are only logged before the service is
        // told and the store is stopped.
        if (!session.closed.get())
            close(session);
        if (localConnections.size() > 0)
            log.warn("Shutting down persistence with " + localConnections.size() + " open sessions");

        service.wasShutdown(this);
        store.stop();
    }

    /**
     * Purge the store and rebuild its index.
     *
     * @param conn
     * @throws PersistenceException
     */
    void purge(LocalConnection conn) throws PersistenceException {
        // A full reindex follows the purge so the index matches what is left in the store.
        store.purge(conn);
        reindex(conn);
    }

    /**
     * Rebuild the store index.
     *
     * @param conn
     * @throws PersistenceException
     */
    void reindex(LocalConnection conn) throws PersistenceException {
        store.reindex(conn);
    }

    // ----------------- Persistence Ops ------------------

    void add(LocalConnection session, IDharmaObject object) throws PersistenceException {
        // checkCanWrite throws for a read-only store before anything is written.
        checkCanWrite(session, object.getDharmaPath());
        saveNoLock(session, object);
    }

    /**
     * Saves without the read-only check, so every caller runs checkCanWrite first.
     */
    private void saveNoLock(LocalConnection session, IDharmaObject object) throws PersistenceException {
        if (log.isDebugEnabled()) {
            log.debug("Write: " + object.getDharmaPath());
        }
        store.save(session, object);
    }

    public void save(LocalConnection session, IDharmaObject object) throws PersistenceException {
        checkCanWrite(session, object.getDharmaPath());
        saveNoLock(session, object);
    }

    /**
     * Checks writability, then returns the list of strings produced by store.delete for the
     * object's path, recursing into children when asked.
     */
    public List<String> delete(LocalConnection session, IDharmaObject object, boolean recurse) throws PersistenceException {
        checkCanWrite(session, object.getDharmaPath());

        // DB stores save the object before deleting it
        if (store instanceof DBStore) {
            saveNoLock(session, object);
        }

        return store.delete(session, object, object.getDharmaPath(), recurse);
    }

    /**
     * Rolls back in the store first. A store failure is rethrown as an unchecked exception by
     * _internalHandleException before the map is touched.
     */
    public void rollback(LocalConnection session) {
        try {
            store.rollBack(session.getTxn());
        } catch (PersistenceException e) {
            _internalHandleException(e);
        }
        // Synchronized on the map, as in startTransaction and commit.
        synchronized (getTxns()) {
            getTxns().remove(session.getTxn().txId);
        }
        if (log.isDebugEnabled()) {
            log.debug("rolled back transaction");
        }
    }

    String getCurrentPath(LocalConnection session, String uuid) {
        String path = store.getCurrentPath(session, uuid);
        return path;
    }

    /**
     * Refresh object from repository.
     *
     * @param session
     * @param object
     * @return
     * @throws PersistenceException
     */
    public IDharmaObject refreshObject(LocalConnection session, IDharmaObject object) throws PersistenceException {
        // Re-reads by uuid through getById, so the result comes from the store's current state and
        // is null when the store no longer has the object.
        IDharmaObject o = getById(session, object.getDharmaUuid());
        return o;
    }

    /**
     * Get object by internal object ID.
     *
     * @param conn
     * @param uuid
     * @return
     * @throws PersistenceException
     */
    public IDharmaObject getById(LocalConnection conn, String uuid) throws PersistenceException {
        // Tries the store's table lookup first and reads stored XML only when that returns null. A
        // uuid containing "#" is versioned: the text after the first "#" is the version key (abc#3
        // gives "3"), and the historical object is returned uncached. Otherwise the read object is
        // cached on the connection, and the result is whatever the connection's resolver holds for
        // that uuid.
        IDharmaObject object = store.getTableById(conn, uuid);
        if (object == null) {
            StoreObject storeObject = store.getByUuid(conn, uuid);
            if (storeObject != null) {
                if (uuid.contains("#")) {
                    // fetch from the versioned store
                    object = readHistoricalFromStore(conn, storeObject, uuid.substring(uuid.indexOf("#") + 1));
                } else {
                    object = readFromStore(store, conn, storeObject);
                    conn.cache(object);
                    object = (IDharmaObject) conn.getResolverFactory().resolveRefXObject(uuid);
                }
            }
        }
        return object;
    }

    public List<IDharmaObject> getAllByPath(LocalConnection connection, String path, int flags) throws PersistenceException {
        // An empty path is treated as the root "/".
        if (path.equals(""))
            path = "/";
        List<IDharmaObject> list = new ArrayList<IDharmaObject>();
        store.getAllByPath(connection, list, path, flags);
        return list;
    }

    /**
     * Read from a file and unmarshall it.
     *
     * @throws PersistenceException
     */
    IDharmaObject readFromStore(Store store, LocalConnection session, StoreObject storeObject) throws PersistenceException {
        if (log.isDebugEnabled()) {
            log.debug("Read: " + storeObject);
        }
        // Uses the connection's serializer as is. Non-repository XML yields null; import and IO
        // failures become a PersistenceException with the stored path appended.
        DharmaXMLSerializer serializer = session.getSerializer();
        try {
            // importFromStore may upgrade and rewrite the document. A non-null result then gets a
            // parent resolver queued on the connection with no version key.
            IDharmaObject object = importFromStore(session, store, store.getXMLStore(storeObject), serializer);

            // Handle the parents.
            if (object != null)
                setParent(session, storeObject.getPath(), object, null);

            return object;
        } catch (NonRepoXmlException e) {
            return null;
        } catch (ImportError e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.XMLPersistence.ImportXMLPathError") + storeObject.getPath());
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.XMLPersistence.ImportXMLPathError") + storeObject.getPath(), e);
        }
    }


    /**
     * Read from a file and unmarshall it.
     *
     * @throws PersistenceException
     */
    protected IDharmaObject readHistoricalFromStore(final LocalConnection connection, StoreObject storeObject, String versionKey) throws PersistenceException {
        if (log.isDebugEnabled()) {
            log.debug("Read: " + storeObject);
        }
        DharmaXMLSerializer serializer = connection.getSerializer();
        // Installs a fresh resolver factory on the serializer. Its ref and path lookups fall back
        // to the connection's own factory when they find nothing, and its path references always
        // come from the connection's factory.
        serializer.setResolverFactory(connection.new XMLPersistenceResolverFactory(false) {
            @Override
            public Object resolveRefXObject(Object ref) {
                Object o = super.resolveRefXObject(ref);
                if (o == null)
                    o = connection.getResolverFactory().resolveRefXObject(ref);
                return o;
            }

            @Override
            public Object resolvePathXObject(Object path) {
                Object o = super.resolvePathXObject(path);
                if (o == null)
                    o = connection.getResolverFactory().resolvePathXObject(path);
                return o;
            }

            @Override
            public DharmaPathReference getPathRef(String path) {
                return connection.getResolverFactory().getPathRef(path);
            }
        });
        try {
            IDharmaObject object = importFromStore(connection, store, store.getXMLStore(storeObject), serializer);
            // References gathered while importing the historical object are resolved right away on
            // the temporary factory, before the parent resolver is queued with the version key.
            serializer.getResolverFactory().resolveRefs();
            // Handle the parents.
            if (object != null)
                setParent(connection, storeObject.getPath(), object, versionKey);
            return object;
        } catch (NonRepoXmlException e) {
            return null;
        } catch (ImportError e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.XMLPersistence.ImportXMLPathError") + storeObject.getPath());
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.XMLPersistence.ImportXMLPathError") + storeObject.getPath(), e);
        }
    }

    /**
     * Reads the document, requires a "node" child under the root, lets every upgrade manager in
     * turn change the document, then deserializes that node. If any manager reported a change and
     * an object came back, the document is written back. A read-only store throws
     * PersistenceNeedsUpgradeException instead.
     */
    public IDharmaObject importFromStore(LocalConnection connection, Store store, XMLStore xmlStore, DharmaXMLSerializer serializer) throws PersistenceException, IOException, NonRepoXmlException {
        Document doc = xmlStore.read(false);
        // check if this is REALLY a repository document.  In particular, if its not repository instance, but a properties file
        // we need to ignore it and not throw exception
        Element nodeElement = doc.getRootElement().element("node");
        if (nodeElement == null) {
            throw new NonRepoXmlException();
        }

        boolean upgraded = false;
        // The loop never stops early, so every manager runs on the same document in list order,
        // even after one reports a change.
        for (RepoUpgradeManager upgradeManager : upgradeManagers) {
            if (upgradeManager.handleDocumentUpgrade(store, xmlStore, doc)) {
                upgraded = true; // mark as upgraded
            }
        }

        IDharmaObject o = (IDharmaObject) serializer.importFromXML(doc.getRootElement().element("node"));
        if (upgraded && o != null) {
            if (store.isReadOnly()) {
                throw new PersistenceNeedsUpgradeException();
            }
            try {
                // A failed write-back is only logged, and the caller still receives the upgraded
                // object.
                xmlStore.write(doc, false);
            } catch (Exception e) {
                log.error(e);
            }
        }
        return o;
    }

    /**
     * Set parent of the object from the doc.  We want to do this from the session
     * so we can delay immediate pathed resolves into the repository in case they've
     * been modified up in a session.
     *
     * @param session
     * @param object
     * @throws PersistenceException
     *
     */
    private void setParent(LocalConnection session, String path, IDharmaObject object, String forVersionKey) throws PersistenceException {
        // Covers three cases. With a current snapshot and no version key, the parent uuid comes
        // from the store's metadata summary, or from the object's own parent uuid when there is no
        // summary. Otherwise an object with a parent uuid gets a uuid-based resolver. Failing
        // both, the parent is found from the parent component of the stored path, and nothing is
        // queued when that component is empty.
        if (!StringUtils.isEmpty(session.getCurrentSnapshot()) && forVersionKey == null) {
            String uuid = object.getDharmaUuid();
            if (!StringUtils.isEmpty(session.getCurrentSnapshot()) && !uuid.contains("#")) {
                String version = store.getSnapshotVersion(session, session.getCurrentSnapshot(), uuid);
                if (version != null) {
                    uuid = uuid + "#" + version;
                }
            }
            ObjectSummary summary = store.getMetaDataInfoById(session, object.getDharmaUuid(), false);
            if (summary == null) { // no object summary found, so just assume the object's own parent.
                session.getResolverFactory().addResolver(new DharmaParentResolver2(session, store, object, object.getParentUuid(), forVersionKey));
            } else {
                session.getResolverFactory().addResolver(new DharmaParentResolver2(session, store, object, summary.getObjectParentUuid(), forVersionKey));
            }

        } else if (object.getParentUuid() != null) {
            session.getResolverFactory().addResolver(new DharmaParentResolver2(session, store, object, object.getParentUuid(), forVersionKey));
        } else {
            String parentPath = StringUtils.getParentPathComponent(path, '/');
            // Just resolve if we know there is something to look for. This helps when importing
            // the repository itself
            if (!StringUtils.isEmpty(parentPath)) {
                session.getResolverFactory().addResolver(new DharmaParentResolver(session, store, object, parentPath, forVersionKey));
            }
        }
    }


    /**
     * Never returns normally. Runtime exceptions are rethrown as they are, and checked ones are
     * wrapped in DharmaException, so callers without a throws clause can use it.
     */
    static void _internalHandleException(Exception ex) {
        if (ex instanceof RuntimeException)
            throw ((RuntimeException) ex);
        else
            throw new DharmaException(ex);
    }


    /**
     * Return the location.
     *
     * @return
     */
    String getRepositoryLocation() {
        return repositoryLocation;
    }


    /**
     * Closes a connection.
     * When the last connection is closed, the cluster listener and backup task are stopped along with the store.
     *
     * @param session
     */
    public void close(LocalConnection session) {

        // The remaining count is read after removal, so closing when no connection is left
        // registered releases the listener, the backup task and the store.
        if (localConnections.remove(session.getConnectionId()) != null) {
            log.debug(session.getConnectionId() + " closed");
        }
        int numConnections = localConnections.size();
        if (numConnections == 0) {
            // unregister for cluster events
            if (_serverChannel != null)
                _serverChannel.unregisterListener(serverChannelListener);
            if (backupTask != null)
                backupTask.cancel();
            store.stop();
        }

    }

    /**
     * The store creates the transaction, which is registered by txId so commit and rollback can
     * remove it later.
     */
    public TransactionInfo startTransaction(LocalConnection connection) throws PersistenceException {
        TransactionInfo txn = store.startTransaction(connection);
        // synchronized to be inorder with commit() and rollback()
        synchronized (getTxns()) {
            getTxns().put(txn.txId, txn);
        }
        return txn;
    }

    public void commit(LocalConnection session) throws PersistenceException {
        // The public form always checks writability and does not mark a close.
        commit(session, true, false);
    }

    /**
     * Commit the transaction of the connection.
     *
     * @param session
     * @param checkLocked
     * @param closing
     * @throws PersistenceException
     */
    void commit(LocalConnection session, boolean checkLocked, boolean closing) throws PersistenceException {
        // With checkLocked, every deleted path and every modified object's path passes
        // checkCanWrite before anything is committed, so a read-only store rejects the whole
        // commit up front.
        if (checkLocked) {
            // iterate thru the deleted objects
            for (String path : session.getObjectsDeletedByPath().keySet()) {
                checkCanWrite(session, path);
            }
            // iterate thru the objects
            for (IDharmaObject o : session.getObjectsModifiedByUuid().values()) {
                checkCanWrite(session, o.getDharmaPath());
            }
        }

        // The store commit runs while holding the map's lock, so it never overlaps a transaction
        // registration or a rollback's removal. A connection without a transaction commits nothing
        // here but still marks the backup task dirty.
        synchronized (getTxns()) {
            TransactionInfo txn = session.getTxn();
            if (txn != null) {
                store.commit(session);
                getTxns().remove(txn.txId);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("commit transaction");
        }
        // Each commit restarts the ten-second quiet period that BackupTask waits for.
        if (backupTask != null)
            backupTask.setDirty();

    }

    /**
     * Create zip backup of the repository directory
     *
     * @throws PersistenceException
     */
    private void createBackup() throws PersistenceException {
        // The file is named after the current time in milliseconds, as backups/<millis>.zip under
        // the repository location.
        File jarFile = new File(repositoryLocation + File.separator + "backups" + File.separator + System.currentTimeMillis() + BACKUP_FILE_EXT);
        backup(jarFile);
        // delete old backups
        File dir = new File(repositoryLocation + File.separator + "backups");
        // create new filename filter
        FilenameFilter fileFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.endsWith(BACKUP_FILE_EXT)) {
                    return true;
                }
                return false;
            }
        };
        // this is the filter we want to apply
        File[] files = dir.listFiles(fileFilter);
        // any files to delete?
        if (files != null && files.length > autoBackupCount) {
            // get the list of files
            List<File> l = Arrays.asList(files);
            // sort it in reverse
            Collections.sort(l, new Comparator<File>() {
                // Sorts newest first by modification time, so indexes 0 to autoBackupCount-1 are
                // kept. With a count of 3 and 5 files, the two oldest, at indexes 3 and 4, are
                // deleted.
                public int compare(File o1, File o2) {
                    return (o1.lastModified() < o2.lastModified() ? 1 :
                            (o1.lastModified() == o2.lastModified() ? 0 : -1));
                }
            });
            // delete files
            for (int i = autoBackupCount; i < files.length; i++) {
                File file = l.get(i);
                // The result of delete is ignored, so a file that cannot be removed just stays.
                file.delete();
            }
        }
    }

    /**
     * Backup the repository directory into the specified zip file
     *
     * @param jarFile zip file used for backup
     * @throws PersistenceException
     */
    public void backup(File jarFile) throws PersistenceException {
        try {
            // IO failures are wrapped in PersistenceException.
            store.backup(jarFile);
        } catch (IOException ioe) {
            throw new PersistenceException(ioe);
        }
    }

    /**
     * backup timer task for auto backups
     */
    private static class BackupTask extends TimerTask {
        /**
         * Backup call will be made only 10 seconds after last commit
         */
        private static final int BACKUP_WAIT_TIME = 10 * 1000;
        /**
         * Last commit time
         */
        private volatile long lastDirtyTime;
        /**
         * persistence of this repo
         */
        private XMLPersistence persistence;

        /**
         * Creates the task for the given persistence
         */
        private BackupTask(XMLPersistence persistence) {
            this.persistence = persistence;
        }

        /**
         * Back up if there were changes and none in the last 10 secs
         */
        public void run() {
            long currentTime = System.currentTimeMillis();
            // Backs up only when something was marked dirty and the last mark is more than ten
            // seconds old. For example, after a commit at t a tick at t+5 s skips and the first
            // tick after t+10 s backs up. Success clears the mark, so idle periods produce no
            // backups; on failure it stays set and the next tick retries.
            if (lastDirtyTime > 0 && (currentTime - lastDirtyTime) > BACKUP_WAIT_TIME) {
                try {
                    log.info("Auto persistence backup...");
                    persistence.createBackup();
                    log.info("Auto persistence backup completed...");
                    lastDirtyTime = 0;
                } catch (PersistenceException e) {
                    log.warn("Auto persistence backup failed", e);
                }
            }
        }

        /**
         * Marks the repository as changed
         */
        private void setDirty() {
            // The field is volatile, so the timer thread sees marks set by committing threads.
            lastDirtyTime = System.currentTimeMillis();
            log.debug("Persistence changed...");

        }
    }

    /**
     * Writes the location header, then each registered connection's own dump, then a blank line.
     */
    public void dumpDebugInfo(PrintWriter w) throws IOException {
        w.println("Repository " + getRepositoryLocation() + ":");
        w.println("Connections:");

        for (LocalConnection c : localConnections.values()) {
            c.dumpDebugInfo(w);
        }
        w.println("");
    }

    /**
     * Only the store's read-only flag decides. The message is the location followed by a localized
     * text.
     */
    private void checkCanWrite(LocalConnection session, String path) throws PersistenceException {
        // if read only provider and can't write, throw error
        if (store.isReadOnly())
            throw new PersistenceException(repositoryLocation + Dharma.msg("Dharma.repo.XMLPersistence.OpenReadOnlyError"));
    }

    /**
     * Store failures are turned into an empty list, so callers cannot tell a failure apart from
     * having no references.
     */
    public List<String> getUuidReferences(LocalConnection conn, String uuid) {
        try {
            return store.getUuidReferences(conn, uuid);
        } catch (PersistenceException e) {
            return new ArrayList<String>();
        }
    }

    /**
     * Same failure handling as getUuidReferences; the recursive walk below relies on it.
     */
    public List<String> getPathReferences(LocalConnection conn, String uuid) {
        try {
            return store.getPathReferences(conn, uuid);
        } catch (PersistenceException e) {
            return new ArrayList<String>();
        }
    }

    public Set<String> getReferrersToPath(LocalConnection conn, String path) throws PersistenceException {
        return store.getPathReferrers(conn, path);
    }

    public Set<String> getReferrersToUuid(LocalConnection conn, String uuid) throws PersistenceException {
        return store.getUuidReferrers(conn, uuid);
    }

    /**
     * Collects outgoing references, depth first when recurse is set, and the visited set stops
     * cycles. The starting uuid starts out unvisited, so it is added if a reference chain leads
     * back to it.
     */
    public List<String> getReferencesOfUuid(LocalConnection connection, String uuid, boolean recurse) throws PersistenceException {
        List<String> references = new ArrayList<String>();
        getReferencesOfUuid(connection, uuid, references, recurse, new HashSet<String>());
        return references;
    }

    /**
     * A single visited set is shared by all starting uuids, so each uuid appears at most once in
     * the result, and a starting uuid already reached from an earlier one is not walked again.
     */
    public List<String> getReferencesOfUuids(LocalConnection connection, List<String> uuids, boolean recurse) throws PersistenceException {
        List<String> references = new ArrayList<String>();
        Set<String> visited = new HashSet<String>();

        for (String uuid : uuids) {
            // skip uuids already reached through an earlier one
            if (visited.contains(uuid))
                continue;
            getReferencesOfUuid(connection, uuid, references, recurse, visited);
        }
        return references;
    }

    /**
     * Draws on two sources: direct uuid references, and path references mapped to uuids by
     * getUuidForPath. Empty and already visited uuids are skipped, and a failure in either part is
     * logged while the other still runs. For example, A refers to B by uuid and to /x by path,
     * with /x resolving to C: the result gets B, then B's references if recursing, then C.
     */
    private void getReferencesOfUuid(LocalConnection connection, String uuid, List<String> references, boolean recurse, Set<String> visited) {
        // get uuid references
        try {
            List<String> uuids = store.getUuidReferences(connection, uuid);
            for (String ruuid : uuids) {
                if (StringUtils.isEmpty(ruuid) || visited.contains(ruuid))
                    continue;
                references.add(ruuid);
                visited.add(ruuid);
                if (recurse)
                    getReferencesOfUuid(connection, ruuid, references, recurse, visited);
            }
        } catch (PersistenceException e) {
            log.error(e);
        }

        // get references from path
        try {
            // getPathReferences already turns store failures into an empty list, so this part's
            // catch only sees failures from getUuidForPath.
            List<String> paths = getPathReferences(connection, uuid);
            for (String path : paths) {
                if (StringUtils.isEmpty(path))
                    continue;
                String ruuid = store.getUuidForPath(connection, path);
                if (StringUtils.isEmpty(ruuid) || visited.contains(ruuid))
                    continue;
                visited.add(ruuid);
                references.add(ruuid);
                if (recurse)
                    getReferencesOfUuid(connection, ruuid, references, recurse, visited);
            }
        } catch (PersistenceException e) {
            log.error(e);
        }

    }

    /**
     * Walks incoming references instead. The starting uuid is removed at the end because a cycle
     * can add it, and the visited set ensures it occurs at most once.
     */
    public List<String> getUuidReferrersToUuid(LocalConnection connection, String uuid, boolean recurse) {
        List<String> references = new ArrayList<String>();
        Set<String> visited = new HashSet<String>();
        getUuidReferrersToUuid(connection, uuid, references, recurse, visited);
        references.remove(uuid); // remove the current uuid
        return references;
    }


    /**
     * Incoming references come from uuid referrers and from referrers to the uuid's current path.
     * A single try covers both, so a store failure is logged and ends the walk at this uuid.
     */
    private void getUuidReferrersToUuid(LocalConnection connection, String uuid, List<String> references, boolean recurse, Set<String> visited) {
        try {
            List<String> uuids = new ArrayList<String>(store.getUuidReferrers(connection, uuid));
            for (String ruuid : uuids) {
                if (StringUtils.isEmpty(ruuid) || visited.contains(ruuid))
                    continue;
                references.add(ruuid);
                visited.add(ruuid);
                if (recurse)
                    getUuidReferrersToUuid(connection, ruuid, references, recurse, visited);
            }
            String path = store.getCurrentPath(connection, uuid);
            if (!StringUtils.isEmpty(path)) {
                Set<String> ruuids = getReferrersToPath(connection, path);
                for (String ruuid : ruuids) {
                    if (!visited.contains(ruuid)) {
                        visited.add(ruuid);
                        references.add(ruuid);
                        if (recurse)
                            getUuidReferrersToUuid(connection, ruuid, references, recurse, visited);
                    }
                }
            }
        } catch (PersistenceException e) {
            log.error(e);
        }
    }


    /**
     * This and the following metadata getters pass their arguments straight to the store.
     */
    public Map<String, ObjectSummary> getMetaDataById(LocalConnection session, boolean returnSealed, boolean returnSynchronizableOnly) throws PersistenceException {
        return store.getMetaDataById(session, returnSealed, returnSynchronizableOnly);
    }

    public ObjectSummary getMetaDataByUuid(LocalConnection session, String uuid, boolean resolvePath) throws PersistenceException {
        return store.getMetaDataInfoById(session, uuid, resolvePath);
    }

    public ObjectSummary getMetaDataByPath(LocalConnection session, String path) throws PersistenceException {
        return store.getMetaDataInfoByPath(session, path);
    }

    public LinkedList<ObjectSummary> getAllMetaDataById(LocalConnection conn, String uuid, Connection.GetMetaDataOptions option) throws PersistenceException {
        return store.getAllMetaDataInfoById(conn, uuid, option);
    }

    public List<ObjectSummary> getChildMetaDataByPath(LocalConnection conn, String path, boolean includeDeleted) throws PersistenceException {
        return store.getChildMetaDataByPath(conn, path, includeDeleted);
    }

    public List<ObjectSummary> getChildMetaDataById(LocalConnection conn, String uuid, boolean includeDeleted) throws PersistenceException {
        return store.getChildMetaDataById(conn, uuid, includeDeleted);
    }

    public List<ObjectSummary> getMetaDataInPath(LocalConnection conn, String path) throws PersistenceException {
        return store.getMetaDataInPath(conn, path);
    }

    public List<CommitInfo> getCommitInfo(LocalConnection conn, List<String> uuids) throws PersistenceException {
        return store.getCommitInfo(conn, uuids);
    }

    /**
     * Pool of Xerces SAX parsers, each created with the standard-uri-conformant feature enabled.
     */
    private static GenericObjectPool saxParserPool = new GenericObjectPool(new BasePoolableObjectFactory() {
        public Object makeObject() throws Exception {
            SAXParser saxParser = new SAXParser();
            saxParser.setFeature("http://apache.org/xml/features/standard-uri-conformant", true);
            return saxParser;
        }
    });

    static {
        // There is no cap on active parsers and an exhausted pool grows, so borrowing never waits.
        // At most one idle parser is kept, and an eviction run each minute drops parsers idle for
        // over ten minutes.
        saxParserPool.setMaxActive(-1);
        saxParserPool.setMaxIdle(1);
        saxParserPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_GROW);
        saxParserPool.setTimeBetweenEvictionRunsMillis(1 * 60 * 1000);
        saxParserPool.setMinEvictableIdleTimeMillis(10 * 60 * 1000);
    }

    /**
     * Loads each uuid from the store's search through getById, in order; a uuid that no longer
     * loads adds a null entry.
     */
    public List<IDharmaObject> searchObjects(LocalConnection connection, String criteria) throws PersistenceException {
        List<String> uuids = store.searchObjects(connection, criteria);
        List<IDharmaObject> objects = new ArrayList<IDharmaObject>();
        for (String uuid : uuids) {
            IDharmaObject obj = getById(connection, uuid);
            objects.add(obj);
        }
        return objects;
    }

    public RepoSearchResults searchDocuments(LocalConnection connection, String criteria) throws PersistenceException {
        return store.searchDocuments(connection, criteria);
    }

    public Checkouts getCheckouts(LocalConnection connection) throws PersistenceException {
        return store.getCheckouts(connection);
    }

    /**
     * The id comes from the store, and start builds channel names from it after store.initialize.
     */
    public String getRepositoryId() {
        return store.getRepositoryId();
    }

    public List<Checkout> checkin(LocalConnection connection, String uuid, boolean force) throws PersistenceException {
        return store.checkin(connection, uuid, force);
    }

    public List<Checkout> checkout(LocalConnection connection, String uuid, boolean force, boolean checkoutSealed, boolean ignoreCheckoutFailures) throws PersistenceException {
        return store.checkout(connection, uuid, force, checkoutSealed, ignoreCheckoutFailures);
    }


    public DharmaPathReference getPathRef(LocalConnection localConnection, String path) {
        return store.getPathRef(localConnection, path);
    }

    /**
     * Checkouts are used exactly when the repository is shared.
     */
    public boolean useCheckout() {
        return props.isShared();
    }

    boolean isShared() {
        return props.isShared();
    }

    public void addTag(LocalConnection localConnection, String uuid, String versionKey, String tagName, String description, long timestamp) {
        store.addTag(localConnection, uuid, versionKey, tagName, description, timestamp);
    }

    public void removeTag(LocalConnection localConnection, String uuid) {
        store.removeTag(localConnection, uuid);
    }

    public List<RepoSnapshotInfo> getSnapshots(LocalConnection localConnection) throws PersistenceException {
        return store.getSnapshots(localConnection);
    }

    /**
     * Synchronized on this instance so the map is created only once; callers then lock the
     * returned map itself for their updates.
     */
    synchronized private Map<Object, TransactionInfo> getTxns() {
        if (txns == null)
            txns = new HashMap<Object, TransactionInfo>();
        return txns;
    }

    /**
     * Returns the same lock manager whatever connection is passed.
     */
    LockManager getLockMgr(LocalConnection conn) {
        return lockManager;
    }

    /**
     * Node-failure and transaction-batch events are applied to the store under the global write
     * lock, so they never overlap an executeRead or executeWrite runnable. The change notification
     * is posted after the lock is released, and other event types are ignored.
     */
    public void processEvent(final RepoEvent event) throws PersistenceException {

        // only node failures and transaction batches are handled
        if (event instanceof RepoNodeFailedEvent || event instanceof RepoTransactionBatchEvent) {
            executeWrite(new AbstractConnection.PersistenceRunnable<Void>() {
                public Void run() throws PersistenceException {
                    store.processEvent(event);
                    return null;
                }
            });
            service.postRepoChangedEvent();
        }

    }

    public List<ObjectSummary> getDeletedObjects(LocalConnection connection, int startIndex, int chunkSize, boolean resolvePath, boolean sorted) throws PersistenceException {
        return store.getDeletedObjects(connection, startIndex, chunkSize, resolvePath, sorted);
    }

    /**
     * The auditor is one static instance shared by all persistence objects.
     */
    public void logAudit(Change.ChangeType changeType, String author, ObjectSummary oldSummary, IDharmaObject object) {
        auditor.addTrail(changeType, author, oldSummary, object);
    }

    public void purge(LocalConnection conn, String uuid) throws PersistenceException {
        store.purge(conn, uuid);
    }

    public void recover(LocalConnection conn, String nodeId) throws PersistenceException {
        store.recover(conn, nodeId);
    }

    public boolean isWorkspace() {
        return workspace;
    }

    RepoProperties getProperties() {
        return props;
    }

    public boolean needsRecover() {
        return store.needsRecover();
    }

    public String getUuidForPath(LocalConnection connection, String path) throws PersistenceException {
        return store.getUuidForPath(connection, path);
    }

    public int getNumConnections() {
        return localConnections.size();
    }

    public LockingContext<String> getGlobalLock() {
        return globalLock;
    }

    /**
     * The service keeps repo data per shared flag, taken from the properties.
     */
    RepoService.RepoData getRepoData() {
        return service.getRepoData(isShared());
    }

    /**
     * Does nothing until the first start has opened the server channel. The batch carries this
     * node's id, so the listener's own-node check keeps it from being applied here again, though
     * it is still forwarded to clients. The connection id serves as the skip token.
     */
    public void fireEvents(LocalConnection connection, TransactionInfo txnId) {
        if (_serverChannel != null)
            _serverChannel.putEvent(new Event<RepoEvent>(new RepoTransactionBatchEvent(NodeId.sharedInstance().getNodeId(),
                    connection.getClientSessionId(),
                    connection.getConnectionId(),
                    txnId.getEvents()), connection.getConnectionId()));
    }

    <R> R executeRead(AbstractConnection.PersistenceRunnable<R> runnable) throws PersistenceException {
        // Waits up to Long.MAX_VALUE for the global read lock, and an interrupt while waiting
        // becomes PersistenceException. The lock is released in finally only if it was obtained,
        // including when the runnable throws.
        LockedContext<String> lock = null;
        try {
            lock = lockManager.lockRead(getGlobalLock(), Long.MAX_VALUE);
            return runnable.run();
        } catch (InterruptedException e) {
            throw new PersistenceException(e);
        } finally {
            if (null != lock) {
                lockManager.unlock(lock);
            }
        }
    }

    <R> R executeWrite(AbstractConnection.PersistenceRunnable<R> runnable) throws PersistenceException {
        // Same pattern as executeRead, but with the exclusive write lock, which processEvent uses
        // to apply cluster events.
        LockedContext<String> lock = null;
        try {
            lock = lockManager.lockWrite(getGlobalLock(), Long.MAX_VALUE);
            return runnable.run();
        } catch (InterruptedException e) {
            throw new PersistenceException(e);
        } finally {
            if (null != lock)
                lockManager.unlock(lock);
        }
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Closes two kinds of other connections. Open ones from the same client node but a different
     * client session count as abandoned. Every other connection whose remote side has timed out
     * goes into a set ordered by last remote ping time.
     */
    void cleanupOldConnections(LocalConnection local) {
        String clientNodeId = local.getClientNodeId();
        String clientSessionId = local.getClientSessionId();

        List<LocalConnection> abandonedByMe = new ArrayList<LocalConnection>(localConnections.size());
        TreeSet<LocalConnection> expired = new TreeSet<LocalConnection>(new Comparator<LocalConnection>() {

            public int compare(LocalConnection o1, LocalConnection o2) {
                // Ties on ping time fall back to the connection id, so two distinct connections
                // with equal ping times both stay in the set.
                int c = Long.valueOf(o1.getRemoteLastPingTime()).compareTo(o2.getRemoteLastPingTime());
                return c != 0 ? c : o1.getConnectionId().compareTo(o2.getConnectionId());
            }
        });

        for (LocalConnection conn : localConnections.values()) {
            if (conn == local)
                continue;
            // Closed connections and those with a null client node or session id skip the
            // abandoned check and fall through to the timeout check.
            if (!conn.closed.get() && conn.getClientNodeId() != null && conn.getClientNodeId().equals(clientNodeId)) {
                // same client node id, check if the session matches ours
                if (conn.getClientSessionId() != null && !conn.getClientSessionId().equals(clientSessionId)) {
                    // same client but session does not match = means this connection was created by this client but the session is new
                    abandonedByMe.add(conn);
                    continue;
                }
            }

            if (conn.isRemoteConnTimedout())
                expired.add(conn);
        }

        // Close failures are logged only when debug logging is enabled.
        for (LocalConnection conn : abandonedByMe) {
            try {
                log.warn("Closing abandoned connection " + conn.getConnectionId());
                conn.close();
            } catch (PersistenceException e) {
                if (log.isDebugEnabled())
                    log.error("Error cleaning up abandoned connections", e);
            }
        }

        LinkedList<LocalConnection> l = new LinkedList<LocalConnection>(expired);
        while (l.size() > 0) {
            // removeLast takes the latest ping first, so expired connections are closed from most
            // recently pinged to least.
            LocalConnection conn = l.removeLast();
            try {
                log.info("Closing inactive remote connection " + conn.getRemoteConnectionId());
                conn.close();
            } catch (PersistenceException e) {
                // ignore / log the error
                if (log.isDebugEnabled())
                    log.debug("Error cleaning up expired connections", e);
            }
        }
    }

    /**
     * Returns the Lucene documents the store produces for the given field and value pairs.
     */
    public List<org.apache.lucene.document.Document> findDocumentsForFields(LocalConnection localConnection, List<Pair<String, String>> fields) throws PersistenceException {
        return store.findDocumentsForFields(localConnection, fields);
    }

    public String getWorkspaceLocation(String location, String effectiveUser) {
        return store.getWorkspaceLocation(location, effectiveUser);
    }

    public List<ObjectSummary> getOrphanedObjectSummaries(LocalConnection localConnection) throws PersistenceException {
        return store.getOrphanedObjectSummaries(localConnection);
    }

    public TagInfo getTagInfo(LocalConnection conn, String uuid) throws PersistenceException {
        return store.getTagInfo(conn, uuid);
    }

    public void saveTagInfo(LocalConnection conn, TagInfo info) throws PersistenceException {
        store.saveTagInfo(conn, info);
    }

    public void createSnapshotIndex(LocalConnection conn, String uuid) throws PersistenceException {
        store.createSnapshotIndex(conn, uuid);
    }

    public void deleteSnapshotIndex(LocalConnection conn, String uuid) throws PersistenceException {
        store.deleteSnapshotIndex(conn, uuid);
    }


}
