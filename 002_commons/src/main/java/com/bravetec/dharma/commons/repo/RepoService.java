/*
 * Keeps one process-wide registry of opened repositories, keyed by canonical location, and a map
 * of pending or finished connections for remote clients keyed by remote connection id. The static
 * open methods pass remote locations to an HTTP connection and local ones to openConnection.
 * openConnection reuses or creates the XMLPersistence for a location, and workspace connections
 * wrap a main local connection on it. The encrypt, decrypt and recrypt methods copy one repository
 * into another and write or delete a stamp file that isRepositoryEncrypted reads back. nodeFailure
 * queues a node id that a daemon thread drains through recoverNode, and wasClosed and wasShutdown
 * remove registry entries when repositories close.
 */
package com.bravetec.dharma.commons.repo;

import com.hp.dharma.eventchannel.Event;
import com.hp.dharma.eventchannel.EventChannel;
import com.hp.dharma.eventchannel.impl.EventChannelManagerImpl;
import com.hp.dharma.eventchannel.impl.SingletonEventChannelManagerFactory;
import com.hp.dharma.grid.Utils;
import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.IConnectionFactory.RepoOpenParams;
import com.bravetec.dharma.commons.repo.event.RepoEvent;
import com.bravetec.dharma.commons.repo.event.RepoNodeFailedEvent;
import com.bravetec.dharma.commons.repo.event.RepositoryModifiedEvent;
import com.bravetec.dharma.commons.security.DharmaAuthentication;
import com.bravetec.dharma.commons.security.EncryptorFactory;
import com.bravetec.dharma.commons.security.IDharmaAuthentication;
import com.bravetec.dharma.commons.security.IEncryptionService;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.FileUtils;
import com.bravetec.dharma.commons.util.NodeId;
import com.bravetec.dharma.commons.util.RCDefaults;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.dharma.commons.util.UUIDUtil;
import com.bravetec.dharma.commons.util.event.EventSink;
import com.bravetec.dharma.commons.util.spring.SpringFrameworkUtil;
import com.bravetec.dharma.commons.util.xml.ImportError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Static methods reach the single instance through sharedInstance(), so they all share its maps.
 * The repositories map is read and changed only while holding the instance monitor, through
 * synchronized methods or synchronized (service) blocks. remoteConnectionMap is a concurrent map
 * and is changed without that lock.
 */
public class RepoService {

    // RCDefaults key that overrides the default max history length
    private static final String REPO_MAX_HISTORY_LENGTH = "dharma.repo.max_history_length";

    /**
     * Shared by the static methods and by getNodeId; the recovery thread has its own logger.
     */
    static final transient Log log = LogFactory.getLog(RepoService.class);

    /**
     * A daemon timer, so it does not keep the JVM alive; wasClosed purges it so cancelled tasks
     * are dropped from its queue.
     */
    private transient Timer timer = new Timer("Repo Service", true);

    /**
     * Set lazily by sharedInstance(), either to the Spring bean "dharma.RepoService" or to a new
     * instance.
     */
    private static RepoService sharedInstance;

    /**
     * Static, so init() starts at most one recovery thread per loaded class, and only when the
     * grid is enabled.
     */
    private static transient NodeRecoveryThread recoveryThread;

    /**
     * Returned by getRepoData(false); unlike sharedData it is not used by node failure handling.
     */
    private RepoData nonSharedData = new RepoData();

    /**
     * Holds the node recovery queue and the per-repository lock managers, path references and
     * checkouts that getRepoData(true) hands out.
     */
    private RepoData sharedData = new RepoData();

    // map of local repo uri (e.g. file name) to the XMLPersistence instance for the repo
    private Map<String, XMLPersistence> repositories = new HashMap<String, XMLPersistence>();

    // map of remote connection IDs to connections
    private ConcurrentHashMap<String, Future<Connection>> remoteConnectionMap =
        new ConcurrentHashMap<String, Future<Connection>>();

    /**
     * Runs on every sharedInstance() call, which holds the class lock, so the null check creates
     * the recovery thread only once.
     */
    private void init() {
        if (Utils.isGridEnabled() && recoveryThread == null)
            recoveryThread = new NodeRecoveryThread(this);
    }

    /** Method to return set of clients currently connected to the server.
     * The sets contains instances of AbstractConnection objects.  This method will return an empty set if no clients are
     * connected.
     *
     */
    public Set<AbstractConnection> getClientsSet()
    {
        // Returns a new set each call, so callers may change it freely.
        HashSet<AbstractConnection> res = new HashSet<AbstractConnection>();
        
        // Iterating a ConcurrentHashMap tolerates entries being added or removed during the loop,
        // including removals caused by the close below.
        for (Map.Entry<String, Future<Connection>> entry : remoteConnectionMap.entrySet())
        {
        	Connection conn = null;
        	try
        	{
        		// Blocks until the connection for this entry has finished opening, because
        		// getConnectionForRemoteClient stores the future before running it.
        		conn = entry.getValue().get(); // wait for the remote conn initialization
        	}
        	catch(InterruptedException ie)
        	{
                log.warn("current thread got interrupted while iterating the remote connection map");
        		// Restores the interrupt flag so callers can still see it, then skips this entry
        		// instead of aborting the whole listing.
        		Thread.currentThread().interrupt();
        		continue;
        	}
        	catch(ExecutionException ee)
        	{
                // A failed open leaves only a failed future; the entry is logged and left out of
                // the result.
                log.error("got unexpected exception while iterating the remote connection map", ee.getCause());
        		continue;
        	}

            // Only workspace connections are reported; remote clients that hold a plain local
            // connection never show up in the set.
            if (conn instanceof WorkspaceConnection)
            {
            	// The source of a workspace connection is the main local connection it was built
            	// on (see openConnection), and that connection tracks the remote client's timeout.
            	LocalConnection localConn = (LocalConnection) ((WorkspaceConnection) conn).getSource();
            	// Timed-out clients are closed rather than returned, so listing the clients also
            	// prunes stale connections.
            	if (localConn.isRemoteConnTimedout())
            	{
            		try {
						conn.close();
					} catch (PersistenceException e) {
						log.warn("Unable to close connection", e);
					}
            	}
            	else
            	{
                    res.add((AbstractConnection)conn);
            	}
            }
        }
        return res;
    }
    
