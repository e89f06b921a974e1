/*
 * Keeps repository objects as versioned rows in a relational database reached through a Spring
 * DataSource, and keeps an in-memory Lucene index for child and path lookups. Each save appends a
 * repo_version row that holds the serialized object, deflated and optionally encrypted, and most
 * reads take the row with the highest version_key per uuid. Writes use one JDBC connection per
 * transaction, opened by startTransaction; commit flushes checkouts, commits, evicts cached
 * summaries for changed and deleted uuids, and then updates the index. Reads obtain a separate
 * read-only connection from getReadConnection. initialize must run first, since it sets repoId,
 * the repository row and the index that the other methods rely on.
 */
package com.bravetec.dharma.commons.repo;

import com.google.common.collect.MapMaker;
import com.bravetec.dharma.commons.repo.event.RepoEvent;
import com.bravetec.dharma.commons.security.EncryptorFactory;
import com.bravetec.dharma.commons.security.IEncryptionService;
import com.bravetec.dharma.commons.util.ArrayUtils;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.dharma.commons.util.UUIDUtil;
import com.bravetec.dharma.commons.util.spring.SpringFrameworkUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.sql.DataSource;

import org.apache.lucene.document.Document;
import org.apache.lucene.store.RAMDirectory;

/**
 * Package-private store. Content streams, recovery and commit info are unsupported here and throw
 * UnsupportedOperationException, while the tag and snapshot methods do nothing or return empty
 * values.
 */
class DBStore extends AbstractStore {

	/**
	 * Key bytes set by enableEncryption when a non-blank key is given. If empty when
	 * getEncryptionServ first runs, the keyless default encryption service is built instead.
	 */
	private byte[] _cheie;
	/**
	 * Built lazily by getEncryptionServ and reused from then on, so changing _cheie after the
	 * first encrypted read or write has no effect.
	 */
	private IEncryptionService _crypt = null;
	/**
	 * Store-wide storage setting, CLEAR_TEXT until enableEncryption switches it. Every content
	 * read and write in this class passes it to useEncryptedStreams.
	 */
	private Store.STORAGE_TYPE _storageType = Store.STORAGE_TYPE.CLEAR_TEXT;
	/**
	 * Source of both the read-only connections and the per-transaction write connections.
	 */
	private DataSource dataSource;
	/**
	 * Holds the connection most recently handed out by getReadConnection; each call replaces it.
	 */
	private java.sql.Connection readConnection;
	/**
	 * Built in initialize and set to null by stop. It lives only in memory, so its contents are
	 * lost between runs.
	 */
	private transient RepositoryIndex index;
	/**
	 * Set whenever a new empty index is created, and cleared by checkConsistency only after
	 * _reindex succeeds.
	 */
	protected boolean needsReindex;
	/**
	 * Loaded from repo_checkouts on first-instance initialize. commit writes it back when the
	 * transaction marks checkouts dirty.
	 */
	protected Checkouts checkouts;
	private Repository repository;
	/**
	 * Primary key of this repository's repo_repos row, set by loadRepository. Every other query
	 * filters on it, so it must be set before any other call.
	 */
	private long repoId;
	// in-flight metadata loads, keyed by uuid
	public transient ConcurrentMap<String, Future<ObjectSummary>> loader = new ConcurrentHashMap<String, Future<ObjectSummary>>();
	/**
	 * Summaries keyed by uuid. Soft values let the garbage collector drop entries under memory
	 * pressure. getMetaDataInfoById fills it, commit evicts the changed and deleted uuids, and
	 * processEvent clears all of it. Callers receive the cached instances themselves, so
	 * resolvePath writes into shared objects.
	 */
	private transient Map<String, ObjectSummary> cache = new MapMaker().softValues().makeMap();

	/**
	 * The DataSource comes from the Spring context, not from the properties; no database work
	 * happens until initialize.
	 */
	public DBStore(RepoProperties properties) {
		super(properties);
	    dataSource = (DataSource) SpringFrameworkUtil.getBean("dharma.jdbcDatasource");
	}

	@Override
	public void close() throws IOException {
		// nothing needs to be done here
	}

	/**
	 * No locking is done; every caller is told the lock was granted, whether readOnly or not.
	 */
	public boolean lock(boolean readOnly) throws PersistenceException {
		return true;
	}

	/**
	 * Order matters: the repository row (and thus repoId) first, then the index, then checkouts
	 * and the consistency check, which read by repoId and write into the index.
	 */
	@Override
	public void initialize(boolean firstInstance, LocalConnection conn, String nodeId) throws PersistenceException {

		if (firstInstance) {
			// The repository name is whatever follows the first colon. For example "db:main" gives
			// colon 2 and the name "main", while "db:" or a location with no colon gives the empty
			// name "". This reverses getWorkspaceLocation.
			int colon = conn.getLocation().indexOf(":");
			String repoName;
			if (conn.getLocation().equals("db:") || colon == -1) {
				repoName = "";
			} else {
				repoName = conn.getLocation().substring(colon + 1);
			}
			loadRepository(repoName);
		}

		if (index == null) {
			
			// A fresh RAMDirectory is always empty, which is why needsReindex is set before the
			// index is even started.
			RAMDirectory d = new RAMDirectory();

			needsReindex = true;
			index = new RepositoryIndex(d);
			// If start fails, a rebuild is tried once; a second IOException is thrown as a
			// PersistenceException.
			try {
				index.start();
			} catch (IOException e) {
				try {
					needsReindex = true;
					index.rebuild();
				} catch (IOException e1) {
					throw new PersistenceException(e1);
				}
			}
		}

		// Only the first instance loads checkouts and rebuilds the index from the database. Later
		// instances reuse the index built by the first one.
		if (firstInstance) {
			// Load the current checkouts
			checkouts = loadCheckouts(conn);
			checkConsistency(conn);
		}
	}

