/*
 * Persists repository objects as XML files on a file-like store, with abstract subclass hooks for
 * listing, directory checks, history and snapshot indexes. `initialize` must run first. It opens
 * or rebuilds the UUID-to-file index, loads or creates the `Repository` object, path references
 * and checkouts, and then repairs the index and metadata through `checkConsistency`. Reads go from
 * a UUID, optionally pinned to a snapshot version, through the index and metadata to a
 * `StoreObject`. Writes go through `save`, which records history and metadata before serializing
 * the object through the current transaction. The main index serves normal reads, while one lazily
 * opened index per snapshot name is cached in `indexes` and closed in `stop`.
 */
package com.bravetec.dharma.commons.repo;

import com.hp.dharma.grid.Utils;
import com.bravetec.dharma.commons.repo.event.RepoEvent;
import com.bravetec.dharma.commons.security.EncryptorFactory;
import com.bravetec.dharma.commons.security.IEncryptionService;
import com.bravetec.dharma.commons.util.ArrayUtils;
import com.bravetec.dharma.commons.util.Constants;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.dharma.commons.util.UUIDUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

/**
 * Base class for file based stores.
 * Objects are stored as XML files addressed by UUID, with per-object metadata,
 * commit and tag information kept under the metadata directory and an index
 * mapping UUIDs to files.
 */
public abstract class AbstractFileStore extends AbstractStore {
    
    /**
     * Hash code for obtaining the appropriate directory name for storing the xml file for a given UUID
     */
    protected static final int UUID_DIR_HASH = 10;

    /**
     * Hash code for obtaining the appropriate directory name for storing metadata information for a given UUID
     */
    static final int METADATA_FILE_HASH = 10;
    /**
     * File prefix for history files
     */
    static final String HISTORY_FILE_PREFIX = "h-";
    
    /**
     * Name of the directory used to store metadata information
     */
    static final String METADATA_DIR = ".metadata";

    /**
     * Name of the directory used to store objects xml files
     */
    static final String XML_DIR = "xml";

    /**
     * Index for the objects contained within the store
     */
    private transient RepositoryIndex index;
    /**
     * One pending or finished index per snapshot name, created on first use by `getIndex` so that
     * concurrent callers for the same snapshot share a single open index.
     */
    private ConcurrentHashMap<String, FutureTask<RepositoryIndex>> indexes = new ConcurrentHashMap<String, FutureTask<RepositoryIndex>>();

    /**
     * Location of index directory
     */
    protected String indexDir;
    /**
     * If true, this is in a locked state (no modifications can occur in this state-can only read)
     */
    protected boolean locked;
    /**
     * Meta data for each object in the store
     */
  	protected MetaData metaData;
    /**
     * Meta data for each history commit within the store
     */
  	protected CommitMetaData commitMetaData;

	/**
	 * Tag store used as the snapshot source: each snapshot is a `TagInfo` whose tags map object
	 * UUIDs to version strings, read by `getSnapshotVersion` and `getKeyBySnapshot`.
	 */
	protected TagMetaData snapshotMetaData;

  	/**
  	 * Bytes of the string passed to `enableEncryption`; while empty, `getEncryptionServ` falls
  	 * back to the factory default service.
  	 */
  	byte[] _cheie;
   	/**
   	 * Created lazily by `getEncryptionServ` and then reused for the life of the store.
   	 */
   	IEncryptionService _crypt = null;
   	protected Store.STORAGE_TYPE _storageType = Store.STORAGE_TYPE.CLEAR_TEXT;
   	
  	
  	
  	/**
  	 * Random access file to hold an exclusive lock over the repository
  	 */
    protected transient RandomAccessFile _lockFile;
    /**
     * Set in `initialize` when the index fails to start and has to be rebuilt; `checkConsistency`
     * then re-reads every data file and clears the flag.
     */
    protected boolean needsReindex;
    protected boolean rebuildMetaData;
    /**
     * Mapping of paths to blob (versioned) UUIDs
     */
    protected PathReferences pathReferences;
    /**
     * All the checked out objects, for version control
     */
    protected Checkouts checkouts;
    /**
     * This is the repository in which this store is used
     */
    private Repository repository;

    /**
     * File naming: ordinary objects end in `.xml`, and a folder object is stored as `.section.xml`
     * inside the folder's own directory.
     */
    static final String FILE_EXT = ".xml";
    static final String FOLDER_FILE_PREFIX = ".section";
    static final String FOLDER_FILE = ".section.xml";
    protected static final boolean VERSIONING = true;

    /**
     * Create an abstract store based on the specified properties
     * 
     * @param props
     */
    public AbstractFileStore(RepoProperties props) {
        // The index and metadata helpers stay null here, so `initialize` must run before any
        // lookup or save.
        super(props);

    }

 