    /**
     * open a connection on the local store
     */
    private static Connection openConnection(RepoOpenParams openParams, String remoteConnectionId,
    		LocalConnection mainConnection) throws PersistenceException
    {
    	// All local opens go through this method; the service monitor taken below serializes
    	// lookup and creation of the XMLPersistence for a location.
    	RepoService service = sharedInstance();
        XMLPersistence persistence;
        LocalConnection local;
        boolean firstInstance = false;
        WorkspaceConnection workspaceConnection = null;

        synchronized (service) {
        	// Properties parsed from the location string are overridden by the open params: the
        	// read-only flag always, the encrypted flag when either side asks for it, and the
        	// password only when one is given.
        	RepoProperties props = extractProperties(openParams.getLocation());
        	props.setProperty(RepoProperties.PROPERTY.READ_ONLY.name, String.valueOf(openParams.isReadOnly()));
        	props.setProperty(RepoProperties.PROPERTY.ENCRYPTED.name, String.valueOf(openParams.isEncrypted() || props.isEncrypted()));
        	if (openParams.getEncryptPassword() != null)
            	props.setProperty(RepoProperties.PROPERTY.PASSWORD.name, openParams.getEncryptPassword());

        	try
        	{
        		// The history limit comes from RCDefaults, with 5000 passed as the fallback value;
        		// when no RCDefaults bean exists the exception is ignored and the property is left
        		// as parsed.
        		RCDefaults rcDefaults = RCDefaults.sharedInstance();
        		if (rcDefaults != null)
        			props.setProperty(RepoProperties.PROPERTY.MAX_HISTORY_LENGTH.name, rcDefaults.getProperty(REPO_MAX_HISTORY_LENGTH,"5000"));
        	} catch(NoSuchBeanDefinitionException nsbde) {}

            // Canonicalize the location so aliases of a repository map to the same instance.
            String location = props.getLocation();
            String canonicalizedPath;
            // Database and in-memory locations are used as given. Any other location is treated as
            // a file path and canonicalized, so "./repo" and its absolute form map to the same
            // XMLPersistence instance.
            if (location.startsWith("db:")) {
                canonicalizedPath = location;
            }
            else if (location.startsWith("mem:")) {
                canonicalizedPath = location;
            }
            else {
                canonicalizedPath = FileUtils.canonicalizePath(location);
            }
            // The canonical form is written back so the persistence and its connections see the
            // same key that the registry uses.
            props.setProperty(RepoProperties.PROPERTY.LOCATION.name, canonicalizedPath);

            persistence = service.repositories.get(canonicalizedPath);
            // The first opener of a location creates and registers the persistence; firstInstance
            // is passed to start() so only that connection does first-open work.
            if (persistence == null) {
                persistence = new XMLPersistence(service, props, openParams, mainConnection != null);
                service.repositories.put(canonicalizedPath, persistence);
                firstInstance = true;
            }
            // create connection before calling start
            local = persistence.createConnection(openParams, remoteConnectionId, mainConnection);

            // With a main connection the new local connection becomes the source of a
            // WorkspaceConnection, and the two are linked both ways.
            if (mainConnection != null)
            {
            	workspaceConnection = new WorkspaceConnection(local, mainConnection);
            	local.setWorkspace(workspaceConnection);
            }
        }

        // Cleanup and start run after the service monitor is released, so a slow start does not
        // block opens of other repositories.
        persistence.cleanupOldConnections(local);
        // Any failure while starting closes the half-opened connection. ImportError and other
        // throwables are wrapped in PersistenceException, and a PersistenceException is rethrown
        // unchanged.
        try {
        	local.start(service, firstInstance);
        }
        catch(ImportError err) {
        	local.close();
        	throw new PersistenceException(err);
        }
        catch(PersistenceException pe) {
        	local.close();
        	throw pe;
        }
        catch(Throwable t) {
        	local.close();
        	throw new PersistenceException(t);
        }

        log.debug("Opened persistence connection " + local.getConnectionId());
        // Callers get the plain local connection, or the workspace wrapper when a main connection
        // was supplied.
        if (mainConnection == null)
        	return local;
        return workspaceConnection;
    }

    /**
     * get a connection on the local store or a remote store depending
     * upon the location
     */
    public static Connection open(String location)
            throws PersistenceException {

    	// Opens with only a location: no credentials, password or upgrade class, and both flags
    	// false.
    	RepoOpenParams openParams = new RepoOpenParams(location, null, null, false, false, null, null);
        return open(openParams);
    }


    public static Connection open(String location, IDharmaAuthentication auth)
            throws PersistenceException {

    	// Same as open(String) but carries the credentials into the open params.
    	RepoOpenParams openParams = new RepoOpenParams(location, null, auth, false, false, null, null);
        return open(openParams, null);
    }

    public static Connection open(RepoOpenParams openParams)
            throws PersistenceException {
    	return open(openParams, null);
    }

    /** Return either a local or remote connection depending upon the properties specified
     * in the RepoOpenParams.
     */
    public static Connection open(RepoOpenParams openParams, String remoteConnectionId)
            throws PersistenceException {
        // Remote locations get a new HTTP connection on each call. Local ones go through the
        // shared registry.
        if (Repository.isRemote(openParams.getLocation())) {
        	return openRemoteConnection(openParams, remoteConnectionId);
        } else {
        	return openConnection(openParams, remoteConnectionId, null);
        }
    }

    /**
     * Builds the task that getConnectionForRemoteClient runs inside a FutureTask. The main
     * connection is always opened with the remote id, and a workspace connection is layered on top
     * when the params ask for one. The credentials are set on whichever connection is returned.
     */
    private static Callable<Connection> _getConnectionMaker(final RepoOpenParams openParams ,final String remoteConnectionId)
    {
        return new Callable<Connection>()
        {
			@Override
        	public Connection call() throws PersistenceException
        	{
            	Connection session = null;

            	LocalConnection mainConnection = (LocalConnection) openConnection(openParams, remoteConnectionId, null);
				if (openParams.isWorkspace())
					session = openWorkspaceConnection(remoteConnectionId, mainConnection);
				else
					session = mainConnection;

				session.setCredentials(openParams.getCredentials());
				return session;
        	}
        };
    }

