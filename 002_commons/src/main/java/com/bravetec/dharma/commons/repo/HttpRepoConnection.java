/*
 * Implements a repository connection that forwards each operation to a remote server as an HTTP
 * request. The query string names an action and its parameters, and the reply is decoded according
 * to the action. Requests flow through the execute overloads into a pluggable transport, here
 * backed by Apache Commons HttpClient, which builds the URL, attaches credentials, buffers any
 * request body and maps HTTP error statuses to persistence exceptions. Replies arrive as Dharma
 * XML over a deflate stream, XStream XML over compressed UTF-16 blocks, GZIP-wrapped Java
 * serialization, Java properties or plain lines. Unless opened in manage mode, construction opens
 * a server session, starts a keep-alive pinger and prepares an event-polling thread.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.collections.TreeNode;
import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.io.CompressedBlockInputStream;
import com.bravetec.dharma.commons.io.CompressedBlockOutputStream;
import com.bravetec.dharma.commons.repo.event.RepoEvent;
import com.bravetec.dharma.commons.repo.event.RepoEventListener;
import com.bravetec.dharma.commons.security.AclUtils;
import com.bravetec.dharma.commons.security.AuthUtils;
import com.bravetec.dharma.commons.security.DharmaAuthentication;
import com.bravetec.dharma.commons.security.IDharmaAuthentication;
import com.bravetec.dharma.commons.security.SecurityException;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.NodeId;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.RCDefaults;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.dharma.commons.util.UUIDUtil;
import com.bravetec.dharma.commons.util.xml.HttpXMLStore;
import com.bravetec.dharma.commons.util.xml.XMLStore;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;
import org.apache.lucene.document.Document;

/**
 * Most operations call checkClosed, issue one request through execute and release the returned
 * transport connection afterwards. Write operations also update the inherited modified, deleted
 * and moved maps, so later reads in the same session see the pending change. getFileStream is the
 * exception: on success it returns the live response body without releasing the request.
 */
public class HttpRepoConnection extends AbstractConnection {

    /**
     * Stays null for a connection built in manage mode; close relies on that to skip the
     * server-side close and thread shutdown.
     */
    private Thread keepAliveThread;
    /**
     * Milliseconds the keep-alive thread waits between pings: 15000 means one ping roughly every
     * fifteen seconds unless close wakes it earlier.
     */
    private long keepAliveFrequency = 15000;
    /**
     * Properties the server returned from action=open. Only set when the connection is not in
     * manage mode, so allowDirectConnection, canPublish and getRepositoryId need a normally opened
     * connection.
     */
    private Properties properties;
    /**
     * Copied from the PROP_USE_CHECKOUT server property when the connection opens; an absent
     * property parses as false.
     */
    private boolean useCheckout;
    /**
     * Created but not started by the constructor; addEventListener starts it, so no event polling
     * happens until a listener is registered.
     */
    private EventReaderThread eventReaderThread;
    private String nodeId = NodeId.sharedInstance().getNodeId();

    /**
     * Expected string reply to action=ping; a different reply only produces a warning in the log.
     */
    public static final String PING_ALIVE_RESPONSE = "I am alive";
    public static final String PROP_READONLY = "readOnly";
    /**
     * Server property read by allowDirectConnection; when the server omits it, the default "true"
     * restricts direct connections.
     */
    public static final String DIRECT_CONNECT_ADMIN_ONLY_PROP = "dharma.repo.direct_connect.admin_only";
    /**
     * Server property read by canPublish; when absent it defaults to "true", limiting publishing
     * to administrators and promoters.
     */
    public static final String REPO_PROMOTER_PUBLISH_ONLY ="dharma.repo.promoter_publish_only";
    /**
     * Key in the open properties whose value getRepositoryId returns.
     */
    public static final String REPOSITORY_ID = "repositoryId";

    /**
     * Property that flags a repo as using checkout
     */
    public static final String PROP_USE_CHECKOUT = "use_checkout";
    /**
     * Fifteen seconds in milliseconds; replaced by the dharma.repository.connectTimeout default
     * when RCDefaults is available. HttpClientTransport uses it both for establishing connections
     * and for waiting on the connection pool.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 15000;
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;

    /**
     * Two minutes in milliseconds; used as the socket read timeout of ordinary requests and
     * replaceable through dharma.repository.readTimeout.
     */
    private static final int DEFAULT_READ_TIMEOUT = 120000;
    private int readTimeout = DEFAULT_READ_TIMEOUT;

    /**
     * One hour in milliseconds (3600000); used only as the read timeout of commit, and replaceable
     * through dharma.repository.commitTimeout.
     */
    private static final int DEFAULT_COMMIT_TIMEOUT = 3600000;
    private int commitTimeout = DEFAULT_COMMIT_TIMEOUT;

    /**
     * Static, so one random id is generated per class load and shared by every connection in the
     * JVM; getUrlStr sends it as the clientId parameter.
     */
    private static String clientId = UUIDUtil.getNewUUID().toString();

    /**
     * Every request goes through this transport; it is created before open so the first request
     * has somewhere to go.
     */
    private AbstractTransport transport;

    /**
     * Passes manage as false, so this form always opens a server session and starts the keep-alive
     * thread.
     */
    HttpRepoConnection(IConnectionFactory.RepoOpenParams openParams, String remoteConnectionId) throws PersistenceException {
        this(openParams, remoteConnectionId, false);
    }

    /**
     * With manage true only the timeouts and transport are set up: no open request is sent, and
     * properties, keepAliveThread and eventReaderThread stay null.
     */
    HttpRepoConnection(IConnectionFactory.RepoOpenParams openParams, String remoteConnectionId, boolean manage) throws PersistenceException {
        super(openParams, remoteConnectionId);

        // When no shared RCDefaults exists, the compiled-in timeout defaults remain in force.
        RCDefaults defaults = RCDefaults.sharedInstance();

        if(defaults != null) {
            connectTimeout = defaults.getInteger("dharma.repository.connectTimeout", DEFAULT_CONNECT_TIMEOUT);
            readTimeout = defaults.getInteger("dharma.repository.readTimeout", DEFAULT_READ_TIMEOUT);
            commitTimeout = defaults.getInteger("dharma.repository.commitTimeout", DEFAULT_COMMIT_TIMEOUT);
        }

        transport = new HttpClientTransport(this);

        if(!manage) {
            // Sends action=open. A failure here throws out of the constructor before any thread is
            // created, so a connection that never opened has no pinger.
            properties = open();
            useCheckout = Boolean.parseBoolean(properties.getProperty(PROP_USE_CHECKOUT, "false"));
            // Started only after the open succeeded, so every ping runs against an existing server
            // session.
            keepAliveThread = new KeepAliveThread(this);
            keepAliveThread.start();

            // Not started here; addEventListener starts it once a listener exists.
            eventReaderThread = new EventReaderThread(this);
        }
    }

    /**
     * Posts the serialized object with action=add. Only after the server accepts it are the
     * modified maps updated, keyed by uuid and by upper-cased path, and any pending delete of the
     * same uuid dropped so the object counts as present again.
     */
    public synchronized void add(final IDharmaObject object, boolean secure) throws PersistenceException {
        checkClosed();

        RequestStreamer streamer = new XMLStoreStreamer() {
            protected void stream(XMLStore store) throws IOException {
                getSerializer().write(object, store, false);
            }
        };
        // execute throws on transport or server errors, so a failed add leaves the local
        // transaction maps untouched.
        HttpTransportConnection conn =
                execute("POST",
                        "text/xml; charset=utf-8",
                        "action=add&secure="+secure,
                        streamer
                );
        conn.release();

        getObjectsModifiedByUuid().put(object.getDharmaUuid(), object);
        // The path key is upper-cased, making lookups in this map case-insensitive; delete and
        // move use the same upper-casing when they remove entries.
        getObjectsModifiedByPath().put(object.getDharmaPath().toUpperCase(), object);
        getObjectsDeletedByUuid().remove(object.getDharmaUuid());
    }

    public synchronized void save(IDharmaObject object, boolean secure) throws PersistenceException {
        save("", object, secure);
    }

    /**
     * extraParameters is appended to the query string as given, so a non-empty value must start
     * with "&". The object's path on the server is read before the save, so it still reflects the
     * state before this change.
     */
    private synchronized void save(String extraParameters, final IDharmaObject object, boolean secure) throws PersistenceException {
        checkClosed();

        // A separate getCurrentPath request; it returns null when the server sends an empty reply,
        // meaning no stored path is known.
        String fromPath = getCurrentPath(object.getDharmaUuid());

        RequestStreamer streamer = new XMLStoreStreamer() {
            protected void stream(XMLStore store) throws IOException {
                getSerializer().write(object, store, false);
            }
        };
        HttpTransportConnection conn =
                execute("POST",
                        "text/xml; charset=utf-8",
                        "action=save&secure="+secure+extraParameters,
                        streamer
                );
        conn.release();

        // Referrers are only rewritten when the path changed: saving an object stored at /a/x
        // whose path is now /a/y calls updatePathReferrers, while an unchanged path or a null
        // fromPath skips it.
        if(fromPath != null && !fromPath.equals(object.getDharmaPath()))
            updatePathReferrers(fromPath, object);

        getObjectsModifiedByUuid().put(object.getDharmaUuid(), object);
        getObjectsModifiedByPath().put(object.getDharmaPath().toUpperCase(), object);
        getObjectsDeletedByUuid().remove(object.getDharmaUuid());
    }