    /**
     * Initialize the repository
     */
    @Override
    public void initialize(boolean firstInstance, LocalConnection conn, String nodeId) throws PersistenceException {
        // The index is opened only once, even if `initialize` is called again. A failed start is
        // treated as corruption: the index is rebuilt empty, and `needsReindex` makes
        // `checkConsistency` refill it from the data files.
        if (index == null) {
            try {
                index = new RepositoryIndex(indexDir);
            }
            catch (IOException e) {
                throw new PersistenceException(e);
            }
            try {
                index.start();
            }
            catch (IOException e) {
                //Try and rebuild Index
                try {
                    needsReindex = true;
                    index.rebuild();
                }
                catch (IOException e1) {
                    throw new PersistenceException(e1);
                }
            }
        }
        // Only the first instance builds the metadata helpers and system objects.
        // `checkConsistency` at the end depends on `metaData` and `repository` being set, because
        // reindexing reads the repository layout version.
        if (firstInstance) {
            metaData = new MetaData(this);
            commitMetaData = new CommitMetaData(this);
       		snapshotMetaData = new TagMetaData(this, true);
            // An existing repository object is deserialized from its fixed path.
            // `PersistenceException` is passed on as is, and any other failure is wrapped.
            if (exists("/repository.xml")) {
                StoreObject repositoryStore = getStoreObject(conn, "/repository.xml");
                try {
                    repository = (Repository)conn.persistence.importFromStore(conn, this, getXMLStore(repositoryStore), conn.getSerializer());
                }
                catch (PersistenceException e) {
                    throw e;
                }
                catch (Throwable t) {
                    throw new PersistenceException(t);
                }
            }
            if (repository == null) {
                repository = new Repository();
                // A store that has data files at its root but no `xml` directory uses the older
                // path-addressed layout "3". An empty or UUID-hashed store gets layout "4", which
                // later decides how `reindexFiles` names index entries.
                if (!exists("/" + XML_DIR) && listDataFiles("/").size() > 0) {
                    repository.setRepoLayoutVersion("3");
                }
                else {
                    repository.setRepoLayoutVersion("4");
                }
                if (!isReadOnly() && firstInstance) {
                    // The new repository object is written and committed in its own transaction
                    // and also registered as modified by UUID. On failure the transaction is
                    // rolled back and the error is wrapped.
                    conn.startTxn();
                    try {
                        writeObject(conn, repository, "/repository.xml");
                        conn.getObjectsModifiedByUuid().put(repository.getDharmaUuid(), repository);
                        commit(conn);
                    }
                    catch (Exception e) {
                        rollBack(conn.getTxn());
                        throw new PersistenceException(e);
                	}
                    conn.clearTxn();
                }
            }
            RepoService.RepoData data = conn.persistence.getRepoData();
            //This will load the references if one exists -otherwise will return a new empty one
            pathReferences = data.loadPathReferences(conn, this, getStoreObject(conn, "/pathrefs.xml"));
            checkouts = data.loadCheckouts(conn);
            checkConsistency(conn);
        }
    }

	protected boolean isClustered() {
		return Utils.isGridEnabled();
	}
    protected int getRepoMaxHistoryLength()
    {
    	return getProperties().getMaxHistoryLength();
    }
    //encriptarea fisierelor
    protected void enableEncryption(String cheie) {
        if (!StringUtils.isBlank(cheie))
            _cheie = cheie.getBytes();
        
        _storageType = Store.STORAGE_TYPE.ENCRYPTED_TEXT;
    }
    /**
     * Synchronized so that concurrent first callers build only one service. The key bytes come
     * from `String.getBytes()`, which uses the platform default charset.
     */
    protected synchronized IEncryptionService getEncryptionServ() {
    	if (_crypt == null) {
	    	if (ArrayUtils.isEmpty(_cheie)) {
	    		_crypt = EncryptorFactory.getDefaultEncryptionServ();
	    	} else {
	    		_crypt = EncryptorFactory.getDefaultEncryptionServ(_cheie);
	    	}
    	} 	
    	return _crypt;
    }
    /**
     * Get xml file name related to an uuid
     * 
     * @param uuid
     * @return
     */
    public String getXMLFileName(LocalConnection connection, String uuid) {
    	// Resolves through the index for the connection's current snapshot, if any. Index errors
    	// are logged and turn into null, so callers must treat null as "no file".
    	try {
    		return getIndex(connection).getFile(uuid);
    	} catch (PersistenceException e) {
    		log.error(e);
    		return null;
    	}
    }
    /**
     * Get metainfo for an uuid
     * 
     * @param uuid
     * @return
     */
    @Override
  	public ObjectSummary getMetaDataInfoById(LocalConnection conn, String uuid,boolean resolvePath) throws PersistenceException {
		// When the connection is pinned to a snapshot and the UUID carries no explicit version,
		// the version recorded in that snapshot is appended. For example, "u1" with the snapshot
		// mapping u1 to "3" becomes "u1#3". An object absent from the snapshot yields null.
		if (!StringUtils.isEmpty(conn.getCurrentSnapshot()) && !uuid.contains("#")) {
			String version = getSnapshotVersion(conn, conn.getCurrentSnapshot(), uuid);
			if(version == null)
				return null;
			uuid = uuid + "#" + version;
		}
  		return metaData.getMetaDataInfoById(conn, uuid,resolvePath);
  	}


