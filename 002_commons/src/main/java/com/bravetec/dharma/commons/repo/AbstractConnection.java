package com.bravetec.dharma.commons.repo;

import com.hp.dharma.eventchannel.Event;
import com.hp.dharma.eventchannel.EventChannel;
import com.hp.dharma.eventchannel.SkipEventPolicy;
import com.hp.dharma.eventchannel.comet.server.BufferingEventChannelListener;
import com.hp.dharma.eventchannel.comet.server.BufferingEventChannelListenerImpl;
import com.hp.dharma.eventchannel.impl.EventChannelManagerImpl;
import com.hp.dharma.eventchannel.impl.SingletonEventChannelManagerFactory;
import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;
import com.bravetec.dharma.commons.repo.event.RepoEvent;
import com.bravetec.dharma.commons.repo.event.RepoEventListener;
import com.bravetec.dharma.commons.repo.event.RepoObjectEvent;
import com.bravetec.dharma.commons.repo.resolvers.DefaultResolverFactory;
import com.bravetec.dharma.commons.repo.resolvers.ResolverFactory;
import com.bravetec.dharma.commons.security.AclUtils;
import com.bravetec.dharma.commons.security.IDharmaAuthentication;
import com.bravetec.dharma.commons.security.Permissions;
import com.bravetec.dharma.commons.util.ArrayUtils;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.NodeId;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.dharma.commons.util.UUIDUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;

/**
 * Abstract Connection
 */
public abstract class AbstractConnection implements Connection {
    /**
     * Cleanup timer
     */
    private static Timer timer;
    /** Resolver factory. */
    ResolverFactory resolverFactory;
    /** Connection ID */
    private String connectionId = UUIDUtil.getNewUUID().toString();
    /**
     * Connection Cache
     */
    protected ConnectionCache connectionCache = new ConnectionCache();
    /**
     * Credentials to use with this connection.
     */
    protected IDharmaAuthentication credentials;
    /**
     * Repository objects modified during this transaction
     */
    private Map<String, IDharmaObject> objectsModifiedByUuid = Collections.synchronizedMap(new LinkedHashMap<String, IDharmaObject>());
    /**
     * Repository objects modified during this transaction
     */
    private Map<String, IDharmaObject> objectsModifiedByPath = Collections.synchronizedMap(new LinkedHashMap<String, IDharmaObject>());
    /**
     * Repository objects deleted during this transaction.
     */
    private Map<String, Pair<IDharmaObject, Boolean>> objectsDeletedByUuid = Collections.synchronizedMap(new LinkedHashMap<String, Pair<IDharmaObject, Boolean>>());
    /**
     * Repository objects deleted during this transaction.
     */
    private Map<String, Pair<IDharmaObject, Boolean>> objectsDeletedByPath = Collections.synchronizedMap(new LinkedHashMap<String, Pair<IDharmaObject, Boolean>>());
    /**
     * Repository objects moved during this transaction.
     */
    private List<Pair<String, IDharmaObject>> objectsMoved = Collections.synchronizedList(new ArrayList<Pair<String, IDharmaObject>>());
    /**
     * Logger
     */
    protected Logger _log = Logger.getLogger(AbstractConnection.class);
    /**
     * checkClosed throws once this is true.
     */
    protected AtomicBoolean closed = new AtomicBoolean();
    protected IConnectionFactory.RepoOpenParams openParams;
    /**
     * Guarded by its own monitor in all add, remove and snapshot code.
     */
    Set<RepoEventListener> eventListeners;
    /**
     * Object resolution queue - if an object is in the process of being retrieved from the persistence layer, any other
     * requests for that object block waiting on a future result. Guarded by the resolverFactory monitor.
     */
    public ConcurrentMap<String, Future<IDharmaObject>> resolverQueue = new ConcurrentHashMap<String, Future<IDharmaObject>>();
    // client-specific eventing
    protected EventChannelManagerImpl<RepoEvent> manager;
    private static BufferingEventChannelListener.BufferingEventChannelListenerFactory<RepoEvent> _listenerFactory = (BufferingEventChannelListener.BufferingEventChannelListenerFactory)new BufferingEventChannelListenerImpl.BufferingEventChannelListenerFactoryImpl();
    private EventChannel<RepoEvent> _clientChannel;
    private BufferingEventChannelListener<RepoEvent> clientChannelListener;
    private boolean clientEventListenerRegistered;
    /**
     * Off by default. It is read through shouldValidateCheckouts.
     */
    private boolean validateCheckouts = false;

    /**
     * Initialised from the open parameters. A non-empty value makes the connection read-only.
     */
    protected String currentSnapshot = null;

    private String remoteConnectionId;