	/**
	 * Looks up the repo_repos row by name and, when none exists, inserts one carrying the uuid of
	 * a new Repository object and reads back the generated repo_id. Either way repository and
	 * repoId are set for the rest of the store.
	 */
	private Repository loadRepository(String name) throws PersistenceException {
		java.sql.Connection conn = null;
		try {
		    conn = getReadConnection();
		    String sql = "select repo_id, uuid from repo_repos where name = ?";
		    PreparedStatement pstmt = conn.prepareStatement(sql);
		    pstmt.setString(1, name);
		    ResultSet rs = pstmt.executeQuery();
		    // Only the first matching row is used if several rows share the name.
		    if (rs.next()) {
		    	repository = new Repository();
		    	repoId = rs.getLong(1);
		    	repository.setDharmaUuid(rs.getString(2));
		    }
		    rs.close();
		    pstmt.close();
		    conn.close();
		}
		catch (SQLException e) {
			throw new PersistenceException(e);
		}
		finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {
			}
		}
		// A null repository here means the select found no row, so a row is created.
		if (repository == null) {
			repository = new Repository();
			try {
			    // The insert takes its own autocommit connection because the connections from
			    // getReadConnection are marked read-only.
			    conn = dataSource.getConnection();
			    conn.setAutoCommit(true);
			    String sql = "insert into repo_repos(uuid, name) values(?, ?)";
			    PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			    pstmt.setString(1, repository.getDharmaUuid());
			    pstmt.setString(2, name);
			    pstmt.executeUpdate();
				ResultSet rs = pstmt.getGeneratedKeys();
			    if (rs.next()) {
			    	repoId = rs.getLong(1);
			    }
			    rs.close();
				pstmt.close();
				conn.close();
			}
			catch (SQLException e) {
				throw new PersistenceException(e);
			}
		}
		return repository;
	}

	/**
	 * Runs a full _reindex only when flagged. The flag is cleared after _reindex returns, so an
	 * exception leaves it set for a later attempt.
	 */
	protected void checkConsistency(LocalConnection session) throws PersistenceException {
		if (needsReindex) {
			log.info("Repository Index in inconsistent state...");
			_reindex(session);
			needsReindex = false;
		}
	}

	/**
	 * Builds one Checkout per repo_checkouts row of this repository; an empty table yields an
	 * empty Checkouts rather than null.
	 */
	private Checkouts loadCheckouts(LocalConnection connection) throws PersistenceException {
		Checkouts cos = new Checkouts();
		java.sql.Connection conn = null;
		try {
		    conn = getReadConnection();
		    String sql = "select uuid, owner, previous_owner from repo_checkouts where repo_id = ?";
		    PreparedStatement pstmt = conn.prepareStatement(sql);
		    pstmt.setLong(1, repoId);
		    ResultSet rs = pstmt.executeQuery();
		    // Columns map in order to uuid, owner and previous_owner, matching the insert in save.
		    while (rs.next()) {
		    	Checkout co = new Checkout(rs.getString(1), rs.getString(2), rs.getString(3));
		    	cos.add(co);
		    }
		    rs.close();
		    pstmt.close();
		    conn.close();
		    return cos;
		}
		catch (SQLException e) {
			throw new PersistenceException(e);
		}
		finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Setting index to null makes the next initialize build a new, empty index and flag it for
	 * reindexing.
	 */
	@Override
	public void stop() {
		if (index != null) {
			index.stop();
			index = null;
		}
	}

	/**
	 * Removes every version, checkout and path reference of this repository and commits directly
	 * on the transaction connection. The repo_repos row, the summary cache and the index are not
	 * touched here.
	 */
	@Override
	public void purge(LocalConnection connection) throws PersistenceException {

		// startTxn must run first so that getTxn returns the DBTransactionInfo holding the
		// connection used below.
		connection.startTxn();
		java.sql.Connection conn = ((DBTransactionInfo)connection.getTxn()).conn;
		try {
		    String sql = "delete from repo_version where repo_id = ?";
		    PreparedStatement pstmt = conn.prepareStatement(sql);
		    pstmt.setLong(1, repoId);
		    pstmt.executeUpdate();
		    pstmt.close();
		    sql = "delete from repo_checkouts where repo_id = ?";
		    pstmt = conn.prepareStatement(sql);
		    pstmt.setLong(1, repoId);
		    pstmt.executeUpdate();
		    pstmt.close();
		    sql = "delete from repo_pathreflookup where repo_id = ?";
		    pstmt = conn.prepareStatement(sql);
		    pstmt.setLong(1, repoId);
		    pstmt.executeUpdate();
		    pstmt.close();
		    conn.commit();
		}
		catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public OutputStream getOutputStream(TransactionInfo txn, String path, Store.STORAGE_TYPE type) throws PersistenceException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Soft delete: only the newest version row of each uuid is flagged, so older rows and history
	 * remain. Each uuid is recorded in the transaction's deleted list so that commit can evict it
	 * from the cache. With recurse set, children are gathered level by level.
	 */
	@Override
	public List<String> delete(LocalConnection connection, IDharmaObject object, String path, boolean recurse) throws PersistenceException {

		java.sql.Connection conn = ((DBTransactionInfo)connection.getTxn()).conn;

		// use a LinkedList to simulate "recursion"
		LinkedList<String> toDelete = new LinkedList<String>();
		// With no object, the path argument carries the uuid.
		toDelete.add(object != null ? object.getDharmaUuid() : path);
		String uuid = null;
		while (!toDelete.isEmpty()) {
			// Taking from the front and adding children at the back visits uuids breadth-first.
			// For example, folder A with children B and C, where B holds D, is processed as A, B,
			// C, D.
			uuid = toDelete.removeFirst();
			((DBTransactionInfo)connection.getTxn()).deleted.add(uuid);
			try {
			    if (recurse) {
			        // Children are listed before this uuid's row is flagged, through the effective
			        // connection's _getChildMetaDataById with deleted children left out.
			        for (ObjectSummary child : connection.getEffectiveConnection()._getChildMetaDataById(uuid, false)) {
			            toDelete.add(child.getObjectUuid());
			        }
			    }
			    // An aggregate query always returns one row, so rs.next() is true even for a uuid
			    // with no rows; getLong then reads SQL NULL as 0.
			    String sql = "select max(version_key) from repo_version where uuid = ? and repo_id = ?";
			    PreparedStatement pstmt = conn.prepareStatement(sql);
			    pstmt.setString(1, uuid);
			    pstmt.setLong(2, repoId);
			    ResultSet rs = pstmt.executeQuery();
			    if (rs.next()) {
			    	long key = rs.getLong(1);
			    	sql = "update repo_version set deleted = true where uuid = ? and version_key = ? and repo_id = ?";
			    	PreparedStatement pstmt2 = conn.prepareStatement(sql);
				    pstmt2.setString(1, uuid);
				    pstmt2.setLong(2, key);
				    pstmt2.setLong(3, repoId);
				    pstmt2.executeUpdate();
				    pstmt2.close();
			    }
			    pstmt.close();
			}
			catch (SQLException e) {
				throw new PersistenceException(e);
			}
		}
		return null;
	}

	/**
	 * Hard-deletes every version row of one uuid inside the current transaction. Nothing is
	 * committed here, and the cache is not changed.
	 */
	@Override
	public void purge(LocalConnection connection, String uuid) throws PersistenceException {
		connection.startTxn();
		java.sql.Connection conn = ((DBTransactionInfo)connection.getTxn()).conn;
		try {
		    String sql = "delete from repo_version where uuid = ? and repo_id = ?";
		    PreparedStatement pstmt = conn.prepareStatement(sql);
		    pstmt.setString(1, uuid);
		    pstmt.setLong(2, repoId);
		    pstmt.executeUpdate();
		    pstmt.close();
		}
		catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Both undoes and closes the transaction connection, so the same transaction cannot be used
	 * afterwards.
	 */
	@Override
	public void rollBack(TransactionInfo txn) throws PersistenceException {
		try {
			((DBTransactionInfo)txn).conn.rollback();
			((DBTransactionInfo)txn).conn.close();
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public InputStream getInputStream(LocalConnection connection, String path, Store.STORAGE_TYPE type) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public TransactionInfo startTransaction(LocalConnection connection) throws PersistenceException {
		
		// Each transaction gets its own pooled connection with autocommit off. commit or rollBack closes it.
		DBTransactionInfo info = new DBTransactionInfo(connection, this, UUIDUtil.getNewUUID().toString());
		// The connection is taken after the DBTransactionInfo is built, so a failure here leaves
		// no open connection behind.
		try {
			java.sql.Connection conn = dataSource.getConnection();
			conn.setAutoCommit(false);
			info.conn = conn;
			return info;
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * With no transaction there is nothing to commit. Otherwise the database work is committed
	 * first, then cache entries are evicted, then the index is updated. An index failure is thrown
	 * after the database changes are already committed.
	 */
	@Override
	public void commit(LocalConnection conn) throws PersistenceException {

		DBTransactionInfo txn = (DBTransactionInfo) conn.getTxn();
		if (txn == null) {
			return;
		}
		LinkedHashMap<String, TransactionInfo.HistoryInfo> historySaved = txn.getHistorySaved();
		try {
			// Checkouts are written only when the transaction marked them dirty. save replaces all
			// checkout rows of the repository.
			if (checkouts != null && txn.checkoutsDirty()) {
				save(conn, checkouts);
			}

			// Delete all unchanged history deleted objects
			for (TransactionInfo.HistoryInfo info : historySaved.values()) {
				// Passing null as the object makes delete treat the path argument as the uuid.
				// Entries changed in this transaction are skipped, so their new rows are not
				// flagged deleted.
				if ((!txn.isChanged(info.getSummary().getObjectUuid())) && info.getSummary().isObjectDeleted()) {
					delete(conn, null, info.getSummary().getObjectUuid(), false);
				}
			}

			// Eviction happens only after a successful commit, so the next getMetaDataInfoById for
			// these uuids reads the newly committed newest row.
			txn.conn.commit();
			txn.conn.close();
			
			for (String changed : txn.getChangedUuids()) {
				cache.remove(changed);
			}
			// The deleted list also covers children of recursive deletes, which may not appear
			// among the changed uuids.
			for (String deleted : txn.deleted) {
				cache.remove(deleted);
			}
		}
		catch (SQLException e) {
			throw new PersistenceException(e);
		}

		// The index is written only after the database commit, in a single writer session that is
		// always closed in the finally block below.
		RepositoryIndex.WriterSession indexWriter = null;
		try {
			indexWriter = index.getWriterSession();
		} catch (IOException ioe) {
			throw new PersistenceException(ioe);
		}

		// Rename all path references to resolve properly the paths of the index documents when re-path is done
		List<Pair<String, String>> toRename = txn.movedPaths;
		// The depth of a path is the number of pieces split("/") returns. "/a" splits to ["", "a"]
		// (length 2) and "/a/b" to length 3, so "/a" is renamed before "/a/b". split drops
		// trailing empty strings, so "/a/" also counts as 2. Collections.sort is stable, so
		// entries at equal depth keep their order.
		if (toRename.size() > 0) {
			// Order these from shallow to deep path depth 
			Collections.sort(toRename,
			new Comparator<Pair<String, String>>() {
				public int compare(Pair<String, String> o1, Pair<String, String> o2) {
					String[] o1Split = o1.getFirst().split("/");
					String[] o2Split = o2.getFirst().split("/");
					return (o1Split.length < o2Split.length) ? -1 : (o1Split.length == o2Split.length) ? 0 : 1;
				}
			});
		}

		// Called even when the list is empty.
		indexWriter.renamePathRefs(toRename);

		try {
			// Index updates run in this order: deleted objects, with their path and flag; purged
			// uuids; modified objects, re-indexed under their XML file name; and finally every
			// history entry whose summary is deleted.
			for (Pair<IDharmaObject, Boolean> p : conn.getObjectsDeletedByUuid().values()) {
				indexWriter.indexDeleteObject(conn, p.getFirst().getDharmaUuid(), p.getFirst().getDharmaPath(), p.getSecond());
			}
			for (String uuid : txn.getObjectsPurgedByUuid()) {
				indexWriter.indexDeleteObject(conn, uuid);
			}
			for (IDharmaObject o : conn.getObjectsModifiedByUuid().values()) {
				index.index(conn, indexWriter, o, AbstractFileStore.getXmlFile(o.getDharmaUuid()));
			}

			// Remove all history deleted objects from the index
			historySaved = txn.getHistorySaved();
			for (TransactionInfo.HistoryInfo info : historySaved.values()) {
				if (info.getSummary().isObjectDeleted()) {
					indexWriter.indexDeleteObject(conn, info.getSummary().getObjectUuid());
				}
			}
		} finally {
			try {
				if (indexWriter != null) {
					// The writer is closed with the transaction's checkin flag, even when indexing
					// threw. _reindex always closes with true.
					indexWriter.close(txn.hasCheckin());
				}
			} catch (IOException e) {
				throw new PersistenceException(e);
			}
		}
	}

	@Override
	RepositoryIndex getIndex(LocalConnection conn) {
		return index;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	/**
	 * An explicit type overrides the store default, and a null type falls back to it. For example,
	 * store ENCRYPTED_TEXT with type CLEAR_TEXT gives false. All callers here pass _storageType,
	 * so the result follows the store setting.
	 */
	private boolean useEncryptedStreams(Store.STORAGE_TYPE type) {
		boolean useEncryption;
		useEncryption = this._storageType == Store.STORAGE_TYPE.ENCRYPTED_TEXT;
		if (type != null) {
			useEncryption = (type == Store.STORAGE_TYPE.ENCRYPTED_TEXT);
		}
		return useEncryption;
	}

	@Override
	public void backup(File jarFile) throws IOException {
	}

	/**
	 * A blank key leaves _cheie as it was, but the storage type switches to encrypted either way.
	 * Reads and writes both follow that setting, so existing rows are read with whatever setting
	 * is current.
	 */
	public void enableEncryption(String key) {
		if (!StringUtils.isBlank(key)) {
			_cheie = key.getBytes();
		}
		_storageType = Store.STORAGE_TYPE.ENCRYPTED_TEXT;
	}

	/**
	 * Synchronized so that concurrent first callers build and share a single service.
	 */
	private synchronized IEncryptionService getEncryptionServ() {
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
	 * Carries the JDBC connection of one transaction, set by startTransaction and closed by commit
	 * or rollBack.
	 */
	private static class DBTransactionInfo extends TransactionInfo {
		private java.sql.Connection conn;
		// every uuid flagged deleted, children of a recursive delete included
		private final List<String> deleted = new ArrayList<String>();

		DBTransactionInfo(LocalConnection connection, DBStore store, String txId) {
			super(connection, store, txId);
		}
	}

	/**
	 * Returns the shared instance loaded at initialize; it is null if no first-instance initialize
	 * has run.
	 */
	@Override
	public Checkouts getCheckouts(LocalConnection connection) throws PersistenceException {
		return checkouts;
	}

	/**
	 * Returns the row with the highest version_key per uuid, limited to synchronizable = 1. Sealed
	 * rows are left out unless returnSealed is set. An SQL error is thrown as a
	 * PersistenceException.
	 */
	@Override
	public Map<String, ObjectSummary> getMetaDataById(LocalConnection connection, boolean returnSealed, boolean returnSynchronizableOnly) throws PersistenceException {

		// Keyed by uuid. Only one row per uuid can match its own max version_key, so nothing is
		// overwritten.
		HashMap<String, ObjectSummary> metaData = new HashMap<String, ObjectSummary>();

		java.sql.Connection conn = null;
		try {
			conn = getReadConnection();
		    // The subquery applies the filters before taking the max, so the outer row is the
		    // newest row that passes them. For example, with versions 5 (sealed) and 3 (unsealed)
		    // and returnSealed false, version 3 is returned, not nothing.
		    String sql = "select repo_version.uuid,repo_version.revision_repo_id,revision_major,revision_minor,derivation,repo_version.dlm_timestamp," +
		    		"repo_version.synchronizable,repo_version.default_content,repo_version.folder,deleted,sealed,hidden,modified_by,parent_uuid," +
		    		"name,class,version_key from repo_version where version_key = (select max(version_key) from repo_version b " +
		    		"where b.uuid = repo_version.uuid and repo_id = ? and synchronizable = 1" +
		    		(returnSealed ? "" : " and sealed = false") + ")";
		    PreparedStatement pstmt = conn.prepareStatement(sql);
		    pstmt.setLong(1, repoId);
		    ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				ObjectSummary info = new ObjectSummary();
				info.setObjectUuid(rs.getString(1));
				Version v = new Version(new Version.Revision(rs.getString(2), rs.getInt(3), rs.getInt(4), null));
				v.setDerivation(rs.getString(5));
				info.setObjectVersion(v);
				// dlm_timestamp must be non-null, since getTime is called on it directly. The same
				// holds in every query below.
				info.setObjectModifiedTimestamp(rs.getTimestamp(6).getTime());
				info.setObjectSynchronizable(rs.getBoolean(7));
				info.setObjectDefaultContent(rs.getBoolean(8));
				info.setObjectFolder(rs.getBoolean(9));
				info.setObjectDeleted(rs.getBoolean(10));
				info.setObjectSealed(rs.getBoolean(11));
				info.setObjectHidden(rs.getBoolean(12));
				info.setObjectLastModifiedBy(rs.getString(13));
				info.setObjectParentUuid(rs.getString(14));
				// Column 15 is the stored name and is put into the path; resolvePath below
				// replaces it with the full path.
				info.setObjectPath(rs.getString(15));
				info.setObjectClass(rs.getString(16));
				info.setKey(String.valueOf(rs.getLong(17)));
				metaData.put(info.getObjectUuid(), info);
			}
		    rs.close();
		    pstmt.close();
		    conn.close();
		} catch (SQLException e) {
			throw new PersistenceException(e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {
			}
		}

		// Paths are resolved after the connection is closed, because resolvePath may look up
		// parent summaries.
		for (ObjectSummary info : metaData.values()) {
			resolvePath(connection, info);
		}

		return metaData;
	}

	/**
	 * Returns every version of one uuid, ordered by major and then minor revision. Unlike the
	 * other lookups, paths are not resolved here. An SQL error is thrown as a
	 * PersistenceException.
	 */
	@Override
	public LinkedList<ObjectSummary> getAllMetaDataInfoById(LocalConnection connection, String uuid, Connection.GetMetaDataOptions option) throws PersistenceException {
		LinkedList<ObjectSummary> metaData = new LinkedList<ObjectSummary>();

		java.sql.Connection conn = null;
		try {
			conn = getReadConnection();
		    // No version_key filter is applied, so deleted and sealed versions are returned too,
		    // oldest revision first.
		    String sql = "select repo_version.uuid,repo_version.revision_repo_id,revision_major,revision_minor,derivation,repo_version.dlm_timestamp," +
		    		"repo_version.synchronizable,repo_version.default_content,repo_version.folder,repo_version.deleted,sealed,hidden,repo_version.modified_by,parent_uuid," +
		    		"name,class,version_key from repo_version " +
		    		"where repo_version.uuid = ? and repo_id = ? order by revision_major,revision_minor";
		    PreparedStatement pstmt = conn.prepareStatement(sql);
		    pstmt.setString(1, uuid);
		    pstmt.setLong(2, repoId);
		    ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				ObjectSummary info = new ObjectSummary();
				info.setObjectUuid(rs.getString(1));
				Version v = new Version(new Version.Revision(rs.getString(2), rs.getInt(3), rs.getInt(4), null));
				v.setDerivation(rs.getString(5));
				info.setObjectVersion(v);
				info.setObjectModifiedTimestamp(rs.getTimestamp(6).getTime());
				info.setObjectSynchronizable(rs.getBoolean(7));
				info.setObjectDefaultContent(rs.getBoolean(8));
				info.setObjectFolder(rs.getBoolean(9));
				info.setObjectDeleted(rs.getBoolean(10));
				info.setObjectSealed(rs.getBoolean(11));
				info.setObjectHidden(rs.getBoolean(12));
				info.setObjectLastModifiedBy(rs.getString(13));
				info.setObjectParentUuid(rs.getString(14));
				info.setObjectPath(rs.getString(15));
				info.setObjectClass(rs.getString(16));
				info.setKey(String.valueOf(rs.getLong(17)));
				metaData.add(info);
			}
		    rs.close();
		    pstmt.close();
		    conn.close();
		} catch (SQLException e) {
			throw new PersistenceException(e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {
			}
		}
		return metaData;
	}

	/**
	 * "/" and "" both mean the top level, which is looked up as children of a null parent. A path
	 * that does not resolve to a uuid yields an empty list.
	 */
	@Override
	public List<ObjectSummary> getChildMetaDataByPath(LocalConnection connection, String path, boolean includeDeleted) throws PersistenceException {

		List<ObjectSummary> metaData = new LinkedList<ObjectSummary>();

		if (path.equals("/") || path.equals(""))
			metaData = getChildMetaDataById(connection, null, includeDeleted);
		else {
			ObjectSummary byPath = getMetaDataInfoByPath(connection, path);
			if (byPath != null) {
				metaData = getChildMetaDataById(connection, byPath.getObjectUuid(), includeDeleted);
			}
		}
		return metaData;
	}

	/**
	 * Has two strategies. With a current snapshot, it scans every synchronizable uuid and keeps
	 * those whose parent equals uuid. Otherwise the index supplies the child uuids. Summaries come
	 * from the cache or the database, and paths are resolved at the end.
	 */
	@Override
	public List<ObjectSummary> getChildMetaDataById(LocalConnection connection, String uuid, boolean includeDeleted) throws PersistenceException {

		List<ObjectSummary> infos = new ArrayList<ObjectSummary>();
		
		if (!StringUtils.isEmpty(connection.getCurrentSnapshot())) {
			// performance could be impacted if there are lots of snapshots
			Set<String> uuids = getMetaDataById(connection, true, true).keySet();
			for (String cuuid : uuids) {
				if (cuuid != null) {
					// The snapshot version is appended as "uuid#version" so that getSummary looks
					// up that specific version; a uuid already containing '#' is used as is.
					if (!StringUtils.isEmpty(connection.getCurrentSnapshot()) && !cuuid.contains("#")) {
						String version = getSnapshotVersion(connection, connection.getCurrentSnapshot(), cuuid);
						if (version != null) {
							cuuid = cuuid + "#" + version;
						}
					}
					ObjectSummary info = getSummary(connection, cuuid);
					if (info != null && info.getObjectParentUuid() != null && info.getObjectParentUuid().equals(uuid)) {
						if (includeDeleted || !info.isObjectDeleted()) {
							infos.add(info);
						}
					}
				}
			}
		} else {
			// The index holds only the parent links it was fed, so children appear here only after
			// they have been indexed.
			List<String> uuids = getIndex(connection).getChildUuids(uuid);
			for (String cuuid : uuids) {
				if (cuuid != null) {
					ObjectSummary info = getSummary(connection, cuuid);
					if (info != null && (includeDeleted || !info.isObjectDeleted())) {
						infos.add(info);
					}
				}
			}
			
			if (includeDeleted) {
				// Deleted children are also read from the database, where deleted means the newest
				// row is flagged, and are matched on their parent uuid.
				List<ObjectSummary> deletedInfos = getDeletedObjects(connection, 0, Integer.MAX_VALUE, false, false);
				for (ObjectSummary deletedInfo : deletedInfos) {
					if (StringUtils.equals(deletedInfo.getObjectParentUuid(), uuid)) {
						infos.add(deletedInfo);
					}
				}
			}
		}
		
		// getSummary returns cached instances, so resolving the path here also updates the cached
		// summary.
		for (ObjectSummary info : infos) {
			resolvePath(connection, info);
		}

		return infos;
	}

	/**
	 * Skips path resolution so that callers can resolve paths once, after the whole list is built.
	 */
	private ObjectSummary getSummary(LocalConnection connection, String uuid) throws PersistenceException {
		return getMetaDataInfoById(connection, uuid, false);
	}

	/**
	 * Checks the cache first and otherwise loads through getMetaDataById, so concurrent callers
	 * for one uuid share a single query. A missing row returns null and is not cached, so every
	 * miss queries again.
	 */
	@Override
	public ObjectSummary getMetaDataInfoById(LocalConnection connection, String uuid, boolean resolvePath) throws PersistenceException {

		ObjectSummary info = cache.get(uuid);
		if (info == null) {
			
			info = getMetaDataById(uuid,
			new Callable<ObjectSummary>() {
				public ObjectSummary call() throws Exception {
					ObjectSummary info = null;
					java.sql.Connection conn = null;
					try {
						conn = getReadConnection();
					    String sql = "select repo_version.uuid,repo_version.revision_repo_id,revision_major,revision_minor,derivation,repo_version.dlm_timestamp," +
					    		"repo_version.synchronizable,repo_version.default_content,repo_version.folder,repo_version.deleted,sealed,hidden,repo_version.modified_by,parent_uuid," +
					    		"name,class,version_key from repo_version " + 
					    		"where uuid = ? and version_key = (select max(a.version_key) from repo_version a where a.uuid = repo_version.uuid and repo_id = ?)";
					    PreparedStatement pstmt = conn.prepareStatement(sql);
					    pstmt.setString(1, uuid);
					    pstmt.setLong(2, repoId);
					    ResultSet rs = pstmt.executeQuery();
						// At most one row is expected; if several matched, the last one would win.
						while (rs.next()) {
							info = new ObjectSummary();
							info.setObjectUuid(rs.getString(1));
							Version v = new Version(new Version.Revision(rs.getString(2), rs.getInt(3), rs.getInt(4), null));
							v.setDerivation(rs.getString(5));
							info.setObjectVersion(v);
							info.setObjectModifiedTimestamp(rs.getTimestamp(6).getTime());
							info.setObjectSynchronizable(rs.getBoolean(7));
							info.setObjectDefaultContent(rs.getBoolean(8));
							info.setObjectFolder(rs.getBoolean(9));
							info.setObjectDeleted(rs.getBoolean(10));
							info.setObjectSealed(rs.getBoolean(11));
							info.setObjectHidden(rs.getBoolean(12));
							info.setObjectLastModifiedBy(rs.getString(13));
							info.setObjectParentUuid(rs.getString(14));
							info.setObjectPath(rs.getString(15));
							info.setObjectClass(rs.getString(16));
							info.setKey(String.valueOf(rs.getLong(17)));
						}
					    rs.close();
					    pstmt.close();
					    conn.close();
						// Only found summaries are cached, under the uuid from the row.
						if (info != null ) {
							cache.put(info.getObjectUuid(), info);
						}
						return info;
					}
					catch (SQLException e) {
						throw new PersistenceException(e);
					}
					finally {
						try {
							if (conn != null) conn.close();
						} catch (SQLException e) {
						}
					}
				}
			});
			
		}

		if (info != null && resolvePath) {
			resolvePath(connection, info);
		}
		
		return info;
	}

	/**
	 * Returns null when getUuidForPath knows no uuid for the path, and a summary with a resolved
	 * path otherwise.
	 */
	@Override
	public ObjectSummary getMetaDataInfoByPath(LocalConnection connection, String path) throws PersistenceException {
		String uuid = getUuidForPath(connection, path);
		if (uuid == null)
			return null;
		return getMetaDataInfoById(connection, uuid, true);
	}

	/**
	 * Collects every indexed document under the path, looks up each uuid and drops deleted
	 * summaries. Documents without a UUID field are skipped.
	 */
	@Override
	public List<ObjectSummary> getMetaDataInPath(LocalConnection connection, String path) throws PersistenceException {
		List<ObjectSummary> infos = new ArrayList<ObjectSummary>();
		List<Document> docs = getIndex(connection).getAllByPath(connection, path, true, true);
		for (Document doc : docs) {
			String uuid = doc.get(IDocument.Field.UUID.name());
			if (uuid != null) {
				ObjectSummary info = getSummary(connection, uuid);
				if (info != null && !info.isObjectDeleted()) {
					infos.add(info);
				}
			}
		}

		for (ObjectSummary info : infos) {
			resolvePath(connection, info);
		}

		return infos;
	}

	/**
	 * The index is rebuilt first, and _reindex then refills it from the database.
	 */
	@Override
	public void reindex(LocalConnection conn) throws PersistenceException {
		log.info("Reindexing " + this.getProperties().getLocation());
		try {
			this.getIndex(conn).rebuild();
		} catch (IOException e) {
			throw new PersistenceException(e);
		}
		_reindex(conn);
	}

	/**
	 * Reads the content of the highest version_key of every uuid that is not deleted and feeds each
	 * object to the index. Objects are also added to connectionCache as they are read, and the
	 * connection cache is cleared at the end.
	 */
	private void _reindex(LocalConnection connection) throws PersistenceException {

		RepositoryIndex.WriterSession indexWriter = null;
		try {
			indexWriter = index.getWriterSession();
			RepositoryIndex.WriterSession writer = indexWriter;
			// Uses the store default, the same setting save used when the rows were written.
			boolean useEncryption = useEncryptedStreams(_storageType);
			// Deleted uuids are collected up front so the content loop can skip them without
			// decoding their content.
			Set<String> deleted = new HashSet<String>();
			for (ObjectSummary info : getDeletedObjects(connection, 0, Integer.MAX_VALUE, false, false))
				deleted.add(info.getObjectUuid());

			InputStream is = null;
			java.sql.Connection conn = null;
			try {
				conn = getReadConnection();
			    // Reads the newest content row of every uuid in this repository. Decoding reverses
			    // save: decrypt if enabled, then inflate.
			    String sql = "select uuid,content from repo_version " + 
			    		"where version_key = (select max(a.version_key) from repo_version a where a.uuid = repo_version.uuid and repo_id = ?)";
			    PreparedStatement pstmt = conn.prepareStatement(sql);
			    pstmt.setLong(1, repoId);
			    ResultSet rs = pstmt.executeQuery();
			    while (rs.next()) {
			    	final String uuid = rs.getString(1);
			    	if (deleted.contains(uuid))
			    		continue;
					is = rs.getBinaryStream(2);
					is = new InflaterInputStream(useEncryption ? getEncryptionServ().getInputStream(is) : is);
					StoreObject storeObject = null;
					if (is != null) {
						// This stream reads the current row's blob, so readFromStore must consume
						// it before rs.next() moves on.
						final InputStream fis = is;
						storeObject = new StoreObject() {
							public String getPath() {
								return uuid;
							}
							public InputStream getInputStream() throws IOException {
								return fis;
							}
							public OutputStream getOutputStream() throws IOException {
								throw new IllegalStateException();
							}
						};
						IDharmaObject o = connection.persistence.readFromStore(this, connection, storeObject);
						// References are resolved after each object is read and before it is
						// indexed.
						connection.getResolverFactory().resolveRefs();
						if (o != null) {
							connection.connectionCache.add(o);
						}
						if (o != null) {
							String indexFileName = AbstractFileStore.getXmlFile(o.getDharmaUuid());
							index.index(connection, writer, o, indexFileName);
						}
					}
				}
			    rs.close();
			    pstmt.close();
			    conn.close();
			}
			catch (SQLException e) {
				throw new PersistenceException(e);
			}
			finally {
				try {
					if (conn != null) conn.close();
				} catch (SQLException e) {
				}
			}
		}
		catch (IOException e1) {
			throw new PersistenceException(e1);
		}
		finally {
			try {
				if (indexWriter != null) {
					// The writer is closed in the finally block so that a failed pass still
					// releases it.
					indexWriter.close(true);
				}
			} catch (IOException e) {
				throw new PersistenceException(e);
			}
		}

		// Reached only when the whole pass succeeded; an exception skips clearing the connection
		// cache.
		connection.clearCache();
		log.info("Reindexed " + this.getProperties().getLocation());
	}

	/**
	 * Maps a path to its reference uuid in repo_pathreflookup, creating a new uuid and row when
	 * none exists, so repeated calls for one path return the same uuid. SQL errors are printed,
	 * and the returned reference may then carry no uuid from the table.
	 */
	@Override
	public DharmaPathReference getPathRef(LocalConnection connection, String path) {
		
		DharmaPathReference pathRef = new DharmaPathReference(path);
		
		// Unequivocally return the Path References
		java.sql.Connection conn = null;
		try {
		    conn = getReadConnection();
		    String sql = "select uuid, path from repo_pathreflookup where path = ? and repo_id = ?";
		    PreparedStatement pstmt = conn.prepareStatement(sql);
		    pstmt.setString(1, path);
		    pstmt.setLong(2, repoId);
		    pstmt.executeQuery();
		    ResultSet rs = pstmt.executeQuery();
	    	if (rs.next()) {
	    		pathRef.setDharmaUuid(rs.getString(1));
	    	}
	    	else {
			    // The insert uses its own autocommit connection because the read connection is
			    // read-only. The row is therefore stored at once, outside any open transaction.
			    java.sql.Connection wconn = dataSource.getConnection();
			    wconn.setAutoCommit(true);
			    sql = "insert into repo_pathreflookup(uuid,repo_id,path) values(?,?,?)";
			    PreparedStatement pstmt2 = wconn.prepareStatement(sql);
		    	String uuid = UUIDUtil.getNewUUID().toString();
		    	pathRef.setDharmaUuid(uuid);
		    	pstmt2.setString(1, uuid);
		    	pstmt2.setLong(2, repoId);
		    	pstmt2.setString(3, path);
		    	pstmt2.executeUpdate();
		    	pstmt2.close();
		    	wconn.close();
	    	}
		    rs.close();
		    pstmt.close();
		    conn.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {
			}
		}
		return pathRef;
	}

	/**
	 * Returns null when the uuid has no reference row, or when an SQL error occurred (the error is
	 * printed).
	 */
	@Override
	public IDharmaObject getPathRefById(LocalConnection connection, String uuid) {
		
		DharmaPathReference pathRef = null;
		
		java.sql.Connection conn = null;
		try {
		    conn = getReadConnection();
		    String sql = "select uuid, path from repo_pathreflookup where uuid = ? and repo_id = ?";
		    PreparedStatement pstmt = conn.prepareStatement(sql);
		    pstmt.setString(1, uuid);
		    pstmt.setLong(2, repoId);
		    pstmt.executeQuery();
		    ResultSet rs = pstmt.executeQuery();
	    	if (rs.next()) {
	    		pathRef = new DharmaPathReference(rs.getString(2));
	    		pathRef.setDharmaUuid(uuid);
	    	}
		    rs.close();
		    pstmt.close();
		    conn.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {
			}
		}
		return pathRef;
	}

	/**
	 * The uuid argument may carry a version key, parsed by UUIDVersionKey.fromString. LATEST
	 * selects the newest row; any other key selects that exact version_key.
	 */
	@Override
	public StoreObject getByUuid(LocalConnection connection, String uuid) throws PersistenceException {

		UUIDVersionKey key = UUIDVersionKey.fromString(uuid);

		boolean useEncryption = useEncryptedStreams(_storageType);
		InputStream is = null;
		java.sql.Connection conn = null;
		try {
			conn = getReadConnection();
			String sql;
			if (key.getVersionKey() == UUIDVersionKey.LATEST) {
				sql = "select content from repo_version " + 
			    		"where uuid = ? and version_key = (select max(a.version_key) from repo_version a where a.uuid = repo_version.uuid and repo_id = ?)";
			}
			else {
				sql = "select content from repo_version " + 
			    		"where uuid = ? and repo_id = ? and version_key = ?";
			}
		    PreparedStatement pstmt = conn.prepareStatement(sql);
		    pstmt.setString(1, key.getUuid());
		    pstmt.setLong(2, repoId);
			if (key.getVersionKey() != UUIDVersionKey.LATEST) {
				String versionKey = key.getVersionKey();
				// Only the part before the first dash is parsed as the key; for example "42-x"
				// becomes 42. A non-numeric key throws NumberFormatException from Long.valueOf.
				int dash = versionKey.indexOf('-');
				if (dash > -1)
					versionKey = versionKey.substring(0, dash);
				pstmt.setLong(3, Long.valueOf(versionKey));
			}
		    ResultSet rs = pstmt.executeQuery();
		    if (rs.next()) {
				// The whole blob is copied into memory, so the stream stays usable after the
				// connection closes below.
				byte[] data = rs.getBytes(1);
				is = data == null ? null : new ByteArrayInputStream(data);
		    }
		    rs.close();
		    pstmt.close();
		    conn.close();
		}
		catch (SQLException e) {
			throw new PersistenceException(e);
		}
		finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {
			}
		}
		// Null is returned when no row matched or its content was null. Otherwise the bytes are
		// decrypted if enabled and then inflated, reversing save.
		if (is != null) {
			is = new InflaterInputStream(useEncryption ? getEncryptionServ().getInputStream(is) : is);

			StoreObject storeObject = null;
			if (is != null) {
				final InputStream fis = is;
				storeObject = new StoreObject() {
					public String getPath() {
						// Returns the argument exactly as passed, including any version suffix.
						return uuid;
					}
					public InputStream getInputStream() throws IOException {
						return fis;
					}
					public OutputStream getOutputStream() throws IOException {
						throw new IllegalStateException();
					}
				};
			}
			return storeObject;
		}
		return null;
	}

	/**
	 * Checkouts replace all checkout rows of the repository. Any other object is serialized into
	 * memory and appended as a new repo_version row with deleted 0. Both happen on the transaction
	 * connection, so they become visible only at commit.
	 */
	@Override
	public void save(LocalConnection connection, final IDharmaObject object) throws PersistenceException {

		// Delete-then-insert means a Checkouts with an empty list leaves the table empty for this
		// repository.
		if (object instanceof Checkouts) {
			try {
				java.sql.Connection conn = ((DBTransactionInfo)connection.getTxn()).conn;
				String sql = "delete from repo_checkouts where repo_id = ?";
			    PreparedStatement pstmt = conn.prepareStatement(sql);
			    pstmt.setLong(1, repoId);
			    pstmt.executeUpdate();
			    pstmt.close();
			    Checkouts cos = (Checkouts) object;
			    for (Checkout co : cos.getCheckoutList()) {
				    sql = "insert into repo_checkouts(uuid, repo_id, owner, previous_owner) values(?, ?, ?, ?)";
				    pstmt = conn.prepareStatement(sql);
				    pstmt.setString(1, co.getObjectUuid());
				    pstmt.setLong(2, repoId);
				    pstmt.setString(3, co.getOwner());
				    pstmt.setString(4, co.getPreviousOwner());
				    pstmt.executeUpdate();
				    pstmt.close();
				}
			}
			catch (SQLException e) {
				throw new PersistenceException(e);
			}
		}
		else {
			java.sql.Connection conn = ((DBTransactionInfo)connection.getTxn()).conn;
			boolean useEncryption = useEncryptedStreams(_storageType);
	
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Layering is serializer, then deflate, then encryption if enabled, then baos; reads
			// undo this in the reverse order.
			final OutputStream os = new DeflaterOutputStream(useEncryption ? getEncryptionServ().getOutputStream(baos) : baos);

			StoreObject storeObject = new StoreObject() {
				public String getPath() {
					return object.getDharmaPath();
				}
				public InputStream getInputStream() throws IOException {
					throw new UnsupportedOperationException();
				}
				public OutputStream getOutputStream() throws IOException {
					return os;
				}
		   };

			try {
				connection.getSerializer().write(object, getXMLStore(storeObject), true);
			} catch (IOException e) {
				throw new PersistenceException(e);
			}

			try {
			    String sql = "insert into repo_version(uuid, parent_uuid, name, revision_repo_id, revision_major, revision_minor, derivation, " + 
			    			 "dlm_timestamp, synchronizable, default_content, folder, sealed, hidden, modified_by, content, class, deleted, repo_id) " + 
			    			 "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)"; 
			    PreparedStatement pstmt = conn.prepareStatement(sql);
			    pstmt.setString(1, object.getDharmaUuid());
			    pstmt.setString(2, object.getParentUuid());
			    pstmt.setString(3, object.getDharmaName());
			    pstmt.setString(4, object.getDharmaVersion().getLatestRevision().getRepositoryId());
			    // The modification number becomes revision_major and the checkout modification
			    // number revision_minor; the metadata queries read them back in that order into
			    // Version.Revision.
			    pstmt.setInt(5, object.getDharmaVersion().getLatestRevision().getModificationNum());
			    pstmt.setInt(6, object.getDharmaVersion().getLatestRevision().getCheckoutModificationNum());
			    pstmt.setString(7, object.getDharmaVersion().getDerivation());
			    pstmt.setTimestamp(8, new Timestamp(object.getModifiedTimestamp()));
			    // These flags drive the reads: synchronizable and sealed filter getMetaDataById,
			    // and deleted is always 0, so any save of a soft-deleted uuid makes it live again.
			    pstmt.setBoolean(9, DharmaClassInfo.isSynchronizable(object));
			    pstmt.setBoolean(10, DharmaClassInfo.isDefaultContent(object));
			    pstmt.setBoolean(11, DharmaClassInfo.isFolder(object));
			    pstmt.setBoolean(12, DharmaClassInfo.isSealed(object));
			    pstmt.setBoolean(13, DharmaClassInfo.isHidden(object));
			    // "admin" is recorded when the transaction has no credentials.
			    pstmt.setString(14, connection.getTxn().getCredentials() == null ? "admin" : connection.getTxn().getCredentials().getQName());
			    byte[] data = baos.toByteArray();
			    pstmt.setBinaryStream(15, new ByteArrayInputStream(data), data.length);
			    pstmt.setString(16, object.getClass().getName());
				pstmt.setLong(17, repoId);
			    pstmt.executeUpdate();
			    pstmt.close();
			}
			catch (SQLException sqle) {
				throw new PersistenceException(sqle);
			}
		}
	}

	/**
	 * Synchronized, and each call takes a new pooled connection and marks it read-only. Every
	 * caller closes the connection it received.
	 */
	private synchronized java.sql.Connection getReadConnection() throws SQLException {
		readConnection = dataSource.getConnection();
		readConnection.setReadOnly(true);
		return readConnection;
	}

	/**
	 * Every store file name is reported as existing.
	 */
	@Override
	public boolean exists(String storeFileName) {
		return true;
	}

	@Override
	public void addTag(LocalConnection localConnection, String uuid, String versionKey, String tagName, String description, long timestamp) {
		
	}

	@Override
	public void removeTag(LocalConnection localConnection, String uuid) {
		
	}

	@Override
	public List<RepoSnapshotInfo> getSnapshots(LocalConnection conn) {
		return new ArrayList<RepoSnapshotInfo>();
	}

	/**
	 * Any event drops the entire summary cache and marks the index dirty; a failure to mark it is
	 * only logged.
	 */
	@Override
	public void processEvent(RepoEvent event) {
		cache.clear();
		try {
			index.setDirty();
		} catch (PersistenceException e) {
			log.error(e);
		}
	}

	/**
	 * An object counts as deleted only when its newest row is flagged. A later save appends a row
	 * with deleted 0, so the object drops out of this list again.
	 */
	@Override
	public List<ObjectSummary> getDeletedObjects(LocalConnection connection, int startIndex, int chunkSize, boolean resolvePath, boolean sorted) throws PersistenceException {
		List<ObjectSummary> metaData = new ArrayList<ObjectSummary>();

		java.sql.Connection conn = null;
		try {
			conn = getReadConnection();
		    String sql = "select repo_version.uuid,repo_version.revision_repo_id,revision_major,revision_minor,derivation,repo_version.dlm_timestamp," +
		    		"repo_version.synchronizable,repo_version.default_content,repo_version.folder,repo_version.deleted,sealed,hidden,repo_version.modified_by,parent_uuid," +
		    		"name,class,version_key from repo_version where version_key = (select max(version_key) from repo_version b " +
		    		"where b.uuid = repo_version.uuid and repo_id = ?) and deleted = 1";
		    PreparedStatement pstmt = conn.prepareStatement(sql);
		    pstmt.setLong(1, repoId);
		    ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				ObjectSummary info = new ObjectSummary();
				info.setObjectUuid(rs.getString(1));
				Version v = new Version(new Version.Revision(rs.getString(2), rs.getInt(3), rs.getInt(4), null));
				v.setDerivation(rs.getString(5));
				info.setObjectVersion(v);
				info.setObjectModifiedTimestamp(rs.getTimestamp(6).getTime());
				info.setObjectSynchronizable(rs.getBoolean(7));
				info.setObjectDefaultContent(rs.getBoolean(8));
				info.setObjectFolder(rs.getBoolean(9));
				info.setObjectDeleted(rs.getBoolean(10));
				info.setObjectSealed(rs.getBoolean(11));
				info.setObjectHidden(rs.getBoolean(12));
				info.setObjectLastModifiedBy(rs.getString(13));
				info.setObjectParentUuid(rs.getString(14));
				info.setObjectPath(rs.getString(15));
				info.setObjectClass(rs.getString(16));
				info.setKey(String.valueOf(rs.getLong(17)));
				metaData.add(info);
			}
		    rs.close();
		    pstmt.close();
		    conn.close();
		} catch (SQLException e) {
			throw new PersistenceException(e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {
			}
		}

		for (ObjectSummary info : metaData) {
			resolvePath(connection, info);
		}

		return metaData;
	}

	@Override
	public void recover(LocalConnection connection,	String nodeId) throws PersistenceException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean needsRecover() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Valid only after initialize has loaded the repository.
	 */
	@Override
	public String getRepositoryId() {
		return repository.getDharmaUuid();
	}

	@Override
	public List<CommitInfo> getCommitInfo(LocalConnection conn, List<String> uuids) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getSnapshotVersion(LocalConnection conn, String currentTag, String uuid) throws PersistenceException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Tries the repository, then checkouts, then path references; an unknown uuid gives null from
	 * getPathRefById.
	 */
	@Override
	public IDharmaObject getTableById(LocalConnection conn, String uuid) throws PersistenceException {
		// Check if it's the repository
		if (repository != null) {
			if (uuid.equals(repository.getDharmaUuid())) {
				return repository;
			}
		}

		// Check if it's the checkouts
		if (checkouts != null) {
			if (uuid.equals(checkouts.getDharmaUuid())) {
				return checkouts;
			}
		}

		// last check if its a Path Reference instance
		IDharmaObject object = getPathRefById(conn, uuid);
		
		return object;
	}

	/**
	 * Walks up the parent chain, prepending "/name" at each step. For example, "c" under "b" under
	 * "a", where "a" has no parent, gives "/a/b/c". The walk also stops when a parent lookup
	 * returns null, keeping the partial path built so far.
	 */
	private void resolvePath(LocalConnection connection, ObjectSummary summary) throws PersistenceException {
		String path = "";
		ObjectSummary tmpSummary = summary;
		do {
			String name = tmpSummary.getObjectName();
			path = "/" + name + path;
			
			String parentUuid = tmpSummary.getObjectParentUuid();
			if (parentUuid == null) {
				break;
			}
			
			// Parents are looked up through the effective connection, which may serve them from
			// its own cache.
			tmpSummary = connection.getEffectiveConnection()._getMetaDataById(parentUuid, false);
			
		} while (tmpSummary != null);

		if (!StringUtils.isEmpty(path)) {
			summary.setObjectPath(path);
		}
	}

	/**
	 * initialize parses the part after "db:" back into a repository name, so each user gets a
	 * repository named after them.
	 */
	@Override
	public String getWorkspaceLocation(String mainRepoLocation, String username) {
		return "db:" + username;
	}

	/**
	 * Lets only one thread at a time load a given uuid. The others wait on the same Future instead
	 * of running their own query.
	 */
	private ObjectSummary getMetaDataById(String uuid, Callable<ObjectSummary> callable) throws PersistenceException {
		
		// Every path out of the loop body either returns or throws.
		while (true) {
			Future<ObjectSummary> iou = loader.get(uuid);
			if (iou == null) {
				FutureTask<ObjectSummary> task = new FutureTask<ObjectSummary>(callable);
				// putIfAbsent decides a single winner, which runs the query on its own thread.
				// Losers receive the winner's future and wait on it.
				iou = loader.putIfAbsent(uuid, task);
				if (iou == null) {
					iou = task;
					task.run();
					// The entry is removed once the task has run. Later calls then rely on the
					// cache the task filled, or query again if the result was null.
					loader.remove(uuid);
				}
			}
			try {
				// A PersistenceException thrown by the callable arrives wrapped in
				// ExecutionException and is rethrown unwrapped below. Interruption restores the
				// thread's interrupt flag before failing.
				return iou.get();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new PersistenceException(ex);
			} catch (ExecutionException ex) {
				Throwable t = ex.getCause();
				if (t instanceof RuntimeException) throw (RuntimeException) t;
				if (t instanceof PersistenceException) throw (PersistenceException) t;
				if (t instanceof Error) throw (Error) t;
				throw new IllegalStateException(t);
			}
		}
	}

	/**
	 * No orphans are reported; an empty immutable list is returned.
	 */
	@Override
	public List<ObjectSummary> getOrphanedObjectSummaries(LocalConnection connection) throws PersistenceException {
		return Collections.emptyList();
	}

	/**
	 * Tags are not stored here, so there is never tag info and hasTags is always false.
	 */
	@Override
	public TagInfo getTagInfo(LocalConnection conn, String uuid) throws PersistenceException {
		return null;
	}

	@Override
	public void saveTagInfo(LocalConnection conn, TagInfo info) throws PersistenceException {
	}

	@Override
	public boolean hasTags(LocalConnection conn, ObjectSummary summary) throws PersistenceException {
		return false;
	}

	@Override
	public void createSnapshotIndex(LocalConnection conn, String uuid) throws PersistenceException {
	}

	@Override
	public void deleteSnapshotIndex(LocalConnection conn, String uuid) throws PersistenceException {
	}
}