    @Override
  	public LinkedList<ObjectSummary> getAllMetaDataInfoById(LocalConnection conn, String uuid, Connection.GetMetaDataOptions option)
  			throws PersistenceException
  	{
  		// Without `POPULATE_COMMENTS` the list from `metaData` is returned directly. With it, each
  		// summary is cloned and its revisions are copied, so commit comments are set only on the
  		// copies.
  		LinkedList<ObjectSummary> metaDataList =  this.metaData.getAllMetaDataInfoById(conn, uuid);
  		LinkedList<ObjectSummary> result       =   metaDataList;
  		if (option == Connection.GetMetaDataOptions.POPULATE_COMMENTS){
  			result = new LinkedList<ObjectSummary>();
  			for (ObjectSummary mData : metaDataList)
  			{
				ObjectSummary summary = (ObjectSummary)mData.clone();
				Version version = new Version();
				for (Version.Revision r : mData.getObjectVersion().getRevisions()) {
					Version.Revision copy = r.copy();
					copy.setComment( resolveComment(conn, r.getCommitUuid()));
					version.add(copy);
				}
				summary.setObjectVersion( version );
				result.add ( summary );
  			}
  		}
  		return (result);
  	}
  
  	private String resolveComment (LocalConnection conn, String uuid) throws PersistenceException {
  		// Returns an empty string, never null, when the commit UUID is empty or unknown.
  		String fullComment = "";
  		if (!StringUtils.isEmpty(uuid)) {
  			CommitInfo commitInfo = commitMetaData.getCommitInfo(conn, uuid);
  	  		if (commitInfo != null)
  	  			fullComment = commitInfo.getComment();
  		}
  		
  		return (fullComment);
  		
  	}
  	/**
  	 * Get meta data for all children of a given parent path
  	 * 
  	 * @param path
  	 * @return
  	 */
    @Override
	public List<ObjectSummary> getChildMetaDataByPath(LocalConnection conn, String path,boolean includeDeleted) throws PersistenceException {
  		// These metadata queries delegate directly to `metaData` and, unlike
  		// `getMetaDataInfoById`, apply no snapshot pinning.
  		return metaData.getChildMetaDataByPath(conn, path,includeDeleted); 
  	}
    @Override
	public List<ObjectSummary> getChildMetaDataById(LocalConnection conn, String uuid,boolean includeDeleted) throws PersistenceException {
  		return metaData.getChildMetaDataById(conn, uuid,includeDeleted); 
  	}
    /**
     * Get metadata information for a path
     * 
     * @param path
     * @return
     */
  	
  	
    @Override
  	public ObjectSummary getMetaDataInfoByPath(LocalConnection conn, String path) throws PersistenceException {
  		return metaData.getMetaDataInfoByPath(conn, path); 
  	}
    @Override
  	public Map<String, ObjectSummary> getMetaDataById(LocalConnection conn,boolean returnSealed, boolean returnSynchronizableOnly) throws PersistenceException {
  		return metaData.getMetaDataById(conn,returnSealed,returnSynchronizableOnly, true);
  	}
    @Override
  	public List<ObjectSummary> getMetaDataInPath(LocalConnection conn, String path) throws PersistenceException {
  		return metaData.getAllInPath(conn, path); 
  	}
    @Override
    public DharmaPathReference getPathRef(LocalConnection conn, String path) {
    	return pathReferences.getPathRef(path);
    }
    protected void checkConsistency(LocalConnection session) throws PersistenceException {
        // The index is repaired first, because rebuilding metadata below iterates over the UUIDs
        // the index holds.
        if (needsReindex) {
            log.info("Repository Index in inconsistent state...");
            _reindex(session);
            needsReindex = false;
        }
        // Metadata is rebuilt only when the `.metadata` directory is absent. A legacy
        // `/metadata.dat` is converted first, and if that is missing, empty or fails, every
        // indexed object is rescanned instead.
        if (!exists("/" + METADATA_DIR)) {
            boolean buildFromData = true;
            if (exists("/metadata.dat")) {
                log.info("Rebuilding metadata from metadata.dat");
                try {
                    RepoMetaDataFile f = new RepoMetaDataFile(this, "/metadata.dat");
                    Map<String, ObjectInfo> m = f.getMetaDataById();
                    if (m.size() > 0) {
                        session.startTxn();
                        try {
                            for (Map.Entry<String, ObjectInfo> e : m.entrySet()) {
                                ObjectSummary summary = null;
                                List<Version.Revision> revs = e.getValue().getObjectVersion().getRevisions();
                                // Counts revisions from 0 in the order the legacy file lists them.
                                // For three revisions, the summaries get indexes 0, 1 and 2, and
                                // each one carries a single-revision `Version`.
                                long index = 0;
                                if (revs.size() > 0) {
                                    for (Version.Revision r : revs) {
                                        //Create temp version
                                        Version v = new Version();
                                        v.add(r);
                                        //If object exists replace any missing metadata
                                        IDharmaObject o = session.getById(e.getValue().getObjectUuid(), GetOptions.NO_SECURE);
                                        // When the object can still be loaded, its summary is
                                        // built from the live object and only the deleted flag is
                                        // taken from the legacy data. Otherwise the legacy entry
                                        // is converted and given a new random key.
                                        if (o != null) {
                                            summary = ObjectSummary.create(o, UUIDUtil.getNewUUID().toString(), index);
                                            summary.setObjectDeleted(e.getValue().isObjectDeleted());
                                        }
                                        else {
                                            summary = e.getValue().convert();
                                            summary.setKey(UUIDUtil.getNewUUID().toString());
                                            summary.setIndex(index);
                                        }
                                        summary.setObjectVersion(v);
                                        index++;
                                    }
                                }
                                else {
                                    IDharmaObject o = session.getById(e.getValue().getObjectUuid(), GetOptions.NO_SECURE);
                                    if (o != null) {
                                        summary = ObjectSummary.create(o, UUIDUtil.getNewUUID().toString(), index);
                                        summary.setObjectDeleted(e.getValue().isObjectDeleted());
                                    }
                                    else {
                                        summary = e.getValue().convert();
                                        summary.setKey(UUIDUtil.getNewUUID().toString());
                                        summary.setIndex(index);
                                    }
                                }
                                metaData.recordHistorySave(session, new TransactionInfo.HistoryInfo(summary));
                            }
                            // The legacy file is deleted inside the same transaction, before
                            // commit, so a failed conversion rolls back and leaves `buildFromData`
                            // true for the rescan below.
                            delete("/metadata.dat", false);
                            session.commit();
                            buildFromData = false;
                        }
                        catch (Throwable t) {
                            log.error("Error converting metadata.dat", t);
                            session.rollback();
                        }
                    }
                }
                catch (IOException e) {
                    log.error("Unable to convert metadata.dat", e);
                }
            }
            if (buildFromData) {
                log.info("Rebuilding metadata");
                // Tracks whether any object was found, so that an empty store rolls the
                // transaction back instead of committing nothing.
                final AtomicBoolean changed = new AtomicBoolean(false);
                session.startTxn();
	            for (String uuid : this.getIndex(session).getAllUuids()) {
		            // Loads objects through the effective connection without security checks, so
		            // every indexed object can contribute metadata.
		            IDharmaObject o = session.getEffectiveConnection().getById(uuid, GetOptions.NO_SECURE);
		            if (o != null) {
		            	metaData.save(session, o, false, false);
		            	changed.set(true);
		            }
                }
                if (changed.get()) {
                	session.commit();
                }
                else {
                	session.rollback();
                }
            }
            // Objects loaded during the repair are dropped from the cache so that later reads see
            // the stored state.
            session.clearCache(); //Make sure we forget recently loaded stuff so we don't get stale objects
        }
    }
    