    /** Get a connection for a remote client.  If an open connection does not exist for the
     * specified connectionId then if open param is true a new connection will be created using
     * the specified params. If open is false and no connection exists then null is returned.
     */
    public static Connection getConnectionForRemoteClient(boolean open, RepoOpenParams parms, String remoteConnectionId)
    	throws PersistenceException
    {
    	// The FutureTask stored in remoteConnectionMap makes concurrent requests for one id share
    	// a single open.
    	RepoService service = sharedInstance();

        Future<Connection> connFuture = service.remoteConnectionMap.get(remoteConnectionId);
        // For example, if two threads ask for id "c1" at once, putIfAbsent lets only one insert
        // its task. That thread runs the task itself, and the other receives the stored future and
        // waits on get().
        if (null == connFuture && open)
        {
            FutureTask<Connection> connCreationTask = new FutureTask<Connection>(_getConnectionMaker(parms,remoteConnectionId));
            connFuture = service.remoteConnectionMap.putIfAbsent(remoteConnectionId, connCreationTask);
            if (null == connFuture)
            {
            	connFuture = connCreationTask;
            	// The task runs on the calling thread. Any exception is captured in the future and
            	// comes out of get() below as an ExecutionException.
            	connCreationTask.run();
            }
        }
        try
        {
        	if (null == connFuture)
        	{
        		// A null future can only remain when open was false, because the open path always
        		// ends with a future.
        		assert !open;
        		return null;
        	}

        	// Blocks until the connection is ready, whether this thread or another thread created
        	// it.
        	return connFuture.get();
        }
    	catch(InterruptedException ie)
    	{
            log.warn("current thread got interrupted while opening a repository connection");
    		Thread.currentThread().interrupt();
    		// Interruption restores the flag and returns null, so null does not always mean that
    		// no connection exists.
    		return null;
    	}
    	catch(ExecutionException ee)
    	{
    		// PersistenceException from the open is rethrown to the caller; any other cause is
    		// logged and null is returned.
    		final Throwable cause = ee.getCause();
    		if (cause instanceof PersistenceException)
    			throw (PersistenceException)cause;
            log.error("got unexpected exception during call getConnectionForRemoteClient", cause);
    		return null;
    	}
    }

    /**
     * To open a workspace connection an IDharmaAuthentication or a LocalConnection on the repository
     * currently open must be passed.
     */
    public static WorkspaceConnection openWorkspaceConnection(String location, IDharmaAuthentication auth)
            throws PersistenceException {
        // The cast needs a local location, because open() returns an HTTP connection for remote
        // ones.
        LocalConnection mainConnection = (LocalConnection) open(location, auth);

        // Workspaces need a repository opened in checkout mode; the main connection this method
        // opened itself is closed before failing.
        if (!mainConnection.useCheckout()) {
            mainConnection.close();
            throw new PersistenceException("Can't open a workspace connection on a repository that is not opened for shared " +
            		"mode");
        }

        return (WorkspaceConnection)openWorkspaceConnection(null, mainConnection);
    }

    public static Connection openWorkspaceConnection(LocalConnection mainConnection)
            throws PersistenceException {

        // Unlike the overload above, the caller's connection is left open on failure, because the
        // caller owns it.
        if (!mainConnection.useCheckout()) {
            throw new PersistenceException("Can't open a workspace connection on a repository that is not opened for shared " +
            		"mode");
        }

        return openWorkspaceConnection(null, mainConnection);
    }

    public static WorkspaceConnection openWorkspaceConnection(String remoteConnectionId, LocalConnection mainConnection)
            throws PersistenceException {
        // A main connection opened on a snapshot cannot host a workspace.
        if (mainConnection.getOpenParams().getSnapshot() != null)
            throw new PersistenceException(Dharma.msg("Dharma.repo.RepoService.snapshot_on_workspace_error"));

        // get the properties from the main connection's location and add some others
        RepoProperties properties = new RepoProperties(mainConnection.getOpenParams().getLocation());

        // Only administrators may open a workspace on behalf of another user.
        String effectiveUser = mainConnection.getOpenParams().getEffectiveUser();
        // With no effective user the workspace belongs to the credentials' own name. A different
        // user needs administrator credentials: with credentials named "userA" and effective user
        // "userB", a non-administrator gets a SecurityException.
        if (effectiveUser == null)
            effectiveUser = mainConnection.getOpenParams().getCredentials().getQName();
        else if (
                (!mainConnection.getOpenParams().getCredentials().getQName().equals(effectiveUser)) &&
                (!((DharmaAuthentication)mainConnection.getOpenParams().getCredentials()).isAdministrator()) )
            throw new SecurityException(Dharma.msg("Dharma.repo.XMLPersistence.NonAdminOpenWorkspaceError"));

        // The workspace location is derived from the main repository's location and the effective
        // user, then written into copied properties, so the main connection's settings are carried
        // over.
        String repoLocation = mainConnection.getWorkspaceLocation(properties.getLocation(), effectiveUser);
        properties.setProperty(RepoProperties.PROPERTY.LOCATION.name, repoLocation);

        // The workspace reuses the main connection's credentials and upgrade class, and its client
        // node and session ids, so both connections belong to the same client session.
        RepoOpenParams workspaceOpenParams = new RepoOpenParams(properties.toString(), null,
                mainConnection.getOpenParams().getCredentials(), false, false, null,
                mainConnection.getOpenParams().getUpgradeClass());
        workspaceOpenParams.setClientNodeId(mainConnection.getOpenParams().getClientNodeId());
        workspaceOpenParams.setClientSessionId(mainConnection.getOpenParams().getClientSessionId());
        workspaceOpenParams.setEffectiveUser(effectiveUser);
        // Passing mainConnection makes openConnection return a WorkspaceConnection, so the cast
        // holds.
        Connection session = openConnection(workspaceOpenParams, remoteConnectionId, mainConnection);
        return (WorkspaceConnection)session;
    }