    /**
     * super.close runs on every call. The getAndSet below returns true on any later call, so the
     * server close, thread shutdown and transport close happen at most once.
     */
    public synchronized void close() throws PersistenceException {
        super.close();

        if(closed.getAndSet(true))
            return;

        if(keepAliveThread == null) { // a manage connection opened nothing on the server
            transport.close();
            return;
        }

        // notify must be called while holding the thread's monitor. It wakes the keep-alive thread
        // from its wait so it sees the closed flag and exits at once instead of sleeping up to
        // keepAliveFrequency. This block waits if a ping is in progress, because the thread holds
        // the same monitor while pinging.
        synchronized(keepAliveThread) {
            keepAliveThread.notify();
        }

        // Aborts any in-flight getEvents request so the reader thread is not left blocked on a
        // read with no timeout.
        if(eventReaderThread != null)
            eventReaderThread.shutdown();

        // Sent after the threads are signalled but before the transport is closed, because the
        // transport is needed to carry this last request.
        HttpTransportConnection conn = execute("action=close");
        conn.release();

        // Shuts down the HttpClient connection pool; no further requests can be made after this.
        transport.close();
    }

    /**
     * Posts the whole commit context as XStream XML, allowing commitTimeout rather than
     * readTimeout for the server to answer. commitCleanup runs only after the server accepted the
     * commit, because a failed execute throws first.
     */
    public synchronized void commit(CommitContext context) throws PersistenceException {
        checkClosed();
        RequestStreamer streamer =  new XmlObjectStreamer(context);

        HttpTransportConnection conn =
                execute(
                        "POST",
                        "text/xml; charset=utf-8",
                        "action=commit",
                        connectTimeout,
                        commitTimeout,
                        streamer
                );
        conn.release();
        commitCleanup();
    }


    /**
     * Passes no extra query parameters.
     */
    public synchronized List<String> delete(IDharmaObject object, boolean secure, boolean recurse) throws PersistenceException {
        return delete("", object, secure, recurse);
    }

    /**
     * Posts the object with action=delete, records the deletion in both deleted maps paired with
     * the recurse flag, and removes it from the modified maps. Returns the list of strings the
     * server sends back as XStream XML.
     */
    private synchronized List<String> delete(String extraParameters, final IDharmaObject object,
                                             boolean secure, boolean recurse)
            throws PersistenceException {

        checkClosed();
        RequestStreamer streamer = new XMLStoreStreamer() {
            protected void stream(XMLStore store) throws IOException {
                getSerializer().write(object, store, false);
            }
        };
        HttpTransportConnection conn =
                execute(
                        "POST",
                        "text/xml; charset=utf-8",
                        "action=delete&recurse="+recurse+"&secure="+secure+extraParameters,
                        streamer
                );
        try {
            getObjectsDeletedByUuid().put(object.getDharmaUuid(), new Pair<IDharmaObject, Boolean>(object, Boolean.valueOf(recurse)));
            // This map is keyed by the path exactly as the object reports it, whereas the
            // modified-by-path map uses the upper-cased path.
            getObjectsDeletedByPath().put(object.getDharmaPath(), new Pair<IDharmaObject, Boolean>(object, Boolean.valueOf(recurse)));
            getObjectsModifiedByUuid().remove(object.getDharmaUuid());

            // The modified entry under this path is only removed when it belongs to the same uuid.
            // If a different object has since been saved to that path, for example after a move
            // into it, its entry is kept.
            IDharmaObject byPath = (IDharmaObject)getObjectsModifiedByPath().get(object.getDharmaPath().toUpperCase());
            if(byPath != null && byPath.getDharmaUuid().equals(object.getDharmaUuid()))
                getObjectsModifiedByPath().remove(object.getDharmaPath().toUpperCase());

            // readXmlObject is called with close true, so the response stream is closed after
            // decoding.
            return (List<String>)readXmlObject(conn.getInputStream(), true);
        } catch(IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.DeleteError"), e);
        } finally {
            conn.release();
        }
    }

    /**
     * Asks the server to purge one uuid. Locally, the deletion is recorded only when the object is
     * in the connection cache, marked as non-recursive; an uncached uuid leaves the maps
     * unchanged.
     */
    public synchronized void purge(String uuid) throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=purge&uuid="+ StringUtils.urlEncode(uuid));
        conn.release();

        IDharmaObject object = connectionCache.getById(uuid);