    @Override
	public IDharmaObject getPathRefById(LocalConnection conn, String uuid) 
    {
      return pathReferences.getByUuid(uuid);
    }
    
    @Override
    public void stop()
    { 
	   // The main index is stopped and cleared, and then each snapshot index is stopped after
	   // waiting for its creation to finish. Failures there are logged, not thrown.
	   if (this.index!=null)
	   {
		   this.index.stop();
		   this.index=null;
	   }
	   for(FutureTask<RepositoryIndex> index : indexes.values())
	   {
		   try {
			   index.get().stop();
		   }
		   catch (InterruptedException e)
		   {
		       log.warn("Interrupted while closing snapshot index");
		   }
		   catch (ExecutionException e)
		   {
		       log.warn("unexpected exception while closing snapshot index");
		   }
	   }

    }
	
	abstract boolean isDirectory(String path);
	
	@Override
	public IDharmaObject getTableById(LocalConnection conn, String uuid)
			throws PersistenceException {
	       IDharmaObject result = null;
	       // The repository and checkouts system objects are matched by UUID. Any other UUID is
	       // looked up in the path references, which may return null.
	       if (repository != null && uuid.equals(repository.getDharmaUuid())) {
	           result = repository;
	       }
	       else if (checkouts != null && uuid.equals(checkouts.getDharmaUuid())) {
	           result = checkouts;
	       }
	       else {
		  	   result = getPathRefById(conn, uuid);
	       }
		   return (result);
	}
	