    /**
     * creates an encrypted copy of a repository.
     */
    public static synchronized void encryptRepository(Connection source, String newLocation, String context,
    		IDharmaAuthentication credentials, String repoPass, IProgressMonitor progressMonitor, String upgradeClass)
            throws PersistenceException {
        // Static synchronized methods hold the class lock, which sharedInstance() also takes. So
        // while a copy runs, other threads calling sharedInstance() or another encrypt or decrypt
        // method wait for it to finish.
        if (source == null)
        	throw new IllegalArgumentException(Dharma.msg("Dharma.repo.XMLPersistence.BadSourceRepoError"));

        if (StringUtils.isBlank(newLocation)) {
            throw new IllegalArgumentException(Dharma.msg("Dharma.repo.XMLPersistence.BlankEncryptedLocationEncryptRepoError"));
        }
        // The source connection's location decides the path; the remote path always throws
        // UnsupportedOperationException.
        if (Repository.isRemote(source.getLocation())) {
        	encryptRemoteRepo(source, newLocation, context, credentials, repoPass, progressMonitor);
        }
        else {
        	encryptLocalRepo(source, newLocation, context, credentials, repoPass, progressMonitor, upgradeClass);
        }
    }


    /**
     * creates an encrypted copy of a repository.
     * special handling for local vs. remote stores.
     */
    public static synchronized void encryptRepository(String location, String newLocation, String context,
            IDharmaAuthentication credentials, String repoPass, IProgressMonitor progressMonitor, String upgradeClass)
            throws PersistenceException {
        // Both locations must be non-blank before any repository is opened.
        if (StringUtils.isBlank(location))
        	throw new IllegalArgumentException(Dharma.msg("Dharma.repo.XMLPersistence.BlankLocationEncryptRepoError"));
        if (StringUtils.isBlank(newLocation))
        	throw new IllegalArgumentException(Dharma.msg("Dharma.repo.XMLPersistence.BlankEncryptedLocationEncryptRepoError"));

        // This variant opens the source itself; the Connection overload expects an open source.
        if (Repository.isRemote(location)) {
        	encryptRemoteRepo(location, newLocation, context, credentials, repoPass);
        }
        else {
        	encryptLocalRepo(location, newLocation, context, credentials, repoPass, progressMonitor, upgradeClass);
        }
    }

    /**
     * creates a decrypted copy of a repository.
     */
    public static synchronized void decryptRepository(Connection source, String newLocation,
    		String context, IDharmaAuthentication credentials, String repoPass, IProgressMonitor progressMonitor, String upgradeClass)
            throws PersistenceException {
    	// The source must be an open connection; a blank destination fails before anything is
    	// opened.
    	if (source == null)
    		throw new IllegalArgumentException(Dharma.msg("Dharma.repo.XMLPersistence.BadSourceRepoError"));
        if (StringUtils.isBlank(newLocation)) {
            throw new IllegalArgumentException(Dharma.msg("Dharma.repo.XMLPersistence.BlankDecryptedLocationDecryptRepoError"));
        }

        // Remote sources are not supported and throw UnsupportedOperationException.
        if (Repository.isRemote(source.getLocation())) {
        	decryptRemoteRepo(source, newLocation, context, credentials, repoPass);
        }
        else {
        	decryptLocalRepo(source, newLocation, context, credentials, repoPass, progressMonitor, upgradeClass);
        }
    }

    /**
     * creates a decrypted copy of a repository.
     * special handling for local vs. remote stores.
     */
    public static synchronized void decryptRepository(String location, String newLocation, String context,
    		IDharmaAuthentication credentials, String repoPass, IProgressMonitor progressMonitor, String upgradeClass)
            throws PersistenceException {
        // Same checks as encryptRepository(String...), but the local path opens the source as
        // encrypted with repoPass.
        if (StringUtils.isBlank(location)) {
            throw new IllegalArgumentException(Dharma.msg("Dharma.repo.XMLPersistence.BlankLocationDecryptRepoError"));
        }
        if (StringUtils.isBlank(newLocation)) {
            throw new IllegalArgumentException(Dharma.msg("Dharma.repo.XMLPersistence.BlankEncryptedLocationDecryptRepoError"));
        }

        // Remote locations throw UnsupportedOperationException.
        if (Repository.isRemote(location)) {
        	decryptRemoteRepo(location, newLocation, context, credentials, repoPass);
        }
        else {
        	decryptLocalRepo(location, newLocation, context, credentials, repoPass, progressMonitor, upgradeClass);
        }
    }

    /**
     * copies the content of an already open repository into another,
     * potentially new, repository encrypted with the destination password.
     */
    public static void recryptRepository(Connection source, String destLocation,
    		String destPassword, DharmaAuthentication auth, IProgressMonitor progressMonitor, String upgradeClass)
    		throws PersistenceException {

    	// Not synchronized, unlike the encrypt and decrypt methods, so concurrent recrypts are not
    	// serialized by this class.
    	if (source == null)
    		throw new IllegalArgumentException(Dharma.msg("Dharma.repo.XMLPersistence.NullSourceDecryptRepoError"));
    	if (StringUtils.isBlank(destLocation))
    		throw new IllegalArgumentException(Dharma.msg("Dharma.repo.XMLPersistence.BlankLocationTwoDecryptRepoError"));

    	// Both ends must be local, because the copy writes the stamp file straight into the
    	// destination's directory.
    	if (Repository.isRemote(source.getLocation())) {
            throw new UnsupportedOperationException(source.getLocation() + Dharma.msg("Dharma.repo.XMLPersistence.RemoteSourceError"));
        }
    	if (Repository.isRemote(destLocation)) {
            throw new UnsupportedOperationException(destLocation + Dharma.msg("Dharma.repo.XMLPersistence.RemoteDestError"));
        }

    	if (progressMonitor != null)
			progressMonitor.setProgressMessage(Dharma.msg("Dharma.repo.XMLPersistence.OpenConnection"));

        // The destination is opened writable and encrypted with destPassword, matching how
        // encryptLocalRepo opens its target.
        RepoOpenParams destFlags = new RepoOpenParams(destLocation, null, auth, false, true, destPassword, upgradeClass);
        Connection dest = open(destFlags);

        try {
			// Everything is copied before the stamp is written, so a failed copy leaves the
			// destination unstamped.
			RepoHelper.copyRepo(source, dest, progressMonitor);

	        if (progressMonitor != null)
				progressMonitor.setProgressMessage(Dharma.msg("Dharma.repo.XMLPersistence.StampRepo"));

	        createEncryptedStamp(dest.getLocation());
        } finally {
        	// The destination is closed even when the copy or the stamp fails; the source stays
        	// open for the caller.
        	dest.close();
        }
    }