    /**
     * Instantiates a new connection.
     *
     * @param openParams parameters the repository was opened with
     * @param remoteConnectionId id of the remote connection
     */
    protected AbstractConnection(final IConnectionFactory.RepoOpenParams openParams, final String remoteConnectionId) {
        // The factory is an inner class, so its lookups go through this connection's
        // pending-transaction maps and cache.
        resolverFactory = new XMLPersistenceResolverFactory();
        this.credentials = openParams.getCredentials();
        this.openParams = openParams;
        eventListeners = new HashSet<RepoEventListener>();
        this.remoteConnectionId = remoteConnectionId;
        this.currentSnapshot = openParams.getSnapshot();
        clientChannelListener = _listenerFactory.getChannelListener();
        manager = SingletonEventChannelManagerFactory.getInstance();
    }
    void initEventing(final String repoId) throws PersistenceException {
        // For example, node "n1" and repo "r1" give the channel id "repo-clients-n1-r1", so each
        // node and repository pair has its own client channel.
        final String clientChannelId = "repo-clients-" + NodeId.sharedInstance().getNodeId() + "-" + repoId;
        _clientChannel = manager.openChannel(clientChannelId);
    }
    protected void processEvent(final RepoEvent event) throws PersistenceException {
        // no op
    }

    /**
     * We lazily initialize a single timer for all connections.
     *
     * @return timer
     */
    protected synchronized static Timer getTimer() {
        // A single daemon timer is shared by every connection's caches. Being a daemon thread, it
        // does not keep the JVM alive.
        if (timer == null) {
            timer = new Timer("Connection Cleanup", true);
        }
        return timer;
    }

    public String getConnectionId() {
        return connectionId;
    }

    @Override
    public void setCredentials(final IDharmaAuthentication credentials) {
        this.credentials = credentials;
    }

    @Override
    public IDharmaAuthentication getCredentials() {
        return credentials;
    }

    /**
     * @return the serializer
     */
    public abstract DharmaXMLSerializer getSerializer();
    /**
     * The resolution queue is locked on whatever factory getResolverFactory returns, so replacing
     * the factory changes that monitor from then on.
     */
    public void setResolverFactory(final XMLPersistenceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }
    @Override
    public ResolverFactory getResolverFactory() {
        return resolverFactory;
    }
    /**
     * Gets an object by UUID from this repository.
     *
     * @param uuid the uuid
     *
     * @return an object from the repository
     */
    protected abstract IDharmaObject _getById(final String uuid, final boolean eager) throws PersistenceException;

    protected IDharmaObject resolveById(final String uuid, final boolean eager) throws PersistenceException {
        // if this transaction has a pending change, return it
		IDharmaObject object = getObjectsModifiedByUuid().get(uuid);
		if (object == null) {
			// if the object isn't marked as modified, attempt retrieval from
			// persistence...
            // if this object is null, it wasn't in the modified objects,
            // so attempt to get the object from persistence.
            // synchronize to avoid spawning multiple objects for a single
            // txn.
            object = _queuedResolveById(uuid, new Callable<IDharmaObject>() {
                @Override
                public IDharmaObject call() throws Exception {
                    IDharmaObject object = connectionCache.getById(uuid);
                    if (object == null) {
                        object = _getById(uuid, eager);
                    }
                    // object is non-null && not a parent object ref
                    if (object != null && (!uuid.contains("#"))) {
                        connectionCache.add(object);
                    }
                    return object;
                }
            });
        }
        return object;
    }