        if(object != null) {
            getObjectsDeletedByUuid().put(object.getDharmaUuid(), new Pair<IDharmaObject, Boolean>(object, Boolean.FALSE));
        }
    }

    /**
     * Sends action=save rather than action=add, so the server handles it like a save; synchModify
     * and synchMove below do the same, and synchDelete maps to the ordinary delete.
     */
    public synchronized void synchAdd(IDharmaObject object, boolean secure) throws PersistenceException {
        save("", object, secure);
    }

    public synchronized void synchDelete(IDharmaObject object, boolean secure, boolean recurse) throws PersistenceException {
        delete("", object, secure, recurse);
    }

    public synchronized void synchModify(IDharmaObject object, boolean secure) throws PersistenceException {
        save("", object, secure);
    }

    public synchronized void synchMove(IDharmaObject object, boolean secure) throws PersistenceException {
        save("", object, secure);
    }

    /**
     * Replaces each deserialized object with the instance already cached under its uuid, so
     * callers share one object per uuid. Uncached objects are added to the cache and returned as
     * they are, and list order is kept. Example: with A cached as A' and B uncached, input [A, B]
     * returns [A', B] and caches B.
     */
    private List<IDharmaObject> getCachedObjects(List<IDharmaObject> list) {
        List<IDharmaObject> ret = new ArrayList<IDharmaObject>();
        for (IDharmaObject o : list) {
            IDharmaObject cachedObject = connectionCache.getById(o.getDharmaUuid());
            if(cachedObject == null) {
                cache(o);
                ret.add(o);
            } else {
                ret.add(cachedObject);
            }
        }

        return ret;
    }

    /**
     * flags is passed to the server unchanged. An empty reply gives an empty list; otherwise
     * references are resolved and the objects are merged with the cache.
     */
    public synchronized List<IDharmaObject> getAllByPath(String path, int flags) throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=getAllByPath&path=" + StringUtils.urlEncode(path) + "&flags=" + flags);
        DharmaObjectList list = null;
        try {
            InputStream s = conn.getInputStream();
            // getContentLength returns -1 when the header is missing or not numeric, so only an
            // explicit zero length skips decoding.
            if(conn.getContentLength() != 0) {
                list = (DharmaObjectList)getSerializer().read(new InputStreamXMLStore(s));
            }
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.ObjectsByPathError",path), e);
        } finally {
            conn.release();
        }

        if(list != null) {
            // Resolves references gathered during deserialization before the objects are merged
            // with the cache.
            getResolverFactory().resolveRefs();
            List<IDharmaObject> olist = getCachedObjects(list.getList());
            return olist;
        } else
            return new ArrayList<IDharmaObject>();
    }

    /**
     * Uses the cached copy when there is one, because refresh is false.
     */
    public synchronized IDharmaObject getById(String uuid, GetOptions options) throws PersistenceException, SecurityException {
        return getById(uuid, options, false);
    }

    /**
     * With refresh true, the uuid is first evicted from the local cache and the inherited
     * resolveById is told to refresh, so the object is fetched from the server again.
     */
    public synchronized IDharmaObject getById(String uuid, GetOptions options, boolean refresh) 
        throws PersistenceException, SecurityException {
        if(refresh)
            evictFromCache(uuid);

        IDharmaObject object =  resolveById(uuid, refresh);
        getResolverFactory().resolveRefs();
        // Applies the read check only when the options request it. Unreadable objects either raise
        // SecurityException or come back as null, depending on shouldThrowSecurityException.
        if(object != null && options.shouldSecureCheck() && !canRead(object)) {
            if(options.shouldThrowSecurityException()) {
                throw new SecurityException(Dharma.msg("Dharma.repo.HttpRepoConnection.ReadObjectError"));
            } else {
                object = null;
            }
        }
        return object;
    }

    /**
     * One request returns the object together with the objects it references; an empty reply gives
     * an empty list, and the result is merged with the connection cache like getAllByPath.
     */
    public synchronized List<IDharmaObject> getByIdAndReferences(String uuid, GetOptions options)
            throws PersistenceException, SecurityException {
        checkClosed();
        final HttpTransportConnection conn = execute("action=getByIdAndReferences&uuid=" + StringUtils.urlEncode(uuid));
        DharmaObjectList list = null;

        try {
            InputStream s = conn.getInputStream();
            if(conn.getContentLength() != 0) {
                list = (DharmaObjectList)getSerializer().read(new InputStreamXMLStore(s));
            }
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.ObjectByUUIDError", uuid), e);
        } finally {
            conn.release();
        }

        if(list != null) {
            getResolverFactory().resolveRefs();
            List<IDharmaObject> olist = getCachedObjects(list.getList());
            return olist;
        } else
            return new ArrayList<IDharmaObject>();
    }

    /**
     * Resolves through the inherited resolveByPath without refreshing, then applies the same
     * optional read check as getById.
     */
    public synchronized IDharmaObject getByPath(String path, GetOptions options)
            throws PersistenceException, SecurityException {
        checkClosed();

        IDharmaObject object = resolveByPath(path, false);
        getResolverFactory().resolveRefs();

        if(object != null && options.shouldSecureCheck() && !canRead(object)) {
            if(options.shouldThrowSecurityException()) {
                throw new SecurityException(Dharma.msg("Dharma.repo.HttpRepoConnection.ReadObjectError"));
            } else {
                object = null;
            }
        }
        return object;
    }

    /**
     * Posts the moved object with action=move, re-records it in the modified maps under its new
     * path, and, when the server knew its previous path, rewrites path referrers and records the
     * (old path, object) pair in the moved list.
     */
    public synchronized void move(final IDharmaObject object, boolean secure) throws PersistenceException {
        String fromPath = getCurrentPath(object.getDharmaUuid());

        RequestStreamer streamer = new XMLStoreStreamer() {
            protected void stream(XMLStore store) throws IOException {
                getSerializer().write(object, store, false);
            }
        };
        HttpTransportConnection conn = execute("POST", "text/xml; charset=utf-8", "action=move"+"&secure="+secure, streamer);
        conn.release();

        getObjectsModifiedByUuid().remove(object.getDharmaUuid());
        getObjectsModifiedByUuid().put(object.getDharmaUuid(), object);
        // Both calls use the object's current, destination path, so these lines replace the entry
        // at the new path only.
        getObjectsModifiedByPath().remove(object.getDharmaPath().toUpperCase());
        getObjectsModifiedByPath().put(object.getDharmaPath().toUpperCase(), object);

        // Unlike save, the move is recorded whenever a previous path exists, even if it equals the
        // new one.
        if(fromPath != null) {
            updatePathReferrers(fromPath, object);
            getObjectsMoved().add(new Pair<String, IDharmaObject>(fromPath, object));
        }
    }

    /**
     * Server-wide purge with no uuid; unlike purge(uuid), it changes no local maps.
     */
    public synchronized void purge() throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=purge");
        conn.release();
    }

    /**
     * Equivalent to getById with refresh true: local eviction followed by a fresh fetch.
     */
    public synchronized IDharmaObject refreshObject(String uuid, GetOptions options)
            throws PersistenceException {
        return getById(uuid, options, true);
    }

    /**
     * Evicts locally before telling the server, so the local cache is cleared even if the request
     * then fails.
     */
    public synchronized void evict(String uuid)
            throws PersistenceException {
        checkClosed();
        evictFromCache(uuid);
        HttpTransportConnection conn = execute("action=evict&uuid="+ StringUtils.urlEncode(uuid));
        conn.release();
    }

    /**
     * Evicts each uuid locally, then sends the whole set in one POST body as XStream XML instead
     * of one request per uuid.
     */
    public synchronized void evict(Set<String> uuids)
            throws PersistenceException {
        checkClosed();
        for (String uuid : uuids) {
            evictFromCache(uuid);
        }

        RequestStreamer streamer = new XmlObjectStreamer(uuids);
        HttpTransportConnection conn = execute("POST", "text/xml; charset=utf-8", "action=evict", streamer);
        conn.release();
    }

    public synchronized void reindex() throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=reindex");
        conn.release();
    }

    /**
     * The local transaction maps are cleared only after the server confirmed the rollback.
     */
    public synchronized void rollback() throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=rollback");
        conn.release();
        clearTxnMaps();
    }

    /**
     * Sends action=shutdown without checking whether the connection is closed.
     */
    public synchronized void shutdown() throws PersistenceException {
        HttpTransportConnection conn = execute("action=shutdown");
        conn.release();        
    }

    /**
     * The reply is parsed as Java properties text; a read failure reports the repository location
     * and the underlying message.
     */
    private synchronized Properties open() throws PersistenceException {
        checkClosed();
        Properties p = new Properties();
        HttpTransportConnection conn = execute("action=open");
        try {
            InputStream s = conn.getInputStream();
            p.load(s);
            s.close();
            return p;
        } catch(IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.CommunicationError", getLocation(), e.getLocalizedMessage()), e);
        } finally {
            conn.release();
        }
    }

    /**
     * Copies in chunks of at most 8192 bytes until read returns -1, then flushes. Neither stream
     * is closed. Example: a 20000-byte source normally arrives as 8192, 8192 and 3616 bytes.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
            byte[] buffer = new byte[8192];
            int len = 8192;

            while ((len = is.read(buffer, 0, 8192)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
    }

    /**
     * Shortest overload: no method, no content type and no body, with the instance timeouts, which
     * the transport sends as a GET.
     */
    protected HttpTransportConnection execute(String urlArgs) throws PersistenceException {
        return execute(urlArgs, connectTimeout, readTimeout);
    }

    /**
     * A null method name becomes a GET in HttpClientTransport, and a null streamer means no
     * request body.
     */
    protected HttpTransportConnection execute(String urlArgs, int connectTimeout, int readTimeout) throws PersistenceException {
        return execute(null, null, urlArgs, connectTimeout, readTimeout, null);
    }

    /**
     * Used by POST operations that keep the default connect and read timeouts.
     */
    protected HttpTransportConnection execute(
            String method, String contentType, String urlArgs,
            RequestStreamer requestStreamer) throws PersistenceException {
        return execute(method, contentType, urlArgs, connectTimeout, readTimeout, requestStreamer);
    }

    /**
     * Every overload ends here, so this is the single point where requests reach the transport.
     */
    protected HttpTransportConnection execute(
            String method, String contentType, String urlArgs, int connectTimeout, int readTimeout,
            RequestStreamer requestStreamer) throws PersistenceException {
        return transport.execute(method, contentType, urlArgs, connectTimeout, readTimeout, requestStreamer);
    }

    /**
     * Returning false means HttpClientTransport never enables chunked transfer, so POST bodies are
     * sent with the length of their buffered content.
     */
    protected boolean useChunking() {
        return false;
    }

    /**
     * Reads one Java-serialized object from an error body and throws in every branch: a String
     * becomes the message, a PersistenceException is rethrown unchanged, any other Exception is
     * wrapped, and anything else is reported through its toString. Only a null stream returns
     * normally.
     */
    static protected void checkForException(InputStream errStream) throws PersistenceException, IOException {
        if(errStream == null)
            return;

        ObjectInputStream stream = new ObjectInputStream(errStream);
        try {
            Object errObj = stream.readObject();
            if(errObj instanceof String)
                throw new PersistenceException((String)errObj);
            else if(errObj instanceof PersistenceException)
                throw (PersistenceException)errObj;
            else if(errObj instanceof Exception)
                throw new PersistenceException((Exception)errObj);
            else
                throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.Error", errObj.toString()));
        } catch (ClassNotFoundException e) {
            // An error object whose class is missing on this side cannot be reported as sent, so a
            // DharmaException is raised instead.
            throw new DharmaException(Dharma.msg("Dharma.repo.HttpRepoConnection.ReadResponseError"), e);
        } finally {
            // Close failures are ignored so they cannot replace the exception already being
            // thrown.
            try {
                errStream.close();
                if(null != stream)
                    stream.close();
            } catch(IOException ignore) {
                ;
            }
        }
    }


    /**
     * Copies the raw debug reply into the caller's stream without closing it, and does not require
     * the connection to be open.
     */
    public void dumpDebugInfo(OutputStream outputStream) throws PersistenceException {
        HttpTransportConnection conn = execute("action=debug");
        try {
            IOUtils.copy(conn.getInputStream(), outputStream);
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.DebugInfoError"), e);
        } finally {
            conn.release();
        }
    }
 
    /**
     * A read timeout of 0 is passed, which for socket timeouts means waiting without limit, since
     * a backup can take longer than readTimeout. The body is copied byte for byte into the given
     * file.
     */
    public synchronized void backup(File file) throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=backup", connectTimeout, 0);
        InputStream is;
        FileOutputStream s = null;
        try {
            is = conn.getInputStream();
            s = new FileOutputStream(file);
            copyStream(is, s);
            is.close();
            s.close();
        } catch(IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.RepoLockError"), e);
        } finally {
            // Also covers the case where copyStream fails before s.close runs, so the file handle
            // is not left open.
            Dharma.close(s);
            conn.release();
        }
    }

    /**
     * The server answers with one uuid per line. Each uuid is then loaded with SECURE_NO_THROW, so
     * objects that are missing or unreadable are silently left out. Example: three uuids in the
     * reply, one unreadable, yield two objects, at the cost of the list request plus up to three
     * loads.
     */
    public synchronized List<IDharmaObject> getReferrersToPath(String path)
            throws PersistenceException {
        checkClosed();
        List<String> refs = new ArrayList<String>();
        HttpTransportConnection conn = execute("action=getReferrersToPath&path="+ StringUtils.urlEncode(path));
        try {
            InputStream s = conn.getInputStream();
            // InputStreamReader without a charset uses the platform default encoding for these
            // reply lines.
            BufferedReader reader = new BufferedReader(new InputStreamReader(s));
            String line = null;
            while((line = reader.readLine()) != null)
                refs.add(line);
            s.close();
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.ReferersByPathError"), e);
        } finally {
            conn.release();
        }

        List<IDharmaObject> objects = new ArrayList<IDharmaObject>();
        for (String ref : refs) {
            IDharmaObject o = getById(ref, GetOptions.SECURE_NO_THROW);
            if(o != null)
                objects.add(o);
        }
        return objects;
    }

    /**
     * Returns the raw uuid lines without loading objects, so no security filtering is applied.
     */
    public synchronized List<String> getUuidReferrersToPath(String path)
            throws PersistenceException {
        checkClosed();
        List<String> refs = new ArrayList<String>();
        HttpTransportConnection conn = execute("action=getUuidReferrersToPath&path="+ StringUtils.urlEncode(path));
        try {
            InputStream s = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(s));
            String line = null;
            while((line = reader.readLine()) != null)
                refs.add(line);
            s.close();
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.ReferersByPathError"), e);
        } finally {
            conn.release();
        }

        return refs;
    }

    /**
     * Same one-uuid-per-line reply; recurse is forwarded so the server decides how far the
     * referrer search extends.
     */
    public List<String> getUuidReferrersToUuid(String uuid, boolean recurse)
            throws PersistenceException {
        checkClosed();
        List<String> refs = new ArrayList<String>();
        HttpTransportConnection conn = execute("action=getUuidReferrersToUuid&uuid="+ StringUtils.urlEncode(uuid) + "&recurse=" + recurse);
        try {
            InputStream s = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(s));
            String line = null;
            while((line = reader.readLine()) != null)
                refs.add(line);
            s.close();
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.ReferersByPathError"), e);
        } finally {
            conn.release();
        }

        return refs;
    }

    /**
     * Like getReferrersToPath but keyed by uuid: the uuid lines are loaded one by one, and
     * unreadable or missing objects are dropped.
     */
    public synchronized List<IDharmaObject> getReferrersToUuid(String uuid)
            throws PersistenceException {
        checkClosed();
        List<String> refs = new ArrayList<String>();
        HttpTransportConnection conn = execute("action=getReferrersToUuid&uuid="+ StringUtils.urlEncode(uuid));
        try {
            InputStream s = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(s));
            String line = null;
            while((line = reader.readLine()) != null)
                refs.add(line);
            s.close();
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.ReferersByPathError"), e);
        } finally {
            conn.release();
        }

        List<IDharmaObject> objects = new ArrayList<IDharmaObject>();
        for (String ref: refs) {
            IDharmaObject o = getById(ref, GetOptions.SECURE_NO_THROW);
            if(o != null)
                objects.add(o);
        }
        return objects;
    }

    /**
     * Forwards recurse and returns the server's reply lines unchanged, one entry per line.
     */
    public synchronized List<String> getReferencesOfUuid(String uuid, boolean recurse)
            throws PersistenceException {
        checkClosed();
        List<String> refs = new ArrayList<String>();
        HttpTransportConnection conn = execute("action=getReferencesOfUuid&uuid="+ StringUtils.urlEncode(uuid)+"&recurse="+recurse);
        try {
            InputStream s = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(s));
            String line = null;
            while((line = reader.readLine()) != null)
                refs.add(line);
            s.close();
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.ReferersByUUIDError"), e);
        } finally {
            conn.release();
        }

        return refs;
    }

    /**
     * Batch form: the set is posted as XStream XML under the action name also used by
     * getUuidReferrersToUuid, with the uuids in the body instead of a uuid parameter. The reply is
     * an XStream-encoded list.
     */
    @SuppressWarnings("unchecked")
	public synchronized List<String> getUuidReferrersToUuids(Set<String> uuids, boolean recurse)
    		throws PersistenceException {
    	checkClosed();
    	List<String> refs = new ArrayList<String>();
    	RequestStreamer streamer = new XmlObjectStreamer(uuids);
    	HttpTransportConnection conn = execute("POST", "text/xml; charset=utf-8", "action=getUuidReferrersToUuid&recurse="+recurse, streamer);
    	try {
    		InputStream s = conn.getInputStream();
    		refs = (List<String>)readXmlObject(s, true);
    		s.close();
    	} catch (IOException e) {
    		throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.ReferersByUUIDError"), e);
    	} finally {
    		conn.release();
    	}

    	return refs;
    }
    
    /**
     * Batch form of getReferencesOfUuid: the list is posted as XStream XML and the reply is an
     * XStream-encoded list of strings.
     */
    @SuppressWarnings("unchecked")
	public synchronized List<String> getReferencesOfUuids(List<String> uuids, boolean recurse)
		throws PersistenceException {
	checkClosed();
	List<String> refs = new ArrayList<String>();
	RequestStreamer streamer = new XmlObjectStreamer(uuids);
	HttpTransportConnection conn = execute("POST", "text/xml; charset=utf-8", "action=getReferencesOfUuids&recurse="+recurse, streamer);
	try {
		InputStream s = conn.getInputStream();
		refs = (List<String>)readXmlObject(s, true);
		s.close();
	} catch (IOException e) {
		throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.ReferersByUUIDError"), e);
	} finally {
		conn.release();
	}
	
	return refs;
    }

    /**
     * The initial empty list is replaced by the decoded reply; a decode failure throws instead of
     * returning it.
     */
    @SuppressWarnings("unchecked")
	public synchronized List<CommitInfo> getCommitInfo(List<String> uuids) throws PersistenceException {
	    checkClosed();
	    List<CommitInfo> result = Collections.emptyList();
	    RequestStreamer streamer = new XmlObjectStreamer(uuids);
	    HttpTransportConnection conn = execute("POST", "text/xml; charset=utf-8", "action=getCommitInfo", streamer);
	    try {
		    InputStream s = conn.getInputStream();
		    result = (List<CommitInfo>)readXmlObject(s, true);
		    s.close();
	    } catch (IOException e) {
		    throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.GetCommitInfoError"), e);
	    } finally {
	        conn.release();
	    }
	
	    return result;
	}

    /**
     * Hook used by the inherited resolve logic. A reply with Content-Length 0 means the server has
     * no such object and yields null; otherwise one object is read with the Dharma XML serializer.
     * refresh is passed on to the server.
     */
    @Override
    protected IDharmaObject _getById(String uuid, boolean refresh) throws PersistenceException {
        checkClosed();
        IDharmaObject object = null;
        HttpTransportConnection conn = execute("action=get&uuid=" + StringUtils.urlEncode(uuid) + "&refresh=" + refresh);
        try {
            InputStream s = conn.getInputStream();
            // Returning inside try still runs the finally block, so the connection is released on
            // this path as well.
            if(conn.getContentLength() == 0)
                return null;
            XMLStore store = new InputStreamXMLStore(s);
            object = getSerializer().read(store);
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.ObjectByUUIDError", uuid), e);
        } finally {
            conn.release();
        }

        return object;
    }

    /**
     * Fetches summaries for all objects in one reply, a map from uuid to ObjectSummary sent as
     * GZIP-compressed Java serialization.
     */
    public synchronized Map<String, ObjectSummary> getMetaDataById(boolean returnSealed)
    		throws PersistenceException {
    	checkClosed();
    	HttpTransportConnection conn = execute("action=getMetaDataById&returnSealed="+returnSealed);
    	try {
    		@SuppressWarnings("unchecked")
			Map<String, ObjectSummary> info = (Map<String, ObjectSummary>)readSerializedObject(conn);
    		return info;
    	} finally {
    		conn.release();
    	}
    }

	/**
	 * Delegates with resolvePath set to true.
	 */
	public synchronized ObjectSummary getMetaDataById(String uuid)
		throws PersistenceException {
	return _getMetaDataById(uuid, true);
	}

    /**
     * Sends only the uuid; the reply is a single serialized ObjectSummary.
     */
    @Override
    protected ObjectSummary _getMetaDataById(String uuid, boolean resolvePath) throws PersistenceException {
        checkClosed();
        StringBuffer args = new StringBuffer();
        args.append("action=getMetaDataById&uuid="+ StringUtils.urlEncode(uuid));

        HttpTransportConnection conn = execute(args.toString());
        try {
            ObjectSummary info = (ObjectSummary)readSerializedObject(conn);
            return info;
        } finally {
            conn.release();
        }
    }

	public synchronized ObjectSummary getMetaDataByPath(String path)
		throws PersistenceException {
		return _getMetaDataByPath(path);
	}

	/**
	 * Path counterpart of _getMetaDataById; the path is URL-encoded into the query.
	 */
	protected synchronized ObjectSummary _getMetaDataByPath(String path)
		throws PersistenceException {
		checkClosed();
		StringBuffer args = new StringBuffer();
		args.append("action=getMetaDataByPath&path="+ StringUtils.urlEncode(path));

		HttpTransportConnection conn = execute(args.toString());
		try {
			ObjectSummary info = (ObjectSummary)readSerializedObject(conn);
			return info;
		} finally {
			conn.release();
		}
	}

    /**
     * The server only gets a boolean: POPULATE_COMMENTS sends true and any other option, including
     * null, sends false. The reply is a serialized LinkedList of summaries.
     */
    public synchronized LinkedList<ObjectSummary> getAllMetaDataById(String uuid, Connection.GetMetaDataOptions option)
    		throws PersistenceException {
    	checkClosed();
    	@SuppressWarnings(value = "fallthrough")
		boolean populateComments = (option == Connection.GetMetaDataOptions.POPULATE_COMMENTS);
    	
    	HttpTransportConnection conn = execute("action=getAllMetaDataById&uuid="+ StringUtils.urlEncode(uuid)+
    			"&populateComments="+populateComments);
    	try {
    		@SuppressWarnings("unchecked")
			LinkedList<ObjectSummary> info = (LinkedList<ObjectSummary>)readSerializedObject(conn);
    		return info;
    	} finally {
    		conn.release();
    	}
    }
 
    public synchronized List<ObjectSummary> getMetaDataInPath(String path)
    		throws PersistenceException {
    	return _getMetaDataInPath(path);
    }
    
    /**
     * Reply is a serialized list of summaries for the given path.
     */
    protected synchronized List<ObjectSummary> _getMetaDataInPath(String path)
    		throws PersistenceException {
    	checkClosed();
    	HttpTransportConnection conn = execute("action=getMetaDataInPath&path="+ StringUtils.urlEncode(path));
    	try {
    		@SuppressWarnings("unchecked")
			List<ObjectSummary> info = (List<ObjectSummary>)readSerializedObject(conn);
    		return info;
    	} finally {
    		conn.release();
    	}
    }

    public synchronized List<ObjectSummary> getChildMetaDataByPath(String path, boolean includeDeleted)
        throws PersistenceException {
        return _getChildMetaDataByPath(path, includeDeleted);
    }

    /**
     * includeDeleted is forwarded, so the server decides whether deleted children appear in the
     * serialized list.
     */
    protected synchronized List<ObjectSummary> _getChildMetaDataByPath(String path, boolean includeDeleted)
        throws PersistenceException {
        checkClosed();
        StringBuffer args = new StringBuffer();
        args.append("action=getChildMetaDataByPath&path="+ StringUtils.urlEncode(path)+"&includeDeleted="+includeDeleted);

        HttpTransportConnection conn = execute(args.toString());
        try {
            @SuppressWarnings("unchecked")
            List<ObjectSummary> info = (List<ObjectSummary>)readSerializedObject(conn);
            return info;
        } finally {
            conn.release();
        }
    }

    /**
     * Paging values go to the server unchanged: startIndex 100 and chunkSize 50 produce
     * "action=getDeletedObjects&startIndex=100&chunkSize=50&resolvePath=…&sorted=…", and the
     * server selects that window.
     */
    public synchronized List<ObjectSummary> getDeletedObjects(int startIndex, int chunkSize, boolean resolvePath, boolean sorted)
            throws PersistenceException {
        checkClosed();

        StringBuffer args = new StringBuffer();
        args.append("action=getDeletedObjects&startIndex=");
        args.append(startIndex);
        args.append("&chunkSize=");
        args.append(chunkSize);
        args.append("&resolvePath=");
        args.append(resolvePath);
        args.append("&sorted=");
        args.append(sorted);


        HttpTransportConnection conn = execute(args.toString());
        try {
            @SuppressWarnings("unchecked")
            List<ObjectSummary> info = (List<ObjectSummary>)readSerializedObject(conn);
            return info;
        } finally {
            conn.release();
        }
    }


    /**
     * Decodes one GZIP-compressed Java-serialized object from the response body. A
     * PersistenceException in the body is how the server reports failures, so it is rethrown here.
     * I/O and class-loading errors are wrapped in PersistenceException.
     */
    private static Object readSerializedObject(HttpTransportConnection conn) throws PersistenceException {
    	ObjectInputStream is = null;
    	try {
    		is = new ObjectInputStream(new GZIPInputStream(conn.getInputStream()));
    		Object o = is.readObject();
    		if(o instanceof PersistenceException)
    		    throw (PersistenceException)o;
    		return o;
    	} catch (IOException ioe) {
    		throw new PersistenceException(ioe);
    	} catch (ClassNotFoundException e) {
    		throw new PersistenceException(e);
    	} finally {
    		Dharma.close(is);
    	}
    }

    /**
     * Write-side counterpart of readSerializedObject: one Java object serialized through a GZIP
     * layer onto os, with the stream passed to Dharma.close in finally.
     */
    public static void writeSerializedObject(OutputStream os, Object object) throws IOException {
    	ObjectOutputStream oos = null;
    	try {
    		oos = new ObjectOutputStream(new GZIPOutputStream(os));
    		oos.writeObject(object);
    	} finally {
    		Dharma.close(oos);
    	}

    }

    public synchronized List<ObjectSummary> getChildMetaDataById(String uuid, boolean includeDeleted)
        throws PersistenceException {
        return _getChildMetaDataById(uuid, includeDeleted);
    }

    /**
     * Uuid counterpart of _getChildMetaDataByPath, forwarding includeDeleted.
     */
    protected synchronized List<ObjectSummary> _getChildMetaDataById(String uuid, boolean includeDeleted)
        throws PersistenceException {
        checkClosed();
        StringBuffer args = new StringBuffer();
        args.append("action=getChildMetaDataById&uuid="+ StringUtils.urlEncode(uuid)+"&includeDeleted="+includeDeleted);

        HttpTransportConnection conn = execute(args.toString());
        try {
            @SuppressWarnings("unchecked")
			List<ObjectSummary> info = (List<ObjectSummary>)readSerializedObject(conn);
            return info;
        } finally {
            conn.release();
        }
    }

    /**
     * Returns the live response body and does not release the request on success, so the pooled
     * connection stays tied to the returned stream until the caller finishes with it. Only a
     * failure to obtain the stream releases it here.
     */
    public synchronized InputStream getFileStream(String path) throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=getFileStream&path="+ StringUtils.urlEncode(path));
        try {			
            return conn.getInputStream();
        } catch (IOException e) {
            conn.release();
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.InputStreamByPathError",path), e);
        }
    }


    /**
     * The location from the open parameters, also used in thread names and error messages.
     */
    public String getLocation() {
        return openParams._location;
    }

    /**
     * Returns quietly when the connection is closed. Any failure, including a broken connection or
     * an unexpected reply type, is caught and logged at debug level, so the keep-alive loop never
     * dies from a ping error.
     */
    public void ping() {
        try {
            checkClosed();
        } catch (PersistenceException e) {
            return;
        }

        try {
            HttpTransportConnection conn = execute("action=ping");
            ObjectInputStream inStream = null;

            try {
                // The ping reply is a plain Java-serialized String, without the GZIP layer used by
                // readSerializedObject.
                inStream = new ObjectInputStream(conn.getInputStream());
                String pingResponse = (String)inStream.readObject();
                if(!pingResponse.equals(PING_ALIVE_RESPONSE))
                    _log.warn(getLocation()+" did not return the expected ping response");
            } catch (ClassNotFoundException ex) {
                throw new DharmaException(Dharma.msg("Dharma.repo.HttpRepoConnection.InternalPingFailedError"));
            } finally {
                Dharma.close(inStream);
                conn.release();
            }
        } catch (Exception e) {
            _log.debug(Dharma.msg("Dharma.repo.HttpRepoConnection.PingFailedError", getLocation()));
        }
    }

    /**
     * Daemon thread, so it never keeps the JVM alive; it is given maximum priority.
     */
    private static class KeepAliveThread extends Thread {
        private HttpRepoConnection conn;

        private KeepAliveThread(HttpRepoConnection conn) {
            super(conn.getLocation()+" Keep Alive");
            setDaemon(true);
            setPriority(Thread.MAX_PRIORITY);
            this.conn = conn;
        }

        /**
         * Loops until the connection is closed: it pings, then waits keepAliveFrequency
         * milliseconds on its own monitor. close calls notify to cut the wait short, and an
         * interrupt ends the thread.
         */
        public void run() {
            while(true) {
                // The monitor is held during the ping, and wait releases it, so close's
                // synchronized notify can only get in while this thread is waiting or between
                // iterations.
                synchronized(this) {
                    if(conn.closed.get())
                        return;

                    conn.ping();

                    try {
                        wait(conn.keepAliveFrequency);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Keeps pinned entries on both sides.
     */
    public synchronized void clearCache() {
        clearCache(false);
    }

    /**
     * Clears the local cache first. A failed server request is only logged, so callers never see
     * an exception from this method.
     */
    public synchronized void clearCache(boolean clearPinned) {
        super.clearCache(clearPinned);

        try {
            HttpTransportConnection conn = execute("action=clearCache&clearPinned="+clearPinned);
            conn.release();
        } catch (Exception e) {
            _log.warn("Unable to clear cache", e);
        }
    }

    /**
     * Returns the server's one-uuid-per-line reply for the given uuid without loading any objects.
     */
    public synchronized List<String> getUuidReferences(String uuid)
            throws PersistenceException {
        checkClosed();
        List<String> refs = new ArrayList<String>();
        HttpTransportConnection conn = execute("action=getUuidReferences&uuid="+ StringUtils.urlEncode(uuid));
        try {
            InputStream s = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(s));
            String line = null;
            while((line = reader.readLine()) != null)
                refs.add(line);
            s.close();
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.RefByUUIDError"), e);
        } finally {
            conn.release();
        }
        return refs;
    }

    /**
     * Takes a uuid, despite returning path references, and returns the reply lines unchanged.
     */
    public synchronized List<String> getPathReferences(String uuid)
            throws PersistenceException {
        checkClosed();
        List<String> refs = new ArrayList<String>();
        HttpTransportConnection conn = execute("action=getPathReferences&uuid="+ StringUtils.urlEncode(uuid));
        try {
            InputStream s = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(s));
            String line = null;
            while((line = reader.readLine()) != null)
                refs.add(line);
            s.close();
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.RefByUUIDError"), e);
        } finally {
            conn.release();
        }
        return refs;
    }

    /**
     * Reads only the first reply line. An empty body makes readLine return null, which save and
     * move treat as the object having no current path.
     */
    public synchronized String getCurrentPath(String uuid)
            throws PersistenceException {
        checkClosed();
        String path = null;
        HttpTransportConnection conn = execute("action=getCurrentPath&uuid="+ StringUtils.urlEncode(uuid));
        try {
            InputStream s = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(s));
            path = reader.readLine();
            s.close();
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.RefByUUIDError"), e);
        } finally {
            conn.release();
        }
        return path;
    }

	public String getUuidForPath(String path) throws PersistenceException {
		return _getUuidForPath(path);
	}
	
	/**
	 * Same one-line format as getCurrentPath; an empty reply yields null.
	 */
	protected String _getUuidForPath(String path) throws PersistenceException {
		checkClosed();
		String uuid = null;
		HttpTransportConnection conn = execute("action=getUuidForPath&path="+ StringUtils.urlEncode(path));
		try {
			InputStream s = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(s));
			uuid = reader.readLine();
			s.close();
		} catch (IOException e) {
			throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.RefByUUIDError"), e);
		} finally {
			conn.release();
		}
		return uuid;
	}

    /**
     * Refuses only when all three hold: the user is not an administrator, cannot promote, and the
     * property is true, which is the default when absent. Example: an ordinary user with the
     * property unset gets false; with the property "false" the same user gets true.
     */
    public boolean allowDirectConnection(DharmaAuthentication auth) {
        if(!auth.isAdministrator() && !AclUtils.canPromote(auth)
                && Boolean.parseBoolean(properties.getProperty(DIRECT_CONNECT_ADMIN_ONLY_PROP, "true")))
            return false;

        return true;
    }

    /**
     * True when any one of these holds: the user is an administrator, the property is "false", or
     * the user can promote. With the default "true" only administrators and promoters may publish.
     */
    public boolean canPublish(DharmaAuthentication auth) {
        boolean isPromoterPublishOnly = Boolean.parseBoolean(properties.getProperty(REPO_PROMOTER_PUBLISH_ONLY, "true"));
        return (auth.isAdministrator() || !isPromoterPublishOnly || AclUtils.canPromote(auth));
    }

    /**
     * The criteria string is URL-encoded and evaluated by the server. A zero-length reply gives an
     * empty list; otherwise the objects are resolved and merged with the cache like getAllByPath.
     */
    public List<IDharmaObject> searchObjects(String criteria) throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=searchObjects&criteria="+ StringUtils.urlEncode(criteria));
        DharmaObjectList list = null;

        try {
            InputStream s = conn.getInputStream();
            if(conn.getContentLength() == 0)
                return new ArrayList<IDharmaObject>();
            XMLStore store = new InputStreamXMLStore(s);
            list = (DharmaObjectList)getSerializer().read(store);
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.SearchError", criteria), e);
        } finally {
            conn.release();
        }

        if(list != null) {
            getResolverFactory().resolveRefs();
            List<IDharmaObject> olist = getCachedObjects(list.getList());
            return olist;
        } else
            return new ArrayList<IDharmaObject>();
    }


    /**
     * Document search results come back as a single XStream-encoded RepoSearchResults.
     */
    public RepoSearchResults searchDocuments(String criteria) throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=searchDocuments&criteria="+ StringUtils.urlEncode(criteria));

        try {
            return (RepoSearchResults)readXmlObject(conn.getInputStream(), true);
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.SearchError", getLocation()), e);
        } finally {
            conn.release();
        }
    }

	/**
	 * Reads an XStream-encoded list of object states without checking whether the connection is
	 * closed.
	 */
	public List<ObjectState> getOrphanedObjectStates() throws PersistenceException {
		HttpTransportConnection conn = execute("action=getOrphanedObjectStates");
		try {
			return (List<ObjectState>)readXmlObject(conn.getInputStream(), true);
		} catch (IOException e) {
			throw new PersistenceException(e);
		} finally {
			conn.release();
		}
	}

    /**
     * Wraps the uuids and the commit context in one CommitCommand body. commitCleanup runs in
     * finally, so once the request has succeeded it runs even when decoding the returned checkout
     * list fails.
     */
    public synchronized List<Checkout> checkin(List<String> uuids, boolean revert, boolean force, CommitContext checkinContext) throws PersistenceException {
        checkClosed();
        CommitCommand command = new CommitCommand(uuids, checkinContext);
        RequestStreamer streamer = new XmlObjectStreamer(command);
        HttpTransportConnection conn = execute(
            "POST",
            "text/xml; charset=utf-8",
            "action=checkin&revert="+revert+"&force="+force,
            streamer);
        try {
            return (List<Checkout>)readXmlObject(conn.getInputStream(), true);
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.CheckinError"), e);
        } finally {
            commitCleanup();
            conn.release();
        }
    }

    /**
     * All flags are passed in the query string and the uuids in the XStream body; the reply is the
     * resulting list of Checkout records.
     */
    public synchronized List<Checkout> checkout(List<String> uuids, boolean recurse, boolean force, boolean checkoutSealed, boolean ignoreCheckoutFailures)
        throws PersistenceException {
        checkClosed();
        RequestStreamer streamer = new XmlObjectStreamer(uuids);
        HttpTransportConnection conn = execute(
            "POST",
            "text/xml; charset=utf-8",
            "action=checkout&recurse="+recurse+"&force="+force+"&checkoutSealed="+checkoutSealed+"&ignoreCheckoutFailures="+ignoreCheckoutFailures,
            streamer);
        try {
            return (List<Checkout>)readXmlObject(conn.getInputStream(), true);
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.UUIDCheckoutError"), e);
        } finally {
            conn.release();
        }
    }

    /**
     * The reply is a sequence of XStream documents on one stream. Progress messages are forwarded
     * to the monitor, a List becomes the result, an Exception object is rethrown, and an EndStream
     * marker or a null document ends reading. If no list arrives, the initial empty list is
     * returned.
     */
    public List<Checkout> workspaceCheckout(List<String> uuids, boolean recurse, boolean force, boolean checkoutSealed, boolean ignoreCheckoutFailures, IProgressMonitor progress)
        throws PersistenceException {
        checkClosed();
        RequestStreamer streamer = new XmlObjectStreamer(uuids);
        HttpTransportConnection conn = execute(
            "POST",
            "text/xml; charset=utf-8",
            "action=workspaceCheckout&recurse="+recurse+"&force="+force+"&checkoutSealed="+checkoutSealed+"&ignoreCheckoutFailures="+ignoreCheckoutFailures,
            streamer);
        try {
            List<Checkout> cos =  new ArrayList<Checkout>();

            InputStream is = null;
            try {
                is = conn.getInputStream();
                Object o = null;
                do {
                    // close is false so the stream stays open for the next document; each call
                    // wraps a fresh decoder around the same stream.
                    o = readXmlObject(is, false);
                    if(o instanceof IProgressMonitor.ProgressMessage) {
                        ((IProgressMonitor.ProgressMessage)o).forward(progress);
                    } else if(o instanceof List) {
                        cos = (List)o;
                    } else if(o instanceof Exception) {
                        // Exceptions sent by the server arrive as objects in the stream. A
                        // PersistenceException passes through the catch below unchanged, while any
                        // other exception is wrapped.
                        throw (Exception)o;
                    } else if(o instanceof EndStream) {
                        break;
                    }
                } while(o != null);
            } finally {
                Dharma.close(is);
            }

            return cos;
        } catch (PersistenceException e) {
            throw e;
        } catch(Exception e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.UUIDCheckoutError"), e);
        }
    }

    /**
     * Reads the same multi-document stream as workspaceCheckout. Progress is forwarded only when
     * the parameters carry a monitor, and the result stays null if the stream ends without a
     * CheckinResponse.
     */
    public CheckinResponse workspaceCheckin(CheckinRequest.CheckinParameters parms) throws PersistenceException {
        checkClosed();
        RequestStreamer streamer = new XmlObjectStreamer(parms);
        HttpTransportConnection conn = execute(
            "POST",
            "text/xml; charset=utf-8",
            "action=workspaceCheckin",
            streamer);

        try {
            CheckinResponse response = null;
            InputStream is = null;
            try {
                is = conn.getInputStream();
                Object o = null;
                do {
                    o = readXmlObject(is, false);
                    if(o instanceof IProgressMonitor.ProgressMessage) {
                        if(parms.progressMonitor != null)
                            ((IProgressMonitor.ProgressMessage)o).forward(parms.progressMonitor);
                    } else if(o instanceof CheckinResponse) {
                        response = (CheckinResponse)o;
                    } else if(o instanceof Exception) {
                        throw (Exception)o;
                    } else if(o instanceof EndStream)
                        break;
                } while(o != null);
            } finally {
                Dharma.close(is);
            }
            return response;
        } catch(PersistenceException e) {
            throw e;
        } catch(Exception e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.CheckinError"), e);
        }
    }


    public synchronized Checkout getCheckout(String uuid) throws PersistenceException {
    	return _getCheckout(uuid);
    }
    
    /**
     * The reply is a single XStream-encoded Checkout for the uuid.
     */
    protected synchronized Checkout _getCheckout(String uuid) throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=getCheckout&uuid="+ StringUtils.urlEncode(uuid));
        try {
            return (Checkout)readXmlObject(conn.getInputStream(), true);
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.UUIDForCheckoutError", uuid), e);
        } finally {
            conn.release();
        }
    }

    /**
     * resolvePath is forwarded and the whole set of checkouts comes back as one XStream-encoded
     * Checkouts value.
     */
    public synchronized Checkouts getCheckouts(boolean resolvePath) throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=getCheckouts&resolvePath="+resolvePath);
        try {
            return (Checkouts)readXmlObject(conn.getInputStream(), true);
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.UUIDForCheckoutError"), e);
        } finally {
            conn.release();
        }
    }

    public synchronized ObjectState getObjectState(String uuid) throws PersistenceException {
    	return _getObjectState(uuid);
    }

    /**
     * The reply is a single XStream-encoded ObjectState.
     */
    public synchronized ObjectState _getObjectState(String uuid) throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=getObjectState&uuid="+ StringUtils.urlEncode(uuid));
        try {
            return (ObjectState)readXmlObject(conn.getInputStream(), true);
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.UUIDForCheckoutError", uuid), e);
        } finally {
            conn.release();
        }
    }

    /**
     * One parameter accepts either a uuid or a path, and the integer filter is passed through
     * unchanged for the server to apply.
     */
    public synchronized List<ObjectState> getChildObjectState(String uuidOrPath, int filter)
            throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=getChildObjectState&uuidOrPath="+ StringUtils.urlEncode(uuidOrPath)+
        		"&filter="+filter);
        try {
            return (List<ObjectState>)readXmlObject(conn.getInputStream(), true);
        } catch (IOException e) {
            throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.UUIDForCheckoutError", uuidOrPath), e);
        } finally {
            conn.release();
        }
    }

    /**
     * Sent as action=getMyCheckouts with the URL-encoded path; the reply is an XStream-encoded
     * Checkouts value.
     */
    public synchronized Checkouts getMyCheckoutsInPath(String path)
            throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=getMyCheckouts&path="+ StringUtils.urlEncode(path));
        try {
            return (Checkouts)readXmlObject(conn.getInputStream(), true);
        } catch (IOException e) {
            throw new PersistenceException(e);
        } finally {
            conn.release();
        }
    }

    /**
     * The decoded value is unboxed to boolean, so the server must reply with a non-null Boolean.
     */
    public synchronized boolean hasChangesCheckoutsInPath(String path)
            throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=hasChangesCheckoutsInPath&path="+ StringUtils.urlEncode(path));
        try {
            return (Boolean)readXmlObject(conn.getInputStream(), true);
        } catch (IOException e) {
            throw new PersistenceException(e);
        } finally {
            conn.release();
        }
    }

    public synchronized boolean hasCheckoutsByOthersInPath(String path)
            throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=hasCheckoutsByOthersInPath&path="+ StringUtils.urlEncode(path));
        try {
            return (Boolean)readXmlObject(conn.getInputStream(), true);
        } catch (IOException e) {
            throw new PersistenceException(e);
        } finally {
            conn.release();
        }
    }

    /**
     * XStream in NO_REFERENCES mode writes each shared object in full instead of as a
     * back-reference. Characters are encoded as UTF-16 into compressed blocks of 16 * 1024 = 16384
     * bytes. Every caller in this class passes close true, which closes the writer once the XML is
     * written.
     */
    public static void writeXmlObject(OutputStream outputStream, Object obj, boolean close) throws IOException {

        XStream xs = new XStream();
        xs.setMode(XStream.NO_REFERENCES);
        CompressedBlockOutputStream cos = new CompressedBlockOutputStream(outputStream, 16 * 1024);
        OutputStreamWriter os = new OutputStreamWriter(cos, "UTF-16");

        try {
            xs.toXML(obj, os);
        } finally {
            if(close)
                Dharma.close(os);
        }
    }

    /**
     * Mirror of writeXmlObject: undoes the compressed blocks, decodes UTF-16 and parses one
     * XStream document. With close false the input stream stays open for further documents.
     */
    public static Object readXmlObject(InputStream inputStream, boolean close) throws IOException {
        XStream xs = new XStream();
        xs.setMode(XStream.NO_REFERENCES);
        CompressedBlockInputStream cis = new CompressedBlockInputStream(inputStream);
        InputStreamReader is = new InputStreamReader(cis, "UTF-16");

        Object o = null;
        try {
            o =  xs.fromXML(is);
        } finally {
            if(close)
                Dharma.close(is);
        }

        return o;
    }

    protected DharmaPathReference getPathRef(String path) {
        return new DharmaPathReference(path);
    }

    public boolean useCheckout() {
        return useCheckout;
    }

    /**
     * Location plus servlet context, or the default remote context when none is set. getUrlStr
     * appends the query parameters directly after this string.
     */
    private String getUrl() {
        String context = openParams.getServletContext();
        return openParams.getLocation()+(context == null ? IConnectionFactory.PAS_STUDIO_REMOTE_CONTEXT : context);
    }

    /**
     * Null when the server's open properties have no repositoryId entry.
     */
    public String getRepositoryId() {
        return properties.getProperty(REPOSITORY_ID);
    }

    /**
     * Starts event polling on first use. A terminated thread cannot be restarted, so a new reader
     * replaces it. The server is told about the listener before it is registered locally. In
     * manage mode the reader is null and no polling starts.
     */
    public synchronized void addEventListener(RepoEventListener listener) throws PersistenceException  {
        if(eventReaderThread != null && !eventReaderThread.isAlive()) {
            if(eventReaderThread.getState() == Thread.State.TERMINATED)
                eventReaderThread = new EventReaderThread(this);
            eventReaderThread.start();
        }

        HttpTransportConnection conn = execute("action=listenerAdded");
        conn.release();
        super.addEventListener(listener);
    }

    /**
     * Long-polls the server with action=getEvents and no read timeout, firing each returned event
     * on the connection. The loop ends on shutdown, on socket errors or timeouts, and on
     * persistence errors such as checkClosed failing after close.
     */
    private static class EventReaderThread extends Thread {
        private AtomicBoolean shutdown = new AtomicBoolean();
        private HttpRepoConnection connection;
        /**
         * Holds the request currently in flight, so shutdown can abort it from another thread.
         */
        private AtomicReference<HttpTransportConnection> urlConn = new AtomicReference<HttpTransportConnection>();

        private EventReaderThread(HttpRepoConnection connection) {
            super(connection.getLocation() + " Event Reader");

            this.connection = connection;
        }

        public void run() {

            while(!shutdown.get()) {
                try {
                    connection.checkClosed();

                    // A read timeout of 0 lets the request wait as long as the server holds it
                    // open before it returns events.
                    HttpTransportConnection conn = connection.execute("action=getEvents", connection.connectTimeout, 0);
                    urlConn.set(conn);
                    List<RepoEvent> events = null;
                    try {
                        // Events are fired only after the finally block, so the connection is
                        // released before listener code runs.
                        events = (List<RepoEvent>)readXmlObject(conn.getInputStream(), true);
                    } finally {
                        conn.release();
                        urlConn.set(null);
                    }

                    // Events that arrive after shutdown was requested are dropped instead of being
                    // delivered.
                    if(events != null && !shutdown.get()) {
                        for (RepoEvent event : events) {
                            connection.fireEvent(event);
                        }
                    }
                } catch(SocketException e) {
                    return;
                } catch (SocketTimeoutException e) {
                    return;
                } catch (PersistenceException e) {
                    return;
                } catch (Throwable e) {
                    connection._log.warn(e);
                }
            }
        }

        /**
         * Sets the flag first, so the loop stops once the aborted request fails, then aborts that
         * request so a blocked read returns.
         */
        private void shutdown() {
            shutdown.set(true);
            HttpTransportConnection conn = urlConn.get();
            if(conn != null)
                conn.disconnect();
        }
    }

    /**
     * A new serializer is built on every call and bound to the current resolver factory.
     */
    public DharmaXMLSerializer getSerializer() {
        DharmaXMLSerializer serializer = new DharmaXMLSerializer(true);
        serializer.setResolverFactory(getResolverFactory());
        return serializer;
    }

    protected List<Document> findDocumentsForFields(List<Pair<String, String>> fields) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * The server switches snapshot first; local state is updated through the superclass only after
     * that succeeds.
     */
    public void setCurrentSnapshot(String snapshotUuid) throws PersistenceException {
        checkClosed();
        HttpTransportConnection conn = execute("action=setCurrentSnapshot&uuid="+ StringUtils.urlEncode(snapshotUuid));
        conn.release();
        super.setCurrentSnapshot(snapshotUuid);
    }

    public void saveSnapshot(RepoSnapshotInfo info) throws PersistenceException {
        RequestStreamer streamer =  new XmlObjectStreamer(info);
        HttpTransportConnection conn =
            execute(
                "POST",
                "text/xml; charset=utf-8",
                "action=saveSnapshot",
                streamer
            );
        conn.release();
    }

    /**
     * Sent to the server as action=removeSnapshot with the URL-encoded name.
     */
    public void deleteSnapshot(String name) throws PersistenceException {
        HttpTransportConnection conn = execute("action=removeSnapshot&name="+StringUtils.urlEncode(name));
        conn.release();
    }

    public void rollbackToSnapshot(String snapshot) throws PersistenceException {
        throw new RuntimeException("NOT IMPLEMENTED");
    }

    /**
     * Reads the snapshot list as one XStream-encoded value.
     */
    @SuppressWarnings({"unchecked"})
    public List<RepoSnapshotInfo> getSnapshots() throws PersistenceException {
        HttpTransportConnection conn = execute("action=getSnapshots");
        try {
            return (List<RepoSnapshotInfo>)readXmlObject(conn.getInputStream(), true);
        } catch(IOException e) {
            throw new PersistenceException(e);
        } finally {
            conn.release();
        }
    }

    /**
     * Posts the uuid set as XStream XML, written the same way XmlObjectStreamer would, and decodes
     * the reply as a tree of strings.
     */
    public TreeNode<String> getHierarchy(final Set<String> uuids) throws PersistenceException {
        checkClosed();

        RequestStreamer streamer =  new RequestStreamer() {
            public void stream(OutputStream os) throws IOException {
                writeXmlObject(os, uuids, true);
            }
        };
        HttpTransportConnection conn = execute(
            "POST",
            "text/xml; charset=utf-8",
            "action=getHierarchy",
            streamer);

        try {
            return (TreeNode<String>)readXmlObject(conn.getInputStream(), true);
        } catch(IOException e) {
            throw new PersistenceException(e);
        } finally {
            conn.release();
        }
    }


    /**
     * Per-request handle returned by a transport. Callers read the body through it and must call
     * release when done; disconnect aborts the request from another thread.
     */
    public static abstract class HttpTransportConnection {
        abstract int getStatusCode() throws IOException;
        abstract void release();
        abstract int getContentLength();
        abstract void disconnect();

        abstract InputStream getInputStream() throws IOException;
        abstract InputStream getErrorStream() throws IOException;

        abstract int getPort();
        abstract String getHost();
        abstract String getProtocol();
    }

    /**
     * Base class for transports. It holds the owning connection and builds request URLs; close
     * does nothing unless a subclass overrides it.
     */
    public static abstract class AbstractTransport {
        protected HttpRepoConnection repoConn;

        public AbstractTransport(HttpRepoConnection repoConn) {
            this.repoConn = repoConn;
        }

        public void close() {
        }

        public abstract HttpTransportConnection execute(
            String method, String contentType, String urlArgs,
            int connectTimeout, int readTimeout,
            RequestStreamer requestStreamer) throws PersistenceException;
            
        /**
         * Every request carries the connection id, client id and node id, then the action
         * arguments, then the workspace flag and the optional upgrade class, effective user and
         * snapshot. Example with "action=ping" and no optional values: base +
         * "connectionid=…&clientId=…&nodeId=…&action=ping&workspace=false".
         */
        public String getUrlStr(String urlArgs) {
            String urlStr = repoConn.getUrl()+"connectionid="+ StringUtils.urlEncode(repoConn.getConnectionId())+
                "&clientId="+StringUtils.urlEncode(clientId)+
                "&nodeId="+StringUtils.urlEncode(repoConn.nodeId)+"&"+urlArgs;

			if(repoConn.openParams.getUpgradeClass() != null)
				urlStr += "&upgradeClass="+repoConn.openParams.getUpgradeClass();
            
            urlStr += "&workspace="+repoConn.openParams.isWorkspace();

            if(repoConn.openParams.getEffectiveUser() != null)
                urlStr += "&effectiveUser="+StringUtils.urlEncode(repoConn.openParams.getEffectiveUser());

            if(repoConn.openParams.getSnapshot() != null)
                urlStr += "&snapshot="+StringUtils.urlEncode(repoConn.openParams.getSnapshot());
                
            return urlStr;
        }
    }

    /**
     * HttpClient-based transport. One client, created lazily, is shared by all requests of this
     * connection, including those of the keep-alive and event threads.
     */
    public static class HttpClientTransport extends AbstractTransport {

        private HttpClient httpClient;

        public HttpClientTransport(HttpRepoConnection repoConn) {
            super(repoConn);
        }

        /**
         * Synchronized so concurrent first requests create a single client. The pool allows up to
         * 10 connections per host, and both the pool wait and the connect timeout use the
         * connection's connectTimeout at the time of creation.
         */
        private synchronized HttpClient getHttpClient() {
            if(httpClient == null) {
                HttpClientParams params = new HttpClientParams();
                params.setConnectionManagerTimeout(repoConn.connectTimeout);
                params.setContentCharset("UTF-8");
                HttpConnectionManagerParams cmparms = new HttpConnectionManagerParams();
                cmparms.setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION, 10);
                cmparms.setConnectionTimeout(repoConn.connectTimeout);

                MultiThreadedHttpConnectionManager m = new MultiThreadedHttpConnectionManager();
                m.setParams(cmparms);

                httpClient = new HttpClient(params, m);
            }

            return httpClient;
        }

        /**
         * Builds the URL, sets readTimeout as the socket timeout, picks POST or GET, adds session
         * info and content type, and attaches the buffered body. It then runs the request and maps
         * error statuses to exceptions before returning a handle on success.
         */
        @Override
        public HttpTransportConnection execute(
                String methodStr, String contentType, String urlArgs,
                int connectTimeout, int readTimeout,
                RequestStreamer requestStreamer) throws PersistenceException {

            String urlStr = getUrlStr(urlArgs);

            HttpMethodParams params = new HttpMethodParams();
            params.setContentCharset("UTF-8");
            params.setSoTimeout(readTimeout);

            HttpMethod method = null;
            // Any value other than "POST", null included, produces a GET.
            if(StringUtils.equals(methodStr, "POST"))
                method = new PostMethod(urlStr);
            else
                method = new GetMethod(urlStr);

            method.setParams(params);


            // Without credentials, no session information is attached to the request.
            IDharmaAuthentication auth = repoConn.getCredentials();
            if(auth != null)
                AuthUtils.addSessionInfo(auth, method);
            if(contentType != null) {
                method.addRequestHeader("Content-Type", contentType);
                if(method instanceof PostMethod && repoConn.useChunking()) {
                    ((PostMethod)method).setContentChunked(true);
                }
            }

            // Only POST requests carry a body; a streamer passed with a GET is ignored.
            if(method instanceof PostMethod && requestStreamer != null) {
                // The whole body is serialized into memory first, so its length is known and the
                // request can be resent.
                try {
                    ((PostMethod)method).setRequestEntity(new BufferedRequestEntity(requestStreamer));
                } catch (IOException e) {
                    throw new PersistenceException(e);
                }
            }

            final HttpMethod fMethod = method;
            final HttpClient client = getHttpClient();

            try {

                // A 401 becomes an authentication error and a 502 or 503 a connection error. A 500
                // is handed to checkForException, which throws the server's serialized error. Any
                // other status, including other 4xx codes, returns a normal handle.
                int statusCode = client.executeMethod(method);
                if(statusCode == HttpStatus.SC_UNAUTHORIZED)
                    throw new PersistenceConnectionException(Dharma.msg("Dharma.repo.HttpRepoConnection.ConnectionAuthError",
                    		fMethod.getHostConfiguration().getProtocol().getScheme(),
                    		fMethod.getHostConfiguration().getHost(),
                    		Integer.toString(fMethod.getHostConfiguration().getPort())));

                else if (statusCode == HttpStatus.SC_BAD_GATEWAY || 
					statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE)
					throw new PersistenceConnectionException(Dharma.msg("Dharma.repo.HttpRepoConnection.ConnectionError",
					fMethod.getHostConfiguration().getProtocol().getScheme(),
					fMethod.getHostConfiguration().getHost(),
					Integer.toString(fMethod.getHostConfiguration().getPort())));                    
                else if(statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR)
                    HttpRepoConnection.checkForException(fMethod.getResponseBodyAsStream());

                // getInputStream and getErrorStream return the same response body, because
                // HttpClient exposes one body whatever the status.
                return new HttpTransportConnection() {
                    public int getStatusCode() {
                        return statusCode;
                    }

                    public InputStream getInputStream() throws IOException {
                        return fMethod.getResponseBodyAsStream();
                    }

                    public InputStream getErrorStream() throws IOException {
                        return fMethod.getResponseBodyAsStream();
                    }

                    public void disconnect() {
                        fMethod.abort();
                    }

                    String getHost() {
                        return fMethod.getHostConfiguration().getHost();
                    }

                    int getPort() {
                        return fMethod.getHostConfiguration().getPort();
                    }

                    String getProtocol() {
                        return String.valueOf(fMethod.getHostConfiguration().getProtocol());
                    }

                    // Returns -1 when the header is missing or not a number, which callers treat
                    // as "not empty".
                    int getContentLength() {
                        Header h = fMethod.getResponseHeader("Content-Length");
                        if(h == null)
                            return -1;
                        else {
                            try {
                                return Integer.valueOf(h.getValue()).intValue();
                            } catch (NumberFormatException nfe) {
                                return -1;
                            }
                        }
                    }

                    void release() {
                        fMethod.releaseConnection();
                    }
                };
            } catch (PersistenceException e) {
                // Each failure path releases the connection back to the pool. Network errors also
                // abort the method. HttpException and SocketException become connection
                // exceptions, while other I/O errors become plain persistence exceptions.
                fMethod.releaseConnection();
                throw e;
            } catch (HttpException e) {
                fMethod.releaseConnection();
                fMethod.abort();
                throw new PersistenceConnectionException(Dharma.msg("Dharma.repo.HttpRepoConnection.ContactError", repoConn.getLocation()), e);
            } catch (SocketException e) {
                fMethod.releaseConnection();
                fMethod.abort();
                throw new PersistenceConnectionException(Dharma.msg("Dharma.repo.HttpRepoConnection.ContactError", repoConn.getLocation()), e);
            } catch (IOException e) {
                fMethod.releaseConnection();
                fMethod.abort();
                throw new PersistenceException(Dharma.msg("Dharma.repo.HttpRepoConnection.ContactError", repoConn.getLocation()), e);
            }
        }

        /**
         * Does nothing if no request was ever made. Otherwise it closes idle pooled connections
         * and shuts the multithreaded manager down.
         */
        @Override
        public synchronized void close() {
            if(httpClient != null) {
                HttpConnectionManager m = httpClient.getHttpConnectionManager();
                if(m instanceof MultiThreadedHttpConnectionManager) {
                    m.closeIdleConnections(0);
                    ((MultiThreadedHttpConnectionManager)m).shutdown();
                }                
            }
        }
    }

    /**
     * Adapts the write side of XMLStore to a RequestStreamer: output goes through HttpXMLStore's
     * wrapper around the request stream, and reading is unsupported.
     */
    private static abstract class XMLStoreStreamer implements RequestStreamer {

        public void stream(OutputStream os) throws IOException {
            XMLStore store = new XMLStore() {
                protected InputStream getInputStream() throws IOException {
                    throw new UnsupportedOperationException();
                }

                @Override
                protected OutputStream getOutputStream() throws IOException {
                    return HttpXMLStore.getOutputStream(os);
                }

                public String getXMLSourceName() throws IOException {
                    return null;
                }
            };

            stream(store);
        }

        protected abstract void stream(XMLStore store) throws IOException;
    }

    /**
     * Sends any object as XStream XML in compressed blocks, using writeXmlObject.
     */
    private static class XmlObjectStreamer implements RequestStreamer {
        private Object obj;

        public XmlObjectStreamer(Object obj) {
            this.obj = obj;
        }

        public void stream(OutputStream os) throws IOException {
            writeXmlObject(os, obj, true);
        }
    }

    /**
     * Read-only XMLStore over a response body; the body is inflated as a deflate stream before the
     * serializer parses it.
     */
    private static class InputStreamXMLStore extends XMLStore {
        private InputStream is;

        public InputStreamXMLStore(InputStream is) {
            this.is = is;
        }

        protected InputStream getInputStream() throws IOException {
            return new InflaterInputStream(is);
        }

        protected OutputStream getOutputStream() throws IOException {
            throw new UnsupportedOperationException();
        }

        public String getXMLSourceName() throws IOException {
            return null;
        }
    }

    /**
     * Marker object a server puts in a multi-document reply to signal that no more documents
     * follow.
     */
    public static class EndStream {
    }
    /**
     * Runs the streamer once at construction into a growable in-memory buffer that starts at 16
     * KiB. The exact byte count becomes the content length, and the entity reports itself
     * repeatable because every write replays the same bytes.
     */
    private static class BufferedRequestEntity implements RequestEntity {
        private ByteArrayOutputStream buffer = null;
        public BufferedRequestEntity(RequestStreamer streamer) throws IOException {
            buffer = new ByteArrayOutputStream(16 * 1024);
            streamer.stream(buffer);
        }

        public long getContentLength() {
            return buffer.size();
        }

        private void bufferData() {
        }

        /**
         * Null here, so the Content-Type header set in execute applies.
         */
        public String getContentType() {
            return null;
        }

        public boolean isRepeatable() {
            return true;
        }

        /**
         * Each call copies the complete buffered body again, so a resent request carries identical
         * bytes.
         */
        public void writeRequest(OutputStream out) throws IOException {
            ByteArrayInputStream in = new ByteArrayInputStream(buffer.toByteArray());            
            IOUtils.copy(in, out);
        }
    }

    /**
     * Callback that writes a request body onto the given stream; BufferedRequestEntity calls it
     * once while building the request.
     */
    public static interface RequestStreamer {
        void stream(OutputStream os) throws IOException;
    }
}