    /**
     * decrypts an encrypted repository and re-encrypts the decrypted content
     * into another, potentially new repository.
     */
    public static void recryptRepository(String sourceLocation, String sourcePassword,
    		String destLocation, String destPassword, DharmaAuthentication auth, IProgressMonitor progressMonitor, String upgradeClass)
    		throws PersistenceException {

    	if (StringUtils.isBlank(sourceLocation))
    		throw new IllegalArgumentException(Dharma.msg("Dharma.repo.XMLPersistence.BlankLocationOneDecryptRepoError"));

    	if (StringUtils.isBlank(destLocation))
    		throw new IllegalArgumentException(Dharma.msg("Dharma.repo.XMLPersistence.BlankLocationTwoDecryptRepoError"));

        // Checked before opening, so an unsupported location opens nothing.
        if (Repository.isRemote(sourceLocation))
            throw new UnsupportedOperationException(sourceLocation + Dharma.msg("Dharma.repo.XMLPersistence.RemoteSourceError"));

        if (Repository.isRemote(destLocation))
            throw new UnsupportedOperationException(destLocation + Dharma.msg("Dharma.repo.XMLPersistence.RemoteDestError"));

        // The source is opened read-only and decrypted with sourcePassword, then handed to the
        // Connection overload.
        RepoOpenParams sourceFlags = new RepoOpenParams(sourceLocation, null, auth, true, true, sourcePassword, upgradeClass);
        Connection source = open(sourceFlags);

        try {
            recryptRepository(source, destLocation, destPassword, auth, progressMonitor, upgradeClass);
        } finally {
            // This overload opened the source, so it closes it here.
            source.close();
        }
    }

    /**
     * The exact text that createEncryptedStamp writes and isRepositoryEncrypted compares against.
     */
    private static final String ENCRYPTION_STAMP = "ENCRYPTED_REPOSITORY";
    private static final String REPOSITORY_META_FILE = "/repository.meta";
    /**
     * Resolved under the repository directory: location "/r" gives "/r/data/repository.meta".
     */
    private static final String REPOSITORY_META_PATH = "/data" + REPOSITORY_META_FILE;

    /**
     * Check whether the repository at this location is stamped encrypted.
     */
    public static boolean isRepositoryEncrypted(String location) {
        // Only local repositories have a stamp file to read.
        if (Repository.isRemote(location)) {
            // remote repositories are never reported as encrypted
            return false;
        }

        String metaFilePath = location + REPOSITORY_META_PATH;
        File file = new File(metaFilePath);
        try {
            // A missing stamp file means not encrypted; a decrypted copy has its file deleted, so
            // it reads as unencrypted.
            if (!file.exists()) {
                return false;
            }
            FileInputStream fis = new FileInputStream(file);
            // The file is read through the default encryption service rather than the repository
            // password, matching how createEncryptedStamp wrote it.
            IEncryptionService crypt = EncryptorFactory.getDefaultEncryptionServ();
            InputStreamReader isr = new InputStreamReader(crypt.getInputStream(fis));
            String stamp;
            try {
                char[] chrBuf = new char[512];
                StringBuffer buf = new StringBuffer(512);
                int read = 0;
                // Reads the whole decrypted content in 512-character chunks, so the stamp compared
                // below is the entire file.
                while ((read = isr.read(chrBuf)) >= 0) {
                    buf.append(chrBuf, 0, read);
                }
                stamp = buf.toString();
            } finally {
                isr.close();
            }
            // Anything other than an exact match, including an empty file, counts as not
            // encrypted.
            if (ENCRYPTION_STAMP.equals(stamp)) {
                return true;
            }
            return false;
        }
        catch (IOException ex) {
        	// Read errors are logged and treated as not encrypted rather than thrown.
        	log.error("failed to load encryption stamp file " + metaFilePath, ex);
            return false;
        }
    }

    /*
     * REMOTE REPOSITORY ENCRYPTION METHODS (not supported)
     */

	private static void encryptRemoteRepo(String location, String newLocation,
			String context, IDharmaAuthentication credentials, String repoPass)
			throws PersistenceException {
        // Every remote encryption request ends here with UnsupportedOperationException.
        throw new UnsupportedOperationException(Dharma.msg("Dharma.repo.XMLPersistence.NotImplementedError"));
	}

	private static void encryptRemoteRepo(Connection source, String newLocation,
			String context, IDharmaAuthentication credentials, String repoPass, IProgressMonitor progressMonitor)
			throws PersistenceException {
        // Every remote encryption request with an open source ends here with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException(Dharma.msg("Dharma.repo.XMLPersistence.NotImplementedError"));
	}

	/*
	 * LOCAL REPOSITORY ENCRYPTION METHODS
	 */

	private static void encryptLocalRepo(Connection clearRepo,
			String newLocation, String context,
			IDharmaAuthentication credentials, String repoPass, IProgressMonitor progressMonitor, String upgradeClass)
			throws PersistenceException {

	    // The target is opened encrypted with repoPass; if the location does not yet hold a
	    // repository, the open is expected to create it.
	    Connection encryptedRepo = open(new RepoOpenParams(newLocation, null, credentials, false, true, repoPass, upgradeClass));
	    try {
	        RepoHelper.copyRepo(clearRepo, encryptedRepo, progressMonitor);

	        // Now stamp the repository as encrypted.
	        if (progressMonitor != null)
	            progressMonitor.setProgressMessage(Dharma.msg("Dharma.repo.XMLPersistence.StampRepo"));

	        // Stamping after the copy marks the new location as encrypted for
	        // isRepositoryEncrypted.
	        createEncryptedStamp(encryptedRepo.getLocation());
	    } finally {
	        // Only the target opened here is closed; the caller owns clearRepo.
	        encryptedRepo.close();
	    }
	}

	private static void encryptLocalRepo(String location, String newLocation,
			String context, IDharmaAuthentication credentials, String repoPass, IProgressMonitor progressMonitor, String upgradeClass)
			throws PersistenceException {

        // The source is opened without a password or encryption.
        Connection clearRepo = open(new RepoOpenParams(location, null, credentials, false, false, null, upgradeClass));
        try {
            // The source is closed after the copy whether or not it succeeds.
            encryptLocalRepo(clearRepo, newLocation, context, credentials, repoPass, progressMonitor, upgradeClass);
        } finally {
            clearRepo.close();
        }
	}