	@Override
	public StoreObject getByUuid(LocalConnection connection, String uuid)
			throws PersistenceException {
	    StoreObject storeObject = null;
	    // Remembers whether the caller asked for the latest version, before any snapshot version
	    // is appended.
	    boolean returnLatest = !uuid.contains("#");
		if (!StringUtils.isEmpty(connection.getCurrentSnapshot()) && !uuid.contains("#")) {
			String version = getSnapshotVersion(connection, connection.getCurrentSnapshot(), uuid);
			if(version == null)
				return null;
			uuid = uuid + "#" + version;
		}
	    UUIDVersionKey versionKey = UUIDVersionKey.fromString(uuid);
	    String fileName = getXMLFileName(connection, versionKey.getUuid());
        ObjectSummary info = metaData.getMetaDataInfoById(connection, versionKey.getUuid(), false);
	    // Only a specific version that is not the current one, or any specific version of a
	    // deleted object, needs the history file. Otherwise the file from the index is used.
	    if (versionKey.getVersionKey() != UUIDVersionKey.LATEST && info != null && (!info.getVersionKey().equals(versionKey.getVersionKey()) || info.isObjectDeleted())) {
	        //If looking at  historical version (version key is not latest), than we need to get the history file
	        ObjectSummary history = getMetaDataInfoById(connection, versionKey.toString(), false);
	        //if history object for version exists we can return that directly
	        if (history == null) {
	            //No history metadata: address the history file by the version key itself
	            fileName = getHistoryFile(versionKey.getUuid(), versionKey.toString());
	        }
	        else {
	        	//History Version
	            //If looking for latest & history object is deleted, don't return the history version
	            if (!returnLatest || !history.isObjectDeleted()) {
	                // A history version marked deleted is not returned when the caller asked for
	                // the latest version.
	                fileName = getHistoryFile(versionKey.getUuid(), history.getKey());
	            }
	        }
	    }
	    // Returns null when no file name was found or the file does not exist, rather than a
	    // handle to a missing file.
	    if (fileName != null && exists(fileName)) {
            storeObject = getStoreObject(connection, fileName);
	    }
	    return storeObject;
	}
	
	StoreObject getStoreObject(final LocalConnection connection, final String fileName)
	{
        // Reads undo gzip for names ending in `.gz`, such as history files. Writes go out
        // uncompressed and without a transaction.
        StoreObject storeObject = new StoreObject() {
			public String getPath() {
	            return getPathFromFileName(fileName);
            }

            public InputStream getInputStream() throws IOException {
                if (fileName.endsWith(".gz")) {
                    return new GZIPInputStream(AbstractFileStore.this.getInputStream(connection, fileName, null));
                }
                return AbstractFileStore.this.getInputStream(connection, fileName, null);
            }

            public OutputStream getOutputStream() throws IOException {
                try {
                    // `PersistenceException` is wrapped because `StoreObject.getOutputStream` may
                    // only throw `IOException`.
                    return AbstractFileStore.this.getOutputStream(null, fileName, null);
                }
                catch (PersistenceException e) {
                    throw new IOException(e);
                }
            };
        };
        return storeObject;
	}
	
	  
	@Override
	public void save(LocalConnection connection, IDharmaObject object)
			throws PersistenceException {

		// History is recorded first and metadata second, and only then is the object's own file
		// overwritten.
		saveHistory(connection, object, false);
		metaData.save(connection, object,false,false);
		saveObject(connection, object);
	}
    
	private void saveObject(LocalConnection connection, IDharmaObject object) throws PersistenceException
    {
        String fileName = null;
        // The repository and path references live at fixed path-derived names such as
        // `/repository.xml`. Every other object goes to a hashed UUID file, so renaming it does
        // not move its file.
        if (object instanceof Repository || object instanceof PathReferences) {
            // System objects are addressed using paths
            fileName = getFileName(object.getDharmaPath(), DharmaClassInfo.isFolder(object));
        }
        else {
            // All other objects are addressed using UUIDs
            fileName = getXmlFile(object.getDharmaUuid());
        }
        //Get original path before saving
        String fromPath = getCurrentPath(connection, object.getDharmaUuid());
        // A path change is recorded on the transaction as a (from, to) pair. A new object, whose
        // current path is null, records nothing.
        if (fromPath != null && !fromPath.equals(object.getDharmaPath())) {
            TransactionInfo txn = connection.getTxn();
            txn.movedPaths.add(new Pair<String, String>(fromPath, object.getDharmaPath()));
        }
        writeObject(connection, object, fileName);
    }

    protected void writeObject(final LocalConnection connection, final IDharmaObject object, final String fileName)
            throws PersistenceException
    {
        StoreObject storeObject = new StoreObject() {
            public String getPath() {
                return object.getDharmaPath();
            }

            public InputStream getInputStream() throws IOException {
                return AbstractFileStore.this.getInputStream(connection, fileName, null);
            }

            public OutputStream getOutputStream() throws IOException {
                try {
                    // Unlike `getStoreObject`, the output stream is opened on the connection's
                    // transaction, so the write commits or rolls back with it.
                    return AbstractFileStore.this.getOutputStream(connection.getTxn(), fileName, null);
                }
                catch (PersistenceException e) {
                    throw new IOException(e);
                }
            };
        };
        try {
            connection.getSerializer().write(object, getXMLStore(storeObject), true);
        }
        catch (IOException e) {
            throw new PersistenceException(e);
        }

    }