    protected IDharmaObject resolveByPath(final String path, final boolean eager) throws PersistenceException {
        // if the path is pending in a transaction, return it
        IDharmaObject object = getObjectsModifiedByPath().get(path.toUpperCase());
        if (object == null) {
            // get the object uuid for the specified path - need a string
            // independent of case
            final String uuid = _getUuidForPath(path);
            if (uuid != null) {
                // we retrieved the object so need to get the
                // actual object from the uuid (we also cache because
                // a modified object will already have been tracked...)
                object = resolveById(uuid, eager);
            }
        }
        return object;
    }
    protected abstract String _getUuidForPath(final String path) throws PersistenceException;
    protected abstract Checkout _getCheckout(String uuid) throws PersistenceException;
    protected abstract ObjectState _getObjectState(String uuid) throws PersistenceException;
    protected abstract ObjectSummary _getMetaDataById(final String uuid, final boolean includeContent) throws PersistenceException;
    protected abstract ObjectSummary _getMetaDataByPath(final String path) throws PersistenceException;
    abstract protected List<ObjectSummary> _getChildMetaDataById(final String uuid, final boolean includeContent) throws PersistenceException;
    abstract protected List<ObjectSummary> _getChildMetaDataByPath(final String path, final boolean includeContent) throws PersistenceException;
    abstract protected List<ObjectSummary> _getMetaDataInPath(final String path) throws PersistenceException;
    /**
     * Applies the transaction's deletes, moves and modifications to the cache and clears the transaction maps.
     */
    protected void commitCleanup() throws PersistenceException {
        if (!getObjectsDeletedByUuid().isEmpty()) {
            for (Pair<IDharmaObject, Boolean> p : getObjectsDeletedByUuid().values()) {
                connectionCache.remove(p.getFirst()); // uses uuid
            }
        }
        if (!getObjectsDeletedByPath().isEmpty()) {
            for (String path : getObjectsDeletedByPath().keySet()) {
                connectionCache.removePathXObject(path); // uses path
            }
        }
        if (!getObjectsMoved().isEmpty()) {
            for (Pair<String, IDharmaObject> p : getObjectsMoved()) {
                movePathXObject(p.getFirst(), p.getSecond());
            }
        }
        if (!getObjectsModifiedByUuid().isEmpty()) {
            for (IDharmaObject o : getObjectsModifiedByUuid().values()) {
                connectionCache.add(o);
            }
        }
        // clear transaction sets
        clearTxnMaps();
    }