	/*
	 * REMOTE REPOSITORY DECRYPTION METHODS (not supported)
	 */

	private static void decryptRemoteRepo(String location, String newLocation,
			String context, IDharmaAuthentication credentials, String repoPass)
			throws PersistenceException {
        // Every remote decryption request ends here with UnsupportedOperationException.
        throw new UnsupportedOperationException(Dharma.msg("Dharma.repo.XMLPersistence.NotImplementedError"));
	}

	private static void decryptRemoteRepo(Connection source, String newLocation,
			String context, IDharmaAuthentication credentials, String repoPass)
			throws PersistenceException {
        // Every remote decryption request with an open source ends here with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException(Dharma.msg("Dharma.repo.XMLPersistence.NotImplementedError"));
	}

	/*
	 * LOCAL REPOSITORY DECRYPTION METHODS
	 */

	private static void decryptLocalRepo(Connection encryptedRepo,
			String newLocation, String context,
			IDharmaAuthentication credentials, String repoPass, IProgressMonitor progressMonitor, String upgradeClass)
			throws PersistenceException {

	    // The target is opened without encryption or a password, so the copy writes clear content.
	    Connection clearRepo = open(new RepoOpenParams(newLocation, null, credentials, false, false, null, upgradeClass));
	    try {
	        RepoHelper.copyRepo(encryptedRepo, clearRepo, progressMonitor);

	        // Deletes any stamp at the destination path so the clear copy is not reported as
	        // encrypted. The path is built from newLocation as given, not its canonical form.
	        String metaFilePath = newLocation + REPOSITORY_META_PATH;
            File file = new File(metaFilePath);
            if (file.exists())
            	file.delete();
	    } finally {
	        // Only the clear target is closed; the encrypted source belongs to the caller.
	        clearRepo.close();
	    }
	}

	private static void decryptLocalRepo(String location, String newLocation,
			String context, IDharmaAuthentication credentials, String repoPass, IProgressMonitor progressMonitor, String upgradeClass)
			throws PersistenceException {

        // The encrypted source is opened read-only with repoPass so it can be read and decrypted.
        Connection encryptedRepo = open(new RepoOpenParams(location, null, credentials, true, true, repoPass, upgradeClass));
        try {
            // The source is closed after the copy whether or not it succeeds.
            decryptLocalRepo(encryptedRepo, newLocation, context, credentials, repoPass, progressMonitor, upgradeClass);
        } finally {
            encryptedRepo.close();
        }
	}


	/*
	 * UTILITY METHODS
	 */