    protected abstract boolean saveHistory(LocalConnection connection, IDharmaObject object, boolean deleted) throws PersistenceException;

    protected abstract void deleteHistory(LocalConnection connection, ObjectSummary ref) throws PersistenceException;
    
    
    /**
     * For example, "/a/b" as a file gives "/a/b.xml", and as a folder gives "/a/b/.section.xml",
     * after the `Constants.FILE_CONV` substitutions.
     */
    static String getFileName(String path, boolean folder) {
        StringBuffer fileNameBuffer = new StringBuffer(toFileName(path));
        if (folder) {
            fileNameBuffer.append('/');
            fileNameBuffer.append(FOLDER_FILE);
        }
        else {
            fileNameBuffer.append(FILE_EXT);
        }
        return fileNameBuffer.toString();
    }

    static String toFileName(String path) {
        // Each pair's first string is replaced by its second, in table order. `fromFileName`
        // replaces second by first, walking the same order.
        for (String[] c : Constants.FILE_CONV) {
            path = path.replace(c[0], c[1]);
        }
        return path;
    }

    static String fromFileName(String fileName) {
        for (String[] c : Constants.FILE_CONV) {
            fileName = fileName.replace(c[1], c[0]);
        }
        return fileName;
    }
    
    /**
     * "/a/b/.section.xml" loses the slash and the folder file name and becomes "/a/b". "/a/c.xml"
     * loses its extension and becomes "/a/c".
     */
    static String getPathFromFileName(String storeName) {
        String path = fromFileName(storeName);
        if (path.endsWith(FOLDER_FILE)) {
            path = path.substring(0, path.length() - FOLDER_FILE.length() - 1);
        }
        if (path.endsWith(FILE_EXT)) {
            path = path.substring(0, path.length() - FILE_EXT.length());
        }
        return path;
    }
         
    protected abstract List<String> listDataFiles(String s);
    
    
    protected void reindexFiles(LocalConnection connection, RepositoryIndex.WriterSession writer, String fileName) throws PersistenceException {
        List<String> files = listDataFiles(fileName);
        // Folder files sort before all other entries so that a folder is indexed before its
        // contents. For example, [b.xml, .section.xml, a.xml] becomes [.section.xml, a.xml,
        // b.xml].
        Collections.sort(files, new Comparator<String>(){
            public int compare(String o1, String o2) {
                boolean o1folder = o1.endsWith(FOLDER_FILE);
                boolean o2folder = o2.endsWith(FOLDER_FILE);
                return o1folder ? (o2folder ? 0 : -1) : (o2folder ? 1 : o1.compareTo(o2));
            }
        });
        for (String file : files)
        {
        	// Metadata directories hold no objects and are never indexed or descended into.
        	if (file.toLowerCase().endsWith(METADATA_DIR))	// skip
        		continue;
            boolean isDir = isDirectory(file);
            if (file.toLowerCase().endsWith(FILE_EXT)) {
                IDharmaObject o = connection.persistence.readFromStore(this, connection,getStoreObject(connection, file));
                // References are resolved right after each read, and the object is cached so later
                // lookups during the reindex do not parse the file again.
                connection.getResolverFactory().resolveRefs();
                //Put the object into the connection cache so we don't have to reload it
                if (o != null) {
                    connection.connectionCache.add(o);
                }
                if (o != null) {
                    String indexFileName;
                    // Layout "3" stores without a workspace keep objects at path-derived names, so
                    // they are indexed under that name. All other stores use the hashed UUID file.
                    if (connection.workspace == null && Integer.valueOf(repository.getRepoLayoutVersion()) <= 3) {
                        indexFileName = getFileName(o.getDharmaPath(), DharmaClassInfo.isFolder(o));
                    }
                    else {
                        indexFileName = getXmlFile(o.getDharmaUuid());
                    }
                    this.getIndex(connection).index(connection, writer, o, indexFileName);
                }
            }
            // A directory entry is descended recursively with the same writer, so one session
            // covers the whole tree.
            if (isDir) {
                this.reindexFiles(connection, writer, file);
            }
        }
    }