    /**
     * Listeners are snapshotted once, and every event goes to every snapshotted listener. A
     * listener's exception propagates and stops the remaining notifications and the repo-changed
     * post.
     */
    protected void fireEvents(final TransactionInfo txn) {
        final RepoEventListener[] listeners;
        // collect listeners up front so we don't have to lock for each event
        synchronized(eventListeners) {
            listeners = eventListeners.toArray(new RepoEventListener[0]);
        }
        // notify listeners of transactional events
        final List<RepoEvent> eventsToFire = txn.getEvents();
        boolean fireRepoChange = false;
        for (RepoEvent event : eventsToFire) {
            // fire a repo changed (aka repo needs-sync) event
            if (event instanceof RepoObjectEvent) {
                fireRepoChange = true;
            }
            for (RepoEventListener listener : listeners) {
                listener.notify(event);
            }
        }
        // At most one repo-changed event is posted per transaction, after all listeners have seen
        // every event, and only if at least one event was a RepoObjectEvent.
        if (fireRepoChange) {
            RepoService.sharedInstance().postRepoChangedEvent();
        }
    }
    protected void fireEvent(final RepoEvent event) {
        final RepoEventListener[] listeners;
        // collect listeners up front so we don't have to lock for each event
        synchronized(eventListeners) {
            listeners = eventListeners.toArray(new RepoEventListener[0]);
        }
        for(RepoEventListener listener : listeners) {
            listener.notify(event);
        }
    }
    @Override
    public String toXML(final IDharmaObject object) throws PersistenceException {
        final DharmaXMLSerializer serializer = getSerializer();
        try {
            return serializer.writeString(object);
        } catch (IOException ex) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.AbstractConnection.ObjectConstructionError"), ex);
        }
    }
    void cache(final IDharmaObject o) {
        connectionCache.add(o);
    }
    @Override
    public void close() throws PersistenceException {
        // The cache is cleared and its caches are shut down before the client listener is
        // unregistered.
        clearCache(true);
        connectionCache.shutdown();
        // The channel is null unless initEventing has run.
        if(_clientChannel != null) {
            _clientChannel.unregisterListener(clientChannelListener);
        }
    }

    @Override
    public void commit() throws PersistenceException {
        commit(null);
    }

    interface PersistenceRunnable<R> {
        public R run() throws PersistenceException;
    }
    /**
     * Both caches are built on the shared cleanup timer.
     */
    public static class ConnectionCache {
        /**
         * Repository cache.
         */
        protected UUIDCache refXObject = new UUIDCache(AbstractConnection.getTimer());
        /**
         * Path cache.
         */
        protected PathCache pathXObject = new PathCache(AbstractConnection.getTimer());

        /**
         * Create connection caches
         */
        protected ConnectionCache() {
        }

        public void shutdown() {
            refXObject.shutdown();
            pathXObject.shutdown();
        }
        /**
         * Add a resolved document to the caches
         *
         * @param object resolved document
         */
        protected void add(final IDharmaObject object) {
            if (object != null) {
                pathXObject.put(object.getDharmaPath(), object);//canonical reference resolved to
                refXObject.put(object.getDharmaUuid(), object);
                // TODO Consider allowing embedded objects to be managed independently if they have an explicit ID
                final Collection<IDharmaObject> objectList = AbstractDharmaObject.getEmbeddedReferences(object);
                for (IDharmaObject ref : objectList) {
                    refXObject.put(ref.getDharmaUuid(), ref);
                }
            }
        }
        /**
         * Removes object and its embedded objects from the cache
         *
         * @param object base object to evict from all caches
         */
        protected void remove(final IDharmaObject object) {
            if (object != null) {
                removeRefs(object, true);
            }
        }
        /**
         * Removes the supplied object from the Ref and Path caches, along with all of its embedded references.
         *
         * @param object arbitrary object in cache to remove
         * @param removePath true if path cache should also be purged for this object.  Generally, this will be
         * true for a base XO managed object, but not the children of a managed XO.
         */
        private void removeRefs(final IDharmaObject object, final boolean removePath) {
            refXObject.remove(object.getDharmaUuid());
            // prune embedded references for this cached value
            removeEmbedded(object);
            if (removePath) {
                // some may have been renamed so prune them all
                final List<IDharmaObject> list = pathXObject.remove(object.getDharmaPath());
                for (IDharmaObject o : list) {
                    if (o != object) {
                        /// remove uuid reference for orphaned entity
                        refXObject.remove(o.getDharmaUuid());
                        // prune embedded references for orphaned entity
                        removeEmbedded(o);
                    }
                }
            }
        }
        /**
         * Removes any embedded referenced objects from cache if their value is a RefXObject or collection thereof.
         *
         * @param o object to inspect and prune
         */
        private void removeEmbedded(final IDharmaObject o) {
            final DharmaClassInfo info = DharmaClassInfo.getClassInfo(o);
            if (info != null) {
                // since this will be an embedded child object and there is no uuid association, do not pass uuid for removal
                for (DharmaRelationship dc : info.getEmbededRelationships()) {
                    Object child = info.getChildValue(o, dc);
                    if (child == null) {
                        continue;
                    }
                    if (child instanceof IDharmaObject) {
                        // Embedded children were cached by uuid only, never by path, so path
                        // removal is off.
                        removeRefs((IDharmaObject)child, false);
                    }
                    if (child instanceof Map) {
                        for (Object c : ((Map)child).values()) {
                            if (c instanceof IDharmaObject) {
                                removeRefs((IDharmaObject)c, false);
                            }
                        }
                        continue;
                    }
                    if (child instanceof Collection) {
                        for (Object c : (Collection)child) {
                            if (c instanceof IDharmaObject) {
                                removeRefs((IDharmaObject)c, false);
                            }
                        }
                        continue;
                    }
                    if(ArrayUtils.isArray(child)) {
                        for (final Object c : (Object[])child) {
                            if (c instanceof IDharmaObject) {
                                removeRefs((IDharmaObject)c, false);
                            }
                        }
                    }
                }
            }
        }
        /**
         * Do a path lookup.
         *
         * @param path document path
         * @return XObject at path, or null if none is found
         */
        public IDharmaObject getByPath(final String path) {
            return pathXObject.get(path);
        }
        /**
         * Do a UUID lookup.
         *
         * @param uuid object uuid
         *
         * @return XObject with that uuid, or null if none is found
         */
        public IDharmaObject getById(final String uuid) {
            return refXObject.get(uuid);
        }
        /**
         * Removes all objects cached at the supplied path, along with their uuid entries.
         *
         * @param path document path
         */
        public void removePathXObject(final String path) {
            // Each object removed from the path cache also loses its uuid entry, but its embedded
            // uuid entries stay.
            final List<IDharmaObject> removed = pathXObject.remove(path);
            for (IDharmaObject remove : removed) {
                refXObject.remove(remove.getDharmaUuid());
            }
        }
        public void clear() {
            refXObject.clear();
            pathXObject.clear();
        }
        public void dumpDebugInfo(final PrintWriter w) {
            w.println("Reference Cache:");
            refXObject.dumpDebugInfo(w);
            w.println("Path Cache:");
            pathXObject.dumpDebugInfo(w);
        }
        public void renamePath(final String fromPath, final IDharmaObject object) {
            pathXObject.rename(fromPath, object);
        }
    }
    // TODO See about eliminating this - need a consistent policy for caching "orphanable" xobjects during ref resolution.
    // TODO: Fold caches into resolver?  Make caches persistent?
    public class XMLPersistenceResolverFactory extends DefaultResolverFactory {
        // per-thread stack of references being looked up, to stop recursive lookups from blowing up the stack
        private ThreadLocal<List<Object>> lookupStack;

        public XMLPersistenceResolverFactory() {
            this(true);
        }

        public XMLPersistenceResolverFactory(final boolean referencesThroughCache) {
            lookupStack = new ThreadLocal<List<Object>>() {

                @Override
                protected List<Object> initialValue() {
                    return new ArrayList<Object>();
                }
            };
        }
        /**
         * @see com.bravetec.dharma.commons.repo.resolvers.DefaultResolverFactory#resolveRefXObject(java.lang.Object)
         */
        @Override
        public Object resolveRefXObject(final Object ref) {
            Object o = super.resolveRefXObject(ref);
            if (o == null) {
                o = getObjectsModifiedByUuid().get(ref);
            }
            if (o == null) {
                o = connectionCache.getById((String)ref);
            }
            if ((o == null)) {
                List<Object> threadStack = lookupStack.get();
                // A ref already being resolved on this thread means a reference cycle, so null is
                // returned instead of recursing.
                if (threadStack.contains(ref)) {
                    return null;
                }
                threadStack.add(ref);
                try {
                    o = resolveById((String)ref, false);
                }
                catch (PersistenceException ex) {
                    // Persistence failures are rethrown unchecked because this override cannot
                    // declare PersistenceException.
                    throw new DharmaException(Dharma.msg("Dharma.repo.AbstractConnection.ObjectRetrievalError"), ex);
                }
                finally {
                    // Always popped, even on failure, so this thread's stack is empty once the
                    // outermost lookup returns.
                    threadStack.remove(ref);
                }
            }
            return o;
        }
        /**
         * @see com.bravetec.dharma.commons.repo.resolvers.DefaultResolverFactory#resolvePathXObject(java.lang.Object)
         */
        @Override
        public Object resolvePathXObject(final Object path) {
            Object o = super.resolvePathXObject(path);
            // check pending transaction
            if (o == null) {
                // it's IMPORTANT to go upper-case
                o = getObjectsModifiedByPath().get(path.toString().toUpperCase());
            }
            if (o == null) {
                // Unlike the pending-transaction lookup above, the cache path lookup uses the path
                // exactly as given.
                o = connectionCache.getByPath((String)path);
            }
            if ((o == null)) {
                List<Object> threadStack = lookupStack.get();
                if (threadStack.contains(path)) {
                    return null;
                }
                threadStack.add(path);
                try {
                    o = resolveByPath((String)path, false);
                }
                catch (PersistenceException ex) {
                    throw new DharmaException(Dharma.msg("Dharma.repo.AbstractConnection.ObjectRetrievalError"), ex);
                }
                finally {
                    threadStack.remove(path);
                }
            }
            return o;
        }
        /**
         * @see com.bravetec.dharma.commons.repo.resolvers.DefaultResolverFactory#getPathRef(java.lang.String)
         */
        @Override
        public DharmaPathReference getPathRef(final String path) {
            return AbstractConnection.this.getPathRef(path);
        }
    }
    /**
     * Clear this repository's cache.
     */
    @Override
    public void clearCache() {
        // The pinned flag is not consulted, so this clears the whole cache just as
        // clearCache(true) does.
        clearCache(false);
    }
    /**
     * Clear this repository's cache.
     *
     * @param clearPinned not consulted; the whole cache is always cleared
     */
    @Override
    public void clearCache(final boolean clearPinned) {
        connectionCache.clear();
    }

    public abstract IDharmaObject getById(final String uuid, final GetOptions options, final boolean allowStale)
            throws PersistenceException;

    @Override
    public synchronized IDharmaObject refreshObject(final IDharmaObject object, final GetOptions options) throws PersistenceException {
        return refreshObject(object.getDharmaUuid(), options);
    }
    /**
     * Evicts the object with the supplied uuid from the cache, invalidating its children and its parent's children.
     *
     * @param uuid uuid of the object to evict
     */
    protected synchronized void evictFromCache(final String uuid) {
        IDharmaObject o = connectionCache.getById(uuid);
        if (o != null) {
            if (o.getParentUuid() != null) {
                final IDharmaObject parent = connectionCache.getById(o.getParentUuid());
                if (parent != null) {
                    parent.invalidateChildren();
                }
            }
            o.invalidateChildren();
            connectionCache.remove(o);
        }
    }
    /**
     * @return the objectsModifiedByUuid
     */
    Map<String, IDharmaObject> getObjectsModifiedByUuid() {
        return objectsModifiedByUuid;
    }
    /**
     * @return the objectsModifiedByPath
     */
    Map<String, IDharmaObject> getObjectsModifiedByPath() {
        return objectsModifiedByPath;
    }
    /**
     * @return the objectsDeletedByUuid
     */
    Map<String, Pair<IDharmaObject, Boolean>> getObjectsDeletedByUuid() {
        return objectsDeletedByUuid;
    }
    /**
     * @return the objectsDeletedByPath
     */
    Map<String, Pair<IDharmaObject, Boolean>> getObjectsDeletedByPath() {
        return objectsDeletedByPath;
    }
    /**
     * @return the objectsMoved
     */
    List<Pair<String, IDharmaObject>> getObjectsMoved() {
        return objectsMoved;
    }
    /**
     * Objects that are not secure, or reads with no credentials, are always allowed. Credentials
     * that can promote bypass the ACL check.
     */
    protected boolean canRead(final IDharmaObject object) {
        if (object.isSecure() && credentials != null) {
            if (AclUtils.canPromote(credentials)) {
                return true;
            }
            return AclUtils.checkACLs(object.getACL(), credentials.getGroups(), Permissions.PERMISSION.READ.val());
        }
        return true;
    }
    /**
     * @throws PersistenceException if this connection has been closed
     */
    protected void checkClosed() throws PersistenceException {
        if (closed.get()) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.AbstractConnection.LocationClosedError", getLocation()));
        }
    }

    /**
     * Moves the cached path entry of the supplied object away from its former path.
     *
     * @param fromPath former path
     * @param object moved object
     */
    protected void movePathXObject(final String fromPath, final IDharmaObject object) {
        connectionCache.renamePath(fromPath, object);
    }
    /**
     * Clear all transactional maps
     */
    protected void clearTxnMaps() {
        getObjectsModifiedByUuid().clear();
        getObjectsModifiedByPath().clear();
        getObjectsDeletedByUuid().clear();
        getObjectsDeletedByPath().clear();
        getObjectsMoved().clear();
    }
    /**
     * Repoints cached path references under the former path to the object's current path.
     *
     * @param fromPath former path
     * @param obj moved object
     */
    protected void updatePathReferrers(final String fromPath, final IDharmaObject obj) throws PersistenceException {
        // Only referrers currently in the cache are updated. Referrers that are not cached are
        // skipped rather than loaded. Each path reference starting with fromPath is set to the
        // moved object's current path.
        final List<String> pathReferrers = getUuidReferrersToPath(fromPath);
        for (String uuid : pathReferrers) {
            final IDharmaObject o = connectionCache.getById(uuid);//no prime
            if (o != null) {
                for (DharmaPathReference r : AbstractDharmaObject.getExternalPathReferences(o)) {
                    if (StringUtils.pathStartsWith(r.getPath(), fromPath)) {
                        r.setPath(obj.getDharmaPath());
                    }
                }
            }
        }
    }
    /**
     * Adds an event listener to this repository
     * @param listener Listener
     */
    @Override
    public void addEventListener(final RepoEventListener listener) throws PersistenceException {
        synchronized(eventListeners) {
            eventListeners.add(listener);
        }
    }
    /**
     * Removes an event listener from this repository
     * @param listener Listener
     */
    @Override
    public void removeEventListener(final RepoEventListener listener) {
        synchronized(eventListeners) {
            eventListeners.remove(listener);
        }
    }

    protected abstract DharmaPathReference getPathRef(final String path);

    /**
     * Mark the supplied object as changed by the current user.
     *
     * @param o IDharmaObject
     * @param commitUuid commit uuid
     */
    @Override
    public void markChanged(final IDharmaObject o, final String commitUuid) {
        markChanged(o, commitUuid, useCheckout());
    }

    /**
     * Mark the supplied object as changed by the current user.
     *
     * @param o IDharmaObject
     * @param commitUuid commit uuid
     * @param minorRevision true if the change should bump the minor version number only
     */
    @Override
    public void markChanged(final IDharmaObject o, final String commitUuid, final boolean minorRevision) {
        // check acl?
        String user = "admin"; // need to figure out acl here
        if (getCredentials() != null) {
            user = getCredentials().getQName();
        }
        o.markChanged(getRepositoryId(), user, commitUuid, minorRevision);
    }

    @Override
    public boolean isReadOnly() {
        // Any non-empty snapshot makes the connection read-only, whatever the open parameters say.
        return openParams.isReadOnly() || !StringUtils.isEmpty(currentSnapshot);
    }
    IConnectionFactory.RepoOpenParams getOpenParams() {
        return openParams;
    }
    public BufferingEventChannelListener<RepoEvent> getBufferedEventListener() {
        return clientChannelListener;
    }

    boolean shouldValidateCheckouts() {
        return validateCheckouts;
    }

    public void setValidateCheckouts(final boolean validateCheckouts) {
        this.validateCheckouts = validateCheckouts;
    }
    /**
     * Makes sure only one lookup per uuid runs at a time. The first caller to install its
     * FutureTask with putIfAbsent runs it on its own thread, holding the resolver factory monitor,
     * and then removes the queue entry. A caller that finds an entry already present skips the
     * block and waits on that future. Because the run happens under that one monitor, resolutions
     * of different uuids on this connection are also serialized.
     */
    private IDharmaObject _queuedResolveById(final String uuid,  final Callable<IDharmaObject> callable) throws PersistenceException {
        for(;;) {
            Future<IDharmaObject> iou = resolverQueue.get(uuid);
            if(iou == null) {
                synchronized(getResolverFactory()) {
                    FutureTask<IDharmaObject> ft = new FutureTask<IDharmaObject>(callable);
                    iou = resolverQueue.putIfAbsent(uuid, ft);
                    if(iou == null) {
                        iou = ft;
                        ft.run();
                        // The entry is dropped as soon as the task finishes, because
                        // FutureTask.run captures any exception. A later request for the same uuid
                        // therefore runs the callable again, and that callable checks
                        // connectionCache first.
                        resolverQueue.remove(uuid);
                    }
                }
            }
            try {
                return iou.get();
            } catch (InterruptedException ex) {
                // On interrupt, the interrupt status is restored and the wait is abandoned; the
                // queue entry stays with the thread that is running the task.
                Thread.currentThread().interrupt();
                throw new PersistenceException(Dharma.msg("Dharma.repo.AbstractConnection.ObjectRetrievalError"), ex);
            } catch (ExecutionException ex) {
                // rethrow the initial exception
                final Throwable t = ex.getCause();
                if(t instanceof RuntimeException) {
                    throw (RuntimeException)t;
                }
                if(t instanceof PersistenceException) {
                    throw (PersistenceException)t;
                }
                if(t instanceof Error) {
                    throw (Error)t;
                }
                throw new IllegalStateException(t);
            }
        }
    }
    /**
     * The listener is registered on the client channel once per connection, and later calls have
     * no effect even with a different clientId. initEventing must have run first. Events whose
     * client id equals clientId are skipped, so a client does not receive its own changes back.
     */
    public void initBufferedListener(final String clientId) {
        synchronized(clientChannelListener) {
            if(!clientEventListenerRegistered) {
                _clientChannel.registerListener(clientChannelListener, new SkipEventPolicy<RepoEvent>() {

                    public boolean shouldSkipEvent(final Event<RepoEvent> event) {
                        return StringUtils.equals(clientId, event.getPayload().getClientId());
                    }
                });
                clientEventListenerRegistered = true;
            }
        }
    }
    /**
     * Return objects that have all of the supplied fields, and whose requested values match the supplied fields-values, exactly.
     *
     * @param fields list of fields that must all exist on result, with their exact values
     *
     * @return List of documents with fields
     *
     * @throws PersistenceException
     */
    abstract protected List<Document> findDocumentsForFields(final List<Pair<String, String>> fields) throws PersistenceException;

    public void resolveRefs() throws PersistenceException {
        resolverFactory.resolveRefs();
    }
    /**
     * Builds the state of uuid in this connection, the source, compared against target. Target may
     * be null, in which case only checkout, source summary and the parent-chain check are filled
     * in.
     */
    protected ObjectState _getObjectState(final AbstractConnection target, final String uuid) throws PersistenceException {
        final ObjectState state = new ObjectState();
        // target may also perhaps want to have outstanding changes to minimize unnecessary conflicts?
        // although changes on same object should only conflict if ours are still pending?  Need to be
        // careful with that. (Can't checkout changed objects so shouldn't be possible to be pending on
        // a changed object in target unless already conflicted?)
        state.setCheckout(_getCheckout(uuid));
        final ObjectSummary sourceByUuid = _getMetaDataById(uuid, true);
        state.setSourceSummaryByUuid(sourceByUuid);
        ObjectSummary targetByUuid = null;
        if(target != null) {
            targetByUuid = target._getMetaDataById(uuid, true);
            state.setTargetSummaryByUuid(targetByUuid);
            if(sourceByUuid != null && targetByUuid != null) {
                // if source and target have a different comparable path we need to check for a conflict
                if(!sourceByUuid.getComparablePath().equals(targetByUuid.getComparablePath())) {
                    ObjectSummary targetByPath = target._getMetaDataByPath(sourceByUuid.getObjectPath());
                    if(targetByPath == null) {
                        // on a reading of the source path, nothing exists in the same location on target; however when 3rd party tools are allowed to read the persistence
                        // store paths via first-match we may not be able to rely on this.  There is no telling exactly what a 3rd party tool will produce in terms of
                        // collisions between objects list by name or any other field for that matter.  Supposing an object with "same" name at that path exists and has a
                        // known uuid (eg. a restored template, dropped-in content, etc), if not in the cache that might not be identifiable by path (and path alone...).
                        // in order to resolve simple name collisions, we can check the colliding-path for a file whose name matches the target (at least, if target
                        // is not a folder?) we can consider it a "match" and thus indicative of a conflict on that item as doing nothing more than changing a name
                        // obviously has inherent risks and should be minimized by conflict detection.
                        List<ObjectSummary> children = target._getChildMetaDataById(sourceByUuid.getObjectParentUuid(), false);
                        for(ObjectSummary child : children) {
                            if(StringUtils.equals(child.getObjectUuid(), sourceByUuid.getObjectUuid())){
                                // don't warn about the object we're querying for...
                                continue;
                            }
                            if(StringUtils.equals(child.getObjectName(), sourceByUuid.getObjectName(), true)) {
                                targetByPath = child;
                                break;
                            }
                        }
                    }
                    if(targetByPath != null) {
                        if(!targetByPath.getObjectUuid().equals(targetByUuid.getObjectUuid())) {
                            // here we have a target with valid but different namesake in the source directory.  We need to discern the kind
                            // of conflict we have.  We can start by retrieving a reverse summary for the conflicted name in source.
                            ObjectSummary sourceObject = _getMetaDataById(targetByPath.getObjectUuid(), true);
                            if(sourceObject != null) {
                                // object exists in source which means path was a formerly a different object there,
                                // but deleted in source.  If it was NOT deleted in source, we have a conflict.  If it was deleted in source, the new (different uuid) object
                                // represents a minority, non-destructive (but divergent) update    @todo until our subversion impl and internal bridges are aware, there will be many false conflicts here
                                state.setConflict(!sourceObject.getComparablePath().equals(targetByPath.getComparablePath())  ||  sourceObject.isObjectDeleted() ? false : true);
                            } else {
                                // the name is used in target but doesn't exist at all in source, so target is always a divergent, non-destructive.
                                state.setConflict(true);
                            }
                            state.setTargetSummaryByPath(targetByPath);
                        } else {
                            // the object found at our path on target is the same object (same uuid);
                            // it conflicts only if someone else has it checked out
                            Checkout targetCheckout = target._getCheckout(targetByPath.getObjectUuid());
                            if(targetCheckout != null) {
                                boolean isCheckedoutByMe = getCredentials() != null && targetCheckout.isCheckedOutBy(getCredentials().getQName());
                                state.setConflict(!isCheckedoutByMe);
                            }
                        }
                    }
                    // matches from comparablepath -> comparablepath can ignore conflict
                }
            }
        }
        // Walks up through live ancestors. It stops at a missing or deleted parent, leaving
        // summary on the highest live object it reached. For example, if c's parent b is live and
        // b's parent a is deleted, the walk stops with summary = b.
        ObjectSummary summary = state.getSummary();
        if(summary != null) {
            String parentUuid = summary.getObjectParentUuid();
            if(parentUuid != null) {
                ObjectSummary parentSummary = _getMetaDataById(parentUuid, false);
                while(parentSummary != null && !parentSummary.isObjectDeleted()) {
                    summary = parentSummary;
                    parentSummary = null;
                    if(!StringUtils.isEmpty(summary.getObjectParentUuid()) && !summary.isObjectDeleted()) {
                        parentSummary = _getMetaDataById(summary.getObjectParentUuid(), false);
                    }
                }
            }
            if(!summary.isObjectDeleted()) {
                // The highest live ancestor found must be one of the root children (the children
                // of a null uuid). If it is not, its chain is broken, so the state is flagged as
                // both a conflict and a missing parent. The check relies on ObjectSummary
                // equality.
                List<ObjectSummary> roots = _getChildMetaDataById(null, false); // deleted in roots is implied
                if(!roots.contains(summary)) {
                    // not deleted but not in domain while parent encountered was invalid so conflict on parent
                    state.setConflict(true);
                    state.setMissingParent(true);
                }
            }
        }
        return state;
    }

    @Override
    public String getCurrentSnapshot() throws PersistenceException {
        return currentSnapshot;
    }

    @Override
    public void setCurrentSnapshot(final String snapshot) throws PersistenceException {
        currentSnapshot = snapshot;
    }

    public String getClientNodeId() {
        return openParams.getClientNodeId();
    }
    public String getClientSessionId() {
        return openParams.getClientSessionId();
    }

    public String getRemoteConnectionId() {
        return remoteConnectionId;
    }
    @Override
    public List<ObjectSummary> getDeletedObjects(final int startIndex, final int chunkSize) throws PersistenceException {
        // The default listing is both counted and ordered.
        return getDeletedObjects(startIndex, chunkSize, true, true);
    }
    abstract public List<ObjectSummary> getDeletedObjects(final int startIndex, final int chunkSize, final boolean counted, final boolean ordered) throws PersistenceException;
}