    private static void createEncryptedStamp(String location)
            throws PersistenceException {

        // Builds the same path that isRepositoryEncrypted reads.
        String metaFilePath = location + REPOSITORY_META_PATH;
        File file = new File(metaFilePath);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening the stream truncates any existing file, so the stamp replaces rather than
            // appends.
            FileOutputStream fos = new FileOutputStream(file);
            IEncryptionService crypt = EncryptorFactory.getDefaultEncryptionServ();
            // Written through the default encryption service so that isRepositoryEncrypted, which
            // reads through the same service, gets the plain stamp text back.
            OutputStreamWriter osw = new OutputStreamWriter(crypt.getOutputStream(fos));
            try {
                osw.write(ENCRYPTION_STAMP);
            }
            finally {
                // Closing the writer flushes the encrypted output before the method returns.
                Dharma.close(osw);
            }
        }
        catch (IOException ex) {
            // IO failures become a PersistenceException whose message includes the stamp path.
            throw new PersistenceException(Dharma.msg("Dharma.repo.XMLPersistence.StampCreationError") + metaFilePath, ex);
        }
    }
    
    private static Connection openRemoteConnection(RepoOpenParams openParams, String remoteConnectionId)
    	throws PersistenceException
	{
		// Remote connections are not registered anywhere here; only getConnectionForRemoteClient
		// records remote ids.
		HttpRepoConnection conn = new HttpRepoConnection(openParams, remoteConnectionId);
		return conn;
	}


    private static RepoProperties extractProperties(String repositoryLocation) throws PersistenceException {
        // The location string is parsed into properties. An empty result or one without a location
        // is rejected with the same message.
        RepoProperties properties = new RepoProperties(repositoryLocation);

        if (properties.size() == 0)
            throw new PersistenceException(
                Dharma.msg("Dharma.dharma.repo.invalid_repo_location", repositoryLocation));
        else if (properties.getLocation() == null)
            throw new PersistenceException(
                Dharma.msg("Dharma.dharma.repo.invalid_repo_location", repositoryLocation));

        return properties;
    }

    /**
     * Unregisters a shut-down persistence by identity, under any key. The iterator's remove avoids
     * ConcurrentModificationException during the scan.
     */
    synchronized void wasShutdown(XMLPersistence persistence)
    {
        Iterator<Map.Entry<String, XMLPersistence>> repIter = this.repositories.entrySet().iterator();
        while (repIter.hasNext())
        {
        	if (repIter.next().getValue() == persistence)
        		repIter.remove();
        }
    }

	/**
	 * Called with the connection being closed. The remote id is read from the local connection
	 * itself, or from a workspace's source, so a workspace and its main connection find the same
	 * entry.
	 */
	void wasClosed(XMLPersistence persistence, Connection session) {

		String remoteConnId;
		if (session instanceof WorkspaceConnection)
			remoteConnId = ((WorkspaceConnection)session).getSource().getRemoteConnectionId();
		else if (session instanceof LocalConnection)
			remoteConnId = ((LocalConnection)session).getRemoteConnectionId();
		else
			throw new IllegalArgumentException("wasClosed() can only be called with LocalConnection or WorkspaceConnection instances");

    	// Removed without the service monitor because the map is concurrent.
    	if (null != remoteConnId)
    		remoteConnectionMap.remove(remoteConnId);

    	if (timer != null)
    		timer.purge();

        synchronized(this)
        {
        	// The registry entry goes only when the last connection closes, so later opens of the
        	// same location create a fresh XMLPersistence.
        	if (persistence.getNumConnections() == 0) {
        		repositories.remove(persistence.getRepositoryLocation());
        		// Only closing a local connection releases this node from the repository's
        		// per-repository data; closing a workspace wrapper does not.
        		if (session instanceof LocalConnection)
        		{
        		    persistence.getRepoData().wasClosed(persistence.getRepositoryLocation());
        		}
        	}
        }
    }

    void dumpPersistenceDebugInfo(PrintWriter w) throws IOException {
    	w.println("Repositories:");
    	XMLPersistence[] repos;
    	// The repositories are copied under the lock and dumped outside it, so a slow writer does
    	// not block opens and closes.
    	synchronized (this) {
    		repos = repositories.values().toArray(new XMLPersistence[0]);
    	}
    	for (XMLPersistence p : repos) {
    		p.dumpDebugInfo(w);
    	}
    	w.println("");
    	w.println("Remote Connections:");
    	// Prints the map through its own toString, so each value appears as a future.
    	w.println(remoteConnectionMap);
		w.flush();
    }

    public void postRepoChangedEvent() {
        try {
            // A missing sink bean returns without firing; any exception, including a failed
            // lookup, is swallowed, so callers never fail because of event delivery.
            EventSink sink = SpringFrameworkUtil.getBean("dharma.EventSink", EventSink.class);
            if (sink == null) return;
            sink.fireEvent(new RepositoryModifiedEvent(null));
        }
        catch(Exception ex) {
        }
    }

    /**
     * A Spring-managed instance takes priority. A plain instance is created only when no bean is
     * defined or the lookup returns null.
     */
    public static synchronized RepoService sharedInstance() {
        if (sharedInstance == null) {
            // first check to see if there is a repo service tracked by spring
            try {
                sharedInstance = (RepoService)SpringFrameworkUtil.getBean("dharma.RepoService");
            } catch (NoSuchBeanDefinitionException nsbde) {}

            if (sharedInstance == null) {
                // create an instance
                sharedInstance = new RepoService();
            }
        }
        // init() runs on every call; it is cheap once the recovery thread exists.
        if (sharedInstance != null)
            sharedInstance.init();
        return sharedInstance;
    }

    /**
     * Only queues the node id; recovery happens later on the recovery thread.
     */
    public void nodeFailure(final String nodeId) {
        sharedData.nodeFailure(nodeId);
    }

    /**
     * A daemon thread that starts itself in its constructor and never ends; it processes ids that
     * nodeFailure adds to sharedData's queue.
     */
    private static class NodeRecoveryThread extends Thread {
        protected final Log log = LogFactory.getLog(getClass());
        private RepoService repoService;

        public NodeRecoveryThread(RepoService repoService) {
            super("Repo Node Recovery");
            this.repoService = repoService;
            this.setDaemon(true);
            start();
        }

        public void run() {
            while (true) {
                try {
                    // The queue's own monitor guards it, matching RepoData.nodeFailure.
                    // recoverNode runs while that monitor is held, so nodeFailure callers block
                    // until the thread reaches wait().
                    synchronized (repoService.sharedData.nodeRecoveryQueue) {
                        // Takes at most one id per pass. An id queued while another is being
                        // recovered is handled after the next notify or after the 10-second wait
                        // times out.
                        String nodeId = repoService.sharedData.nodeRecoveryQueue.poll();
                        if (nodeId != null)
                            repoService.recoverNode(nodeId);
                        // Releases the queue monitor while waiting; nodeFailure's notify or the
                        // 10-second timeout starts the next pass.
                        repoService.sharedData.nodeRecoveryQueue.wait(10000);
                    }
                } catch (Exception e) {
                    // Errors are logged and the loop goes on, so one failed recovery does not stop
                    // the thread.
                    log.error(e);
                }
            }
        }
    }

    /**
     * Works from a copy of the open repositories taken under the lock. Each repository is
     * recovered inside its own write operation, and a failure is logged before moving on to the
     * next repository.
     */
    public void recoverNode(final String nodeId) {
        XMLPersistence[] repos;
        synchronized (this) {
            repos = repositories.values().toArray(new XMLPersistence[0]);
        }
        for (XMLPersistence r : repos) {
            final XMLPersistence repo = r;
            try {
                repo.executeWrite(new AbstractConnection.PersistenceRunnable<Void>() {
                    public Void run() throws PersistenceException {
                        // Removes the failed node from this repository's shared per-repository
                        // data first, whether or not the repository is shared.
                        RepoData data = getRepoData(true);
                        data.wasClosed(repo.getRepositoryLocation(), nodeId);
                        // Check repo properties, not the connection, since no
                        // connections may be open.
                        if (repo.getProperties().isShared()) {
                            log.info("Attempting to recover " + repo.getRepositoryLocation() + " for " + nodeId);
                            String repoLocation = repo.getRepositoryLocation();
                            String workspaceLocation = repo.getRepositoryLocation();
                            // A workspace lives two path levels below its repository, so two
                            // segments are cut: "/repos/main/ws/userA" becomes "/repos/main".
                            if (repo.isWorkspace()) {
                                // the repository location is two path levels above the workspace location
                                int idx = repoLocation.lastIndexOf(File.separator);
                                repoLocation = repoLocation.substring(0, idx);
                                idx = repoLocation.lastIndexOf(File.separator);
                                repoLocation = repoLocation.substring(0, idx);
                            }
                            // Other servers of the same repository are told about the failure on
                            // the channel "repo-servers-" plus the repository id; the event
                            // carries this node's id.
                            if (repo.needsRecover()) {
                                EventChannelManagerImpl<RepoEvent> manager = SingletonEventChannelManagerFactory.getInstance();
                                EventChannel<RepoEvent> channel = manager.openChannel("repo-servers-" + repo.getRepositoryId());
                                channel.putEvent(new Event(new RepoNodeFailedEvent(NodeId.sharedInstance().getNodeId()), null));
                            }
                            RepoOpenParams params = new RepoOpenParams(repoLocation, null, null, false, false, null, null);
                            // Recovery needs a live connection, so one is opened on the base
                            // repository. For a workspace, a workspace connection is layered on
                            // top and its source is used.
                            LocalConnection recoverConn = (LocalConnection)openConnection(params, null, null);
                            Connection conn = recoverConn;
                            try {
                            if (repo.isWorkspace()) {
                                params = new RepoOpenParams(workspaceLocation, null, null, false, false, null, null);
                                conn = openConnection(params, null, recoverConn);
                                recoverConn = (LocalConnection)((WorkspaceConnection)conn).getSource();
                            }
                            // needsRecover is checked again while holding the service monitor, so
                            // the recover call does not overlap with code that holds that monitor,
                            // such as the registry work in openConnection.
                            synchronized (RepoService.this) {
                                if (repo.needsRecover()) {
                                    repo.recover(recoverConn, nodeId);
                                }
                            }
                            } finally {
                                // The connection opened for recovery, or the workspace wrapper, is
                                // closed even when recovery fails.
                                conn.close();
                            }
                        }
                        return null;
                    }
                });
            } catch (PersistenceException e) {
                log.error("Error recovering " + r.getRepositoryLocation() + " for node " + nodeId, e);
            }
        }
    }

	public Timer getTimer() {
		// The daemon timer created with this service.
		return timer;
	}

    /**
     * The node recovery queue is guarded by its own monitor. The per-repository map is guarded by
     * this object's monitor, which every method reaching it holds.
     */
    static class RepoData {
        private LinkedList<String> nodeRecoveryQueue = new LinkedList<String>();
        private HashMap<String,PerRepoData> perRepoSharedData = new HashMap<String,PerRepoData>();

        // ///////////////////////////////////////////////////////////////////////
        //
        // This class contains the shared data that pertains to a repository
        //
        // ///////////////////////////////////////////////////////////////////////
        static class PerRepoData {
            private LockManager lockMgr;
            private PathReferences pathReferences;
            private Checkouts checkouts;
            /**
             * Ids of the nodes using this repository; the entry is dropped from the map when the
             * set becomes empty.
             */
            private Set<String> nodes = new HashSet<String>();

            LockManager getLockManager() {
                return lockMgr;
            }
        }
        /**
         * create a PerRepoData object for the specified repository the first time
         * it gets accessed from this node.
         */
        synchronized PerRepoData initializeRepo(String repo) throws PersistenceException {
            // Creates the entry on first use, then records the current node each time. A lock
            // manager is created only once per entry; interruption while creating it becomes a
            // PersistenceException.
            PerRepoData repoSharedData = this.perRepoSharedData.get(repo);
            if (repoSharedData == null) {
                repoSharedData = new PerRepoData();
                this.perRepoSharedData.put(repo, repoSharedData);
            }
            repoSharedData.nodes.add(getNodeId());
            if (repoSharedData.lockMgr == null) {
                try {
                    repoSharedData.lockMgr = new LockManager();
                } catch (InterruptedException e) {
                    throw new PersistenceException(e);
                }
            }
            return repoSharedData;
        }

        void nodeFailure(final String nodeId) {
            synchronized (nodeRecoveryQueue) {
                // Appends under the queue monitor and wakes the recovery thread if it is waiting.
                nodeRecoveryQueue.addLast(nodeId);
                nodeRecoveryQueue.notify();
            }
        }

        synchronized PathReferences loadPathReferences(LocalConnection conn, AbstractStore store,
        		StoreObject storeObject) throws PersistenceException {
            // Expects initializeRepo to have run for this location, because the lookup returns
            // null for a location without an entry.
            PerRepoData repoSharedData = getRepoSharedData(conn.getLocation());
            if (repoSharedData.pathReferences == null) {
                // Path references are loaded from the store once and cached. A missing file, or
                // one that cannot be read or parsed, leaves them null so an empty set is created
                // below.
                if (store.exists("/pathrefs.xml")) {
                    try {
						repoSharedData.pathReferences = (PathReferences)conn.persistence.importFromStore(
								conn,
								store,
								store.getXMLStore(storeObject),
								conn.getSerializer());
                    } catch (IOException e) {
                        // unreadable path references are recreated below
                    } catch (NonRepoXmlException e) {
                        // badly formatted path references are recreated below
                    }
                }
                if (repoSharedData.pathReferences == null) {
                    repoSharedData.pathReferences = new PathReferences();
                }
            }
            return repoSharedData.pathReferences;
        }

        synchronized Checkouts loadCheckouts(LocalConnection conn) throws PersistenceException {
            PerRepoData repoSharedData = getRepoSharedData(conn.getLocation());
            if (repoSharedData.checkouts == null) {
                // Checkouts are looked up by a fixed object id without security checks; if that
                // object is absent an empty Checkouts is created and cached.
                repoSharedData.checkouts =
                        (Checkouts)conn.getById("a606bbbd-7df1-44dd-8a70-2fb78a0469f7", GetOptions.NO_SECURE);
                if (repoSharedData.checkouts == null) {
                    repoSharedData.checkouts = new Checkouts();
                }
            }
            return repoSharedData.checkouts;
        }

        private PerRepoData getRepoSharedData(String repo) {
            // Has no lock of its own; every caller is synchronized on this object.
            return perRepoSharedData.get(repo);
        }

        synchronized void wasClosed(String repo) {
            // Releases the repository for the node this process runs as.
            wasClosed(repo, getNodeId());
        }

        /**
         * Removes one node; the entry survives while other nodes remain. With nodes {n1, n2},
         * closing n1 keeps {n2}, and closing n2 then drops the entry, so the next initializeRepo
         * builds a new lock manager.
         */
        synchronized void wasClosed(String repo, String nodeId) {
            PerRepoData repoSharedData = getRepoSharedData(repo);
            if (repoSharedData != null) {
                repoSharedData.nodes.remove(nodeId);
                if (repoSharedData.nodes.size() == 0) {
                    perRepoSharedData.remove(repo);
                }
            }
        }
    }

    public RepoData getRepoData(boolean shared) {
        // true selects the data shared across nodes; false selects the data kept for this process
        // alone.
        if (shared) {
            synchronized(this) {
                return sharedData;
            }
        }
        else return nonSharedData;
    }

    /**
     * Generated once per class load, so a process without a NodeId bean keeps the same fallback id
     * for its lifetime.
     */
    static String DEFAULT_NODE_ID = "localhost-" + UUIDUtil.getNewUUID();

    static String getNodeId() {
        String nodeId = DEFAULT_NODE_ID;
        try {
            // Any failure to get the grid node id falls back to the default and logs it each time.
            nodeId = NodeId.sharedInstance().getNodeId();
        }
        catch(Exception ex) {
            log.info("No NodeId bean, using " + DEFAULT_NODE_ID);
        }
        return nodeId;
    }
}