    private void _reindex(LocalConnection conn) throws PersistenceException {
        RepositoryIndex.WriterSession indexWriter = null;
        try {
            indexWriter = index.getWriterSession();
            RepositoryIndex.WriterSession writer = indexWriter;
            // Fixed system locations are indexed first and the whole root last. The writer is
            // always closed in `finally`, and the cache is cleared so that objects read while
            // indexing are not served later.
            this.reindexFiles(conn, writer, "/repository.xml");
            this.reindexFiles(conn, writer, "/pathrefs.xml");
            this.reindexFiles(conn, writer, "/Configuration");
            this.reindexFiles(conn, writer, "/Configuration/Groups");
            this.reindexFiles(conn, writer, "/xml");
            this.reindexFiles(conn, writer, "/");
        }
        catch (IOException e1) {
            throw new PersistenceException(e1);
        }
        finally {
            try {
                if (indexWriter != null) indexWriter.close(true);
            }
            catch (IOException e) {
                throw new PersistenceException(e);
            }
        }
        conn.clearCache();
        log.info("Reindexed " + getProperties().getLocation());
    }

    @Override
    public void reindex(LocalConnection conn) throws PersistenceException {
        log.info("Reindexing " + getProperties().getLocation());
        try {
            // The index is emptied through `getIndex` before the files are rescanned into it.
            this.getIndex(conn).rebuild();
        }
        catch (IOException e) {
            throw new PersistenceException(e);
        }
        _reindex(conn);
    }
    
  	  /**
  	   * Picks one of `hash` bucket directories from the string's hash code. For example, "ab" has
  	   * hash code 3105, and 3105 % 10 = 5, giving "5".
  	   */
  	  static String getHashedDir(String path,int hash)
  	  {
  		  int len = hash;
  		  int idx = Math.abs(path.hashCode())%len;
  		  return String.valueOf(idx);
  	  }
  	  static String getMetadataDir(String path, int hash) {
  	  	return "/"+METADATA_DIR+"/"+getHashedDir(path,hash);
  	  }
  	  static String getXmlDir(String path, int hash) {
  	  	return "/"+XML_DIR+"/"+getHashedDir(path,hash);
  	  }
      static String getMetadataUuidDir(String uuid)
      {
        return getMetadataDir(uuid,METADATA_FILE_HASH)+"/"+uuid;
      }
  	  static String getXmlUuidDir(String uuid) {
  	    return getXmlDir(uuid,UUID_DIR_HASH);
  	  }

      /**
       * For example, UUID "ab" with key "k1" gives "/.metadata/5/ab/h-k1.gz", a per-object folder
       * under the object's hashed metadata bucket.
       */
      static String getHistoryFile(String uuid, String key)
      {
         return getMetadataUuidDir(uuid)+"/"+AbstractFileStore.HISTORY_FILE_PREFIX+key+".gz";

      }

  	  /**
  	   * For example, UUID "ab" gives "/xml/5/ab.xml".
  	   */
  	  public static String getXmlFile(String uuid) {
  	  	  return getXmlUuidDir(uuid)+"/"+uuid+FILE_EXT;
  	  }

  	  /**
  	   * Metadata, commit and tag records are grouped into one gzip file per bucket, not one file
  	   * per object.
  	   */
  	  static String getMetadataFile(String uuid){
  		return "/"+METADATA_DIR+"/"+"metadata-"+getHashedDir(uuid,METADATA_FILE_HASH)+".gz"; 
  	  }
  	  static String getCommitsFile(String uuid) {
          return "/"+METADATA_DIR+"/"+"commits-"+getHashedDir(uuid,METADATA_FILE_HASH)+".gz"; 
      }
  	  
  	  static String getTagsFile(String tag) {
          return "/"+METADATA_DIR+"/"+"tags-"+getHashedDir(tag,METADATA_FILE_HASH)+".gz"; 
      }
  	  
  	  /**
  	   * Snapshot files live under `/snapshots`, outside the metadata directory.
  	   */
  	  static String getSnapshotsFile(String snapshotKey) {
	      return "/snapshots/snapshots-"+getHashedDir(snapshotKey,METADATA_FILE_HASH)+".gz"; 
	  }
  	  
  	  /**
  	   * Addresses a bucket by its number instead of hashing a name.
  	   */
  	  static String getTagsFile(int idx) {
          return "/"+METADATA_DIR+"/"+"tags-"+idx+".gz";
      }
  	  
  	  static String getSnapshotsFile(int idx) {
	      return "/snapshots/snapshots-"+idx+".gz";
	  }

	
	@Override
	public void addTag(LocalConnection localConnection, String uuid, String version, String tagName, String description, long timestamp) {
		
	}
	
	@Override
	public void removeTag(LocalConnection localConnection, String uuid) {
	    // Tag removals and saves are only recorded on the current transaction and take effect when
	    // it is processed.
	    localConnection.getTxn().removeTag(uuid);
	}
	
  	@Override
	public TagInfo getTagInfo(LocalConnection conn, String uuid) throws PersistenceException
	{
  		return snapshotMetaData.getTagInfo(conn, uuid);
  	}

  	@Override
	public boolean hasTags(LocalConnection conn,ObjectSummary summary) throws PersistenceException
	{
  		return snapshotMetaData.hasTags(conn,summary);
  	}
  	
  	@Override
  	public void saveTagInfo(LocalConnection connection, TagInfo tagInfo) throws PersistenceException
  	{
  		connection.getTxn().saveTagInfo(tagInfo);
  	}

  	@Override
  	public String getSnapshotVersion(LocalConnection conn, String snapshot, String uuid) throws PersistenceException
  	{
  		// Returns null when the snapshot is unknown or does not list the UUID.
  		TagInfo info = snapshotMetaData.getTagInfo(conn, snapshot);
  		if(info != null)
  			return (String) info.getTags().get(uuid);
  		return null;
  	}
  	
  	public UUIDVersionKey getKeyBySnapshot(LocalConnection conn, String uuid,String snapshot) throws PersistenceException
  	{
		TagInfo tagInfo = snapshotMetaData.getTagInfo(conn, snapshot);
		if(tagInfo != null)
		{
			String version = (String) tagInfo.getTags().get(uuid);
			if(version != null)
				return new UUIDVersionKey(uuid, version);
		}
		return null;
	}
  	
  	@Override
	public List<RepoSnapshotInfo> getSnapshots(LocalConnection conn) throws PersistenceException
  	{
  		List<TagInfo> tags = snapshotMetaData.getTagList(conn);
  		List<RepoSnapshotInfo> snapshots = new ArrayList<>();
  		for(TagInfo tag: tags)
  		{
  			snapshots.add(new RepoSnapshotInfo(tag.getUuid(),tag.getName(),tag.getDescription(),tag.getTimestamp()));
  		}
  		return snapshots;
  	}
  	
  	
  	@Override
  	RepositoryIndex getIndex(final LocalConnection connection) throws PersistenceException
  	{
  		// Connections without a snapshot share the main index. For a snapshot, the first caller to
  		// register its task runs it on its own thread, and the others block in `get` until the
  		// index is open.
  		if(StringUtils.isEmpty(connection.getCurrentSnapshot()))
  			return index;
  		try {
  			FutureTask<RepositoryIndex> creator = new FutureTask<RepositoryIndex>(new Callable<RepositoryIndex>() {
	  		    @Override
	  		    public RepositoryIndex call() throws Exception {
	                RepositoryIndex index =  getSnapshotIndex(connection);
	                index.start();
	                return index;
	  		    }
			});
  			FutureTask<RepositoryIndex> future = indexes.putIfAbsent(connection.getCurrentSnapshot(), creator);
  		    if (future == null) {
  		          future = creator;
  		          future.run();
  		    }
  		    return future.get();
  		} catch (InterruptedException e) {
  		    log.warn("current thread got interrupted while opening a snapshot index");
  		    Thread.currentThread().interrupt();
  		    throw new PersistenceException(e);
  		} catch (ExecutionException e) {
  		    log.warn("unexpected exception while opening a snapshot index");
  		    Throwable cause = e.getCause();
  		    // A `PersistenceException` thrown while opening is rethrown as is, and other causes
  		    // are wrapped.
  		    if (cause instanceof PersistenceException) {
  		        throw (PersistenceException) cause;
  		    }
  		    throw new PersistenceException(e);
  		}
  	}

  	  	
  	@Override
  	public void processEvent(RepoEvent event)
  	{
  		// Each event goes to all three metadata holders, and then the main index is marked dirty.
  		// Failures in marking are logged only.
  		metaData.processEvent(event);
  		commitMetaData.processEvent(event);
  		snapshotMetaData.processEvent(event);
		try {
			index.setDirty();
		} catch (PersistenceException e) {
			log.error(e);
		}
  	}
  	
    @Override
  	public List<ObjectSummary> getDeletedObjects(LocalConnection connection,int startIndex,int chunkSize,boolean resolvePath,boolean sorted) throws PersistenceException
  	{
	      return metaData.getDeletedObjects(connection, startIndex, chunkSize,resolvePath,sorted);
  	}


   	@Override
   	public List<ObjectSummary> getOrphanedObjectSummaries(LocalConnection connection) throws PersistenceException
   	{
 	      return metaData.getOrphanedObjectSummaries(connection);
   	}
	@Override
	public String getRepositoryId() {
		return repository.getDharmaUuid();
	}

	@Override
	public List<CommitInfo> getCommitInfo(LocalConnection conn, List<String> uuids) throws PersistenceException {
		List<CommitInfo> result = new ArrayList<CommitInfo>();
        for(String uuid : uuids)
        {
			CommitInfo info = commitMetaData.getCommitInfo(conn, uuid);
			// Commits that are unknown or have an empty comment are left out, so the result may be
			// shorter than the input list.
			if(info != null && !StringUtils.isEmpty(info.getComment()))
				result.add(info);
        }
		return result;
	}
	
	protected abstract RepositoryIndex getSnapshotIndex(LocalConnection connection) throws PersistenceException;

}
