/*
 * Keeps a version history of ObjectSummary records for each object in gzip-compressed,
 * Java-serialized map files, with each object assigned to a file by
 * AbstractFileStore.getMetadataFile, and answers lookups by uuid, path, parent and snapshot. Reads
 * go through getHistoryMap, which serves a soft-valued cache and sends misses through loadMap so
 * that concurrent callers share one read of a file. getSummary then picks the wanted version,
 * clones it and fills in its derivation, and resolvePath rebuilds its path by walking parents.
 * Writes are staged: save and its helpers only record HistoryInfo entries in the connection's
 * transaction, and commit later merges them into the maps, trims history, evicts cache entries and
 * writes each touched file once.
 */
package com.bravetec.dharma.commons.repo;

import com.google.common.collect.MapMaker;
import com.bravetec.dharma.commons.repo.TransactionInfo.HistoryInfo;
import com.bravetec.dharma.commons.repo.event.RepoEvent;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.dharma.commons.util.UUIDUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.lucene.document.Document;

public class MetaData {
	/**
	 * Supplies the index, file reads and writes, snapshot versions, tag checks and the history
	 * length limit used throughout.
	 */
	private AbstractFileStore store;

	public MetaData(AbstractFileStore store) {
		super();
		this.store = store;
	}

	/**
	 * Resolves the path to a uuid through the repository index, then returns the latest summary
	 * with its path rebuilt; returns null when the index has no entry, the history is empty or the
	 * latest version is marked deleted.
	 */
	public ObjectSummary getMetaDataInfoByPath(LocalConnection conn, String path) throws PersistenceException {
		RepositoryIndex index = this.store.getIndex(conn);
		String uuid = index.getUuid(conn, path);
		if (uuid != null) {
			ObjectSummary info = getSummary(conn, uuid);
			if (info != null && !info.isObjectDeleted()) {
				resolvePath(conn, info);
				return info;
			}
		}

		return null;
	}

	private ObjectHistory getHistory(LocalConnection conn, final String uuid) throws PersistenceException {
		final String hashFile = AbstractFileStore.getMetadataFile(uuid);
		// Returns the history object held by the cached map, or null; callers that change it must
		// clone it first, as save does, because the instance is shared with the cache.
		ObjectHistoryMap historyMap =  getHistoryMap(conn, hashFile);
		ObjectHistory history = historyMap.getMap().get(uuid);
		return history;
	}
	
	/**
	 * On a miss the callable both reads and caches the map, so only the thread that wins the
	 * loadMap race stores it. Soft values mean a cached map can disappear under memory pressure,
	 * and the next call then reloads it from the store.
	 */
	private ObjectHistoryMap getHistoryMap(final LocalConnection conn, final String hashFile) throws PersistenceException {
		ObjectHistoryMap historyMap = this.cache.get(hashFile);
		if (historyMap == null) {
			historyMap = loadMap(hashFile, new Callable<ObjectHistoryMap>() {
				
				@Override
				public ObjectHistoryMap call() throws Exception {
					ObjectHistoryMap map = readHistoryMap(conn, hashFile);
					cache.put(hashFile, map);
					return map;
				}
			});
		}
		
		return historyMap;
	}

	/**
	 * Never returns null: a missing file yields a fresh empty map. Any failure while reading or
	 * deserializing is wrapped in a PersistenceException.
	 */
	private ObjectHistoryMap readHistoryMap(LocalConnection conn, String file) throws PersistenceException {
		ObjectHistoryMap historyMap = null;
		if (this.store.exists(file)) {
			ObjectInputStream is = null;
			InputStream raw = null;
			try {				
				raw = this.store.getInputStream(conn, file, null);
				is = new ObjectInputStream(new GZIPInputStream(raw));				
				historyMap = (ObjectHistoryMap)is.readObject();
			}
			catch (Exception e) {
				throw new PersistenceException(e);
			}
			finally {
				// Closing the object stream also closes the streams it wraps; closing raw as well
				// covers the case where building the ObjectInputStream failed, for example on a
				// corrupt gzip header.
				Dharma.close(is);
				Dharma.close(raw);
			}
		}

		if (historyMap == null) {
			historyMap = new ObjectHistoryMap();
		}

		return historyMap;
	}

	/**
	 * Unlike the path lookup, this returns a summary even when its version is marked deleted, and
	 * path resolution is optional.
	 */
	public ObjectSummary getMetaDataInfoById(LocalConnection conn, String uuid, boolean resolvePath) throws PersistenceException {
		ObjectSummary info = getSummary(conn, uuid);
		if (resolvePath && info != null) {
			resolvePath(conn, info);
		}
		return info;
	}

	/**
	 * Returns every recorded version, deleted ones included, as the stored objects themselves:
	 * nothing is cloned and no derivation or path is filled in.
	 */
	public LinkedList<ObjectSummary> getAllMetaDataInfoById(LocalConnection conn, String uuid) throws PersistenceException {
		LinkedList<ObjectSummary> infos = new LinkedList<ObjectSummary>();
		ObjectHistory history = getHistory(conn, uuid);
		if (history != null) {
			infos.addAll(history.getList());
		}
		return infos;
	}

	public List<ObjectSummary> getAllInPath(LocalConnection conn, String path) throws PersistenceException {
		List<ObjectSummary> infos = new ArrayList<ObjectSummary>();
		// Both flags of getAllByPath are set here, while the child lookup clears both. Documents
		// without a UUID field, and objects whose latest version is deleted, are skipped.
		List<Document> docs = this.store.getIndex(conn).getAllByPath(conn, path, true, true);
		for (Document doc : docs) {
			String uuid = doc.get(IDocument.Field.UUID.name());
			if (uuid != null) {
				ObjectSummary info = getSummary(conn, uuid);
				if (info != null && !info.isObjectDeleted()) {
					infos.add(info);
				}
			}
		}

		// Paths are resolved only after filtering, so skipped entries cost no parent walk.
		for (ObjectSummary info : infos) {
			resolvePath(conn, info);
		}

		return infos;
	}

	public List<ObjectSummary> getChildMetaDataByPath(LocalConnection conn, String path, boolean includeDeleted) throws PersistenceException {
		return _getChildMetaDataByPath(conn, path, includeDeleted);
	}

	protected List<ObjectSummary> _getChildMetaDataByPath(LocalConnection conn, String path, boolean includeDeleted) throws PersistenceException {
		List<ObjectSummary> infos = new ArrayList<ObjectSummary>();
		List<Document> docs = this.store.getIndex(conn).getAllByPath(conn, path, false, false);
		for (Document doc : docs) {
			String uuid = doc.get(IDocument.Field.UUID.name());
			if (uuid != null) {
				ObjectSummary info = getSummary(conn, uuid);
				// With includeDeleted the deleted latest versions are kept; otherwise they are
				// dropped.
				if (info != null && (includeDeleted || !info.isObjectDeleted())) {
					infos.add(info);
				}
			}
		}

		for (ObjectSummary info : infos) {
			resolvePath(conn, info);
		}

		return infos;
	}

	/**
	 * Child uuids come from the index. In a snapshot context each uuid is extended with "#" and
	 * the snapshot version, so getSummary returns the version pinned by that snapshot instead of
	 * the latest.
	 */
	public List<ObjectSummary> getChildMetaDataById(LocalConnection connection, String uuid, boolean includeDeleted) throws PersistenceException {
		List<ObjectSummary> infos = new ArrayList<ObjectSummary>();
		List<String> uuids = this.store.getIndex(connection).getChildUuids(uuid);
		for (String cuuid : uuids) {
			if(cuuid != null) {
				// Test for snapshot context
				if(!StringUtils.isEmpty(connection.getCurrentSnapshot())) {
					String version = this.store.getSnapshotVersion(connection, connection.getCurrentSnapshot(), cuuid);
					
					// When the snapshot records no version for a child, the plain uuid is kept and
					// the latest version is returned.
					if(version != null) {
						cuuid = cuuid + "#" + version;
					}
				}
				
				ObjectSummary info = getSummary(connection, cuuid);
				if (info != null && (includeDeleted || !info.isObjectDeleted())) {
					infos.add(info);
				}
			}
		}

		// The scan covers every deleted object returned by getDeletedObjects, which excludes
		// sealed and non-synchronizable ones, and adds those whose recorded parent is this uuid.
		if(includeDeleted) {
			// Add in deleted orphaned children
			List<ObjectSummary> deletedInfos = getDeletedObjects(connection, 0, Integer.MAX_VALUE, false, false);
			for(ObjectSummary deletedInfo : deletedInfos) {
				if(StringUtils.equals(deletedInfo.getObjectParentUuid(), uuid)) {
					infos.add(deletedInfo);
				}
			}
		}
		
		for (ObjectSummary info : infos) {
			resolvePath(connection, info);
		}

		return infos;
	}
	
	/**
	 * Holds in-flight loads keyed by metadata file name; loadMap adds and removes entries so that
	 * concurrent misses share one read.
	 */
	public transient ConcurrentMap<String, Future<ObjectHistoryMap>> loader = new ConcurrentHashMap<String, Future<ObjectHistoryMap>>();
	/**
	 * Loaded maps keyed by file name. The collector can drop soft values, and commit and
	 * processEvent remove entries, so later reads reload from the store.
	 */
	private transient Map<String, ObjectHistoryMap> cache = new MapMaker().softValues().makeMap();

	/**
	 * Builds a uuid-to-summary view across the ten files named metadata-0 to metadata-9. Each
	 * history contributes at most one summary: the latest entry, or in a snapshot the entry whose
	 * version key matches the snapshot version, and nothing if none matches. The two flags then
	 * filter that summary, and the result is unmodifiable.
	 */
	public Map<String, ObjectSummary> getMetaDataById(LocalConnection conn, boolean returnSealed, boolean returnSynchronizableOnly, boolean resolvePath) throws PersistenceException {

		Map<String, ObjectSummary> map = new HashMap<String, ObjectSummary>();

		for (int metadataFileIdx = 0; metadataFileIdx < 10; metadataFileIdx++) {
			
			ObjectHistoryMap historyMap = getHistoryMap(conn, "/.metadata/metadata-" + metadataFileIdx + ".gz");
			
			for (Map.Entry<String, ObjectHistory> history : historyMap.getMap().entrySet()) {
				
				LinkedList<ObjectSummary> infos = history.getValue().getList();
				
				if (infos.size() > 0) {
					ObjectSummary last = null;
					
					// Test for snapshot context
					if(!StringUtils.isEmpty(conn.getCurrentSnapshot())) {
						// The snapshot version is looked up with the uuid of the final entry.
						String version = this.store.getSnapshotVersion(conn, conn.getCurrentSnapshot(), infos.getLast().getObjectUuid());
						
						for (ObjectSummary summary : infos) {						
							if (StringUtils.equals(summary.getVersionKey(), version)) {
								last = summary;
								break;
							}
						}
						
					} else {
						last =  infos.getLast();
					}
					
					if (last != null) {
						if ((!returnSynchronizableOnly || last.isObjectSynchronizable()) && (returnSealed || !last.isObjectSealed())) {
							// Cloned so that setting the derivation does not change the cached
							// summary.
							last = (ObjectSummary) last.clone();

							if (last.getObjectVersion().isDerivationNull()) {
								String derivation = history.getValue().getDerivation();
								// When the history stores no derivation, one is built from the
								// latest revision of each earlier entry, followed by the chosen
								// entry's. For example, three entries holding r1, r2 and r3, with
								// the third chosen, give r1, r2, r3. A history with a single entry
								// leaves the Version empty.
								if (derivation == null) {
									Version v = new Version();
									if (infos.size() > 1) {
										for (int i = 0; i < infos.size() - 1; i++) {
											if (infos.get(i).getObjectVersion().getRevisions().size() > 0) {
												Version.Revision r = infos.get(i).getObjectVersion().getLatestRevision();
												v.getRevisions().add(r);
											}
										}
										if (last.getObjectVersion().getRevisions().size() > 0) {
											v.getRevisions().add(last.getObjectVersion().getLatestRevision());
										}
									}
									derivation = v.makeDerivation();
								}
								last.getObjectVersion().setDerivation(derivation);
							}

							map.put(last.getObjectUuid(), last);
						}
					}
				}
			}
		}

		if (resolvePath) {
			for (ObjectSummary info : map.values()) {
				resolvePath(conn, info);
			}
		}

		return Collections.unmodifiableMap(map);
	}

	/**
	 * Prepends each name while walking parent uuids through the effective connection, so c under b
	 * under root a becomes /a/b/c. The walk stops at a null parent uuid, or when a parent cannot
	 * be found, and keeps the partial path built so far.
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
			tmpSummary = connection.getEffectiveConnection()._getMetaDataById(parentUuid, false);
		}
		while (tmpSummary != null);

		if (!StringUtils.isEmpty(path)) {
			summary.setObjectPath(path);
		}
	}

	/**
	 * Accepts a plain uuid or a versioned key parsed by UUIDVersionKey. Returns a clone of the
	 * matching entry, or null when the history is missing, empty or has no match.
	 */
	private ObjectSummary getSummary(LocalConnection conn, String uuid) throws PersistenceException {
		UUIDVersionKey key = UUIDVersionKey.fromString(uuid);
		String hashFile = AbstractFileStore.getMetadataFile(key.getUuid());
		ObjectHistoryMap historyMap = getHistoryMap(conn, hashFile);
		ObjectHistory history = historyMap.getMap().get(key.getUuid());
		
		if (history != null) {
			LinkedList<ObjectSummary> infos = history.getList();

			if (infos.size() > 0) {
				ObjectSummary last = null;
				// collects the latest revisions up to the requested version
				Version v = new Version();

				for (ObjectSummary current : infos) {
					if (current.getObjectVersion().getRevisions().size() > 0) {
						Version.Revision r = current.getObjectVersion().getLatestRevision();
						v.getRevisions().add(r);
					}
					// Because && binds tighter than ||, this matches an exact version key, or the
					// final entry when LATEST is requested. Revisions are added before the test,
					// so the derivation covers every entry up to and including the match: matching
					// the second of three entries uses the first two revisions.
					if (current.getVersionKey().equals(key.getVersionKey())
							|| key.getVersionKey().equals(UUIDVersionKey.LATEST)
							&& current == infos.getLast()) {
						last = (ObjectSummary) current.clone();
						break;
					}
				}

				// A derivation stored on the history takes precedence over the one built from
				// revisions.
				if (last != null && last.getObjectVersion().isDerivationNull()) {
					String derivation = history.getDerivation();
					if (derivation == null) {
						derivation = v.makeDerivation();
					}
					last.getObjectVersion().setDerivation(derivation);
				}

				return last;
			}
		}

		return null;
	}

	String getNextKey(LocalConnection conn, String uuid) throws PersistenceException {
		return UUIDUtil.getNewUUID().toString();
	}

	/**
	 * Stages a new summary in the transaction, and nothing is written until commit. Objects
	 * rejected by DharmaClassInfo.shouldSaveSummary are ignored.
	 */
	void save(LocalConnection connection, IDharmaObject object, boolean delete, boolean recurseDelete) throws PersistenceException {
		if (DharmaClassInfo.shouldSaveSummary(object)) {

			ObjectHistory history = this.getHistory(connection, object.getDharmaUuid());

			String key = UUIDUtil.getNewUUID().toString();
			long index = 0;

			if (history == null) {
				history = new ObjectHistory();
			}
			else {
				// Clone
				history = (ObjectHistory) history.clone();
				
				ObjectSummary last = history.getLast();
				if (last != null) {
					// Indexes continue from the latest entry: after index 4 the new summary gets
					// 5. A delete reuses the latest key, so the deletion marker carries the key of
					// the version it deletes; other saves get a fresh random key.
					index = last.getIndex() + 1;
					if (delete) {
						key = last.getKey();
					}
				}
			}

			
			ObjectSummary info = ObjectSummary.create(object, key, index);
			
			info.setObjectDeleted(delete);
			// The object's own derivation travels with the summary so that commit can store it on
			// the history.
			recordHistorySave(connection, new HistoryInfo(info, object.getDharmaVersion().getDerivation()));

			if (delete) {
				if (recurseDelete) {
					deleteChildMetadata(connection, info);
				}
			}
			else {
				// A save that is not a delete also resolves name and path clashes with other
				// objects.
				updateChildMetadata(connection, info);
			}
		}
	}

	private void truncateHistoryIfNecessary(LocalConnection connection, ObjectHistory history) throws PersistenceException {
		// Keeps the newest lengthToKeep entries, at least one, and walks the older ones from
		// newest to oldest; with a limit of 3 and 5 entries, only the first two are candidates.
		int lengthToKeep = this.store.getRepoMaxHistoryLength() > 0 ? this.store.getRepoMaxHistoryLength() : 1;

		// iterate in reverse order
		int start = history.getList().size() - 1 - lengthToKeep;

		for (int idx = start; idx >= 0; idx--) {
			ObjectSummary summary = history.getList().get(idx);

			boolean hasDelete = false;
			if (idx + 1 < history.getList().size()) {
				ObjectSummary next = history.getList().get(idx + 1);
				hasDelete = next.isObjectDeleted();
			}

			// A candidate stays if the entry now following it is a deletion, or if the store
			// reports tags for it; otherwise it leaves the list and its stored history is deleted.
			// Walking downward keeps lower indexes stable while entries are removed.
			if (!hasDelete && !this.store.hasTags(connection, summary)) {
				history.getList().remove(idx);
				this.store.deleteHistory(connection, summary);
			}
		}
	}

	void recordHistorySave(LocalConnection connection, HistoryInfo historyInfo) throws PersistenceException {
		// Entries are keyed by object uuid; commit reads them back through getHistorySaved.
		connection.getTxn().historySaved(historyInfo.getSummary().getObjectUuid(), historyInfo);
	}

	void saveHistoryMap(LocalConnection connection, String fileName, ObjectHistoryMap historyMap) throws PersistenceException {
		ObjectOutputStream os = null;
		try {
			os = new ObjectOutputStream(new GZIPOutputStream(this.store.getOutputStream(connection.getTxn(), fileName, null)));
			os.writeObject(historyMap);
			// Closing inside the try lets a failure while writing the gzip trailer surface as a
			// PersistenceException; the close in finally matters only when an earlier step failed.
			os.close();
		}
		catch (IOException e) {
			throw new PersistenceException(e);
		}
		finally {
			Dharma.close(os);
		}
	}

	/**
	 * Walks all descendants depth-first with an explicit stack, reading children through the
	 * effective connection with deleted ones excluded. Each child not yet changed in this
	 * transaction gets a deleted copy stamped with the parent's modifier and timestamp. Children
	 * that were already changed keep what is staged but are still descended into.
	 */
	protected void deleteChildMetadata(LocalConnection connection, ObjectSummary info) throws PersistenceException {
		Stack<String> stack = new Stack<String>();
		stack.push(info.getObjectUuid());

		while (!stack.isEmpty()) {
			String uuid = stack.pop();

			List<ObjectSummary> infos = connection.getEffectiveConnection()._getChildMetaDataById(uuid, false);
			for (ObjectSummary child : infos) {
				if (!connection.getTxn().isChanged(child.getObjectUuid())) {
					ObjectSummary childInfo = (ObjectSummary) child.clone();
					childInfo.setObjectDeleted(true);
					childInfo.setObjectLastModifiedBy(info.getObjectLastModifiedBy());
					childInfo.setObjectModifiedTimestamp(info.getObjectModifiedTimestamp());
					recordHistorySave(connection, new HistoryInfo(childInfo));
				}
				stack.push(child.getObjectUuid());
			}
		}
	}

	private void updateChildMetadata(LocalConnection connection, ObjectSummary info) throws PersistenceException {
		// These reads come from the history maps, which only commit updates, so they show the
		// state before this transaction's staged changes.
		ObjectSummary oldInfoById = this.getMetaDataInfoById(connection, info.getObjectUuid(), true);
		ObjectSummary oldInfoByPath = this.getMetaDataInfoByPath(connection, info.getObjectPath());

		List<ObjectSummary> children = this.getChildMetaDataById(connection, info.getObjectParentUuid(), false);
		
		// Same-named siblings under the same parent, excluding this object and objects already
		// changed in the transaction, get a staged deleted copy whose version is incremented for
		// the new commit.
		for (ObjectSummary child : children) {
			if (!StringUtils.equals(child.getObjectUuid(), info.getObjectUuid())
					&& !connection.getTxn().isChanged(child.getObjectUuid()) // not yet 
					&& StringUtils.equals(child.getObjectName(), info.getObjectName())) 
			{
				ObjectSummary oldInfoByName = (ObjectSummary) child.clone();
				oldInfoByName.getObjectVersion().increment(connection.getRepositoryId(), info.getObjectVersion().getLatestCommitUuid(), false);
				oldInfoByName.setObjectDeleted(true);
				oldInfoByName.setObjectLastModifiedBy(info.getObjectLastModifiedBy());
				oldInfoByName.setObjectModifiedTimestamp(info.getObjectModifiedTimestamp());
				recordHistorySave(connection, new HistoryInfo(oldInfoByName));
			}
		}

		// An object with a different uuid that is still live at the target path is superseded in
		// the same way.
		if (oldInfoByPath != null
				&& !info.getObjectUuid().equals(oldInfoByPath.getObjectUuid())
				&& !connection.getTxn().isChanged(oldInfoByPath.getObjectUuid()) 
				&& !oldInfoByPath.isObjectDeleted()) 
		{
			oldInfoByPath = (ObjectSummary) oldInfoByPath.clone();
			oldInfoByPath.getObjectVersion().increment(connection.getRepositoryId(), info.getObjectVersion().getLatestCommitUuid(), false);
			oldInfoByPath.setObjectDeleted(true);
			oldInfoByPath.setObjectLastModifiedBy(info.getObjectLastModifiedBy());
			oldInfoByPath.setObjectModifiedTimestamp(info.getObjectModifiedTimestamp());
			recordHistorySave(connection, new HistoryInfo(oldInfoByPath));
		}

		// The object replaced at the path takes priority over this object's own earlier state as
		// the source of children to fix.
		ObjectSummary oldInfo = oldInfoByPath != null ? oldInfoByPath : oldInfoById;

		if (oldInfo != null) {
			String fromPath = oldInfo.getObjectPath();
			String toPath = info.getObjectPath();
			// Children need fixing only when the path moved or a different object was replaced.
			// Children under the old path that are not already staged are moved onto the new uuid
			// when they point at the replaced uuid; when the uuid is unchanged the parent links
			// stay valid and nothing is recorded.
			if (!toPath.equals(fromPath) || !oldInfo.getObjectUuid().equals(info.getObjectUuid())) {
				children = this.getChildMetaDataByPath(connection, fromPath, false);
				for (ObjectSummary childInfo : children) {
					if (!connection.getTxn().wasHistorySaved(childInfo.getObjectUuid())) {
						childInfo = (ObjectSummary) childInfo.clone();
						boolean changed = false;
						String oldPath = childInfo.getObjectPath();

						if (oldPath != null) {						
							// setting parentUuid to the newly created entry instead of the moved entry
							// should be done for all objects where oldPath no longer exists
							// - this includes duplicates prior to update, but which now have the same name, and thus same path
							if (!childInfo.getObjectUuid().equals(info.getObjectUuid())) {
								if (!oldInfo.getObjectUuid().equals(info.getObjectUuid())){
									if (childInfo.getObjectParentUuid().equals(oldInfo.getObjectUuid())) {
										childInfo.setObjectParentUuid(info.getObjectUuid());
										changed = true;
									}
								}
							}
						}
						if (changed) {
							recordHistorySave(connection, new HistoryInfo(childInfo));
						}
					}
				}
			}
		}
	}

	/**
	 * Applies staged saves and purges to the history maps, grouped by metadata file so that each
	 * file is written once even when several objects share it. Each touched file is evicted from
	 * the cache so that later reads load the written version.
	 */
	void commit(LocalConnection conn) throws PersistenceException {
		Map<String, ObjectHistoryMap> maps = new HashMap<String, ObjectHistoryMap>();

		for (Map.Entry<String, HistoryInfo> entry : conn.getTxn().getHistorySaved().entrySet()) {
			String hashFile = AbstractFileStore.getMetadataFile(entry.getKey());
			// Reuses a map already changed in this commit, so that edits to objects in the same
			// file add up.
			ObjectHistoryMap historyMap = maps.get(hashFile);
			if (historyMap == null) {
				historyMap = getHistoryMap(conn, hashFile);
			}

			ObjectHistory history = historyMap.getMap().get(entry.getKey());

			if (history == null) {
				history = new ObjectHistory();
			}

			history.save(entry.getValue().getSummary());

			// A null derivation keeps the one already stored.
			if (entry.getValue().getDerivation() != null) {
				history.setDerivation(entry.getValue().getDerivation());
			}

			// limit history
			truncateHistoryIfNecessary(conn, history);

			historyMap.getMap().put(entry.getKey(), history);
			maps.put(hashFile, historyMap);
			cache.remove(hashFile);
		}

		// A purged uuid loses its whole history.
		for (String uuid : conn.getTxn().getHistoryPurged()) {
			String hashFile = AbstractFileStore.getMetadataFile(uuid);
			ObjectHistoryMap historyMap = maps.get(hashFile);
			if (historyMap == null) {
				historyMap = getHistoryMap(conn, hashFile);
			}
			historyMap.getMap().remove(uuid);
			maps.put(hashFile, historyMap);
			cache.remove(hashFile);
		}

		for (Map.Entry<String, ObjectHistoryMap> entry : maps.entrySet()) {
			saveHistoryMap(conn, entry.getKey(), entry.getValue());
		}
	}

	public void processEvent(RepoEvent event) {
		// Any repository event empties the whole cache, so every file is reloaded on next access.
		cache.clear();
	}

	/**
	 * Pages through deleted objects among the unsealed, synchronizable latest summaries,
	 * optionally sorted by modification time, newest first. startIndex counts deleted entries to
	 * skip: startIndex 2 with chunkSize 3 returns the third to fifth deleted objects. A negative
	 * start counts as zero, and a chunk of zero or less returns an empty list.
	 */
	public List<ObjectSummary> getDeletedObjects(LocalConnection connection, int startIndex, int chunkSize, boolean resolvePath, boolean sorted) throws PersistenceException {
		List<ObjectSummary> allDeleted;

		if (chunkSize <= 0) {
			allDeleted = new ArrayList<ObjectSummary>(0);
			return allDeleted;
		}

		Map<String, ObjectSummary> metaData = getMetaDataById(connection, false, true, false);
		List<ObjectSummary> allSummaries = new ArrayList<ObjectSummary>(metaData.values().size());

		allSummaries.addAll(metaData.values());

		if (sorted) {
			Collections.sort(allSummaries, ObjectSummary.DESCENDING_MODIFIED_COMPARATOR);
		}

		startIndex = startIndex > 0 ? startIndex : 0;
		int maxPossibleSize = ((allSummaries.size() - startIndex) > 0 ? (allSummaries.size() - startIndex) : 0);
		// The capacity is only a hint, sized from all summaries whether deleted or not.
		int initialCapacity = (chunkSize > maxPossibleSize) ? maxPossibleSize : chunkSize;

		allDeleted = new ArrayList<ObjectSummary>(initialCapacity);

		int indexCount = 0;
		int totalChunk = 0;

		if (allSummaries.size() > startIndex) {
			for (ObjectSummary summary : allSummaries) {
				if (summary.isObjectDeleted()) {
					if (++indexCount > startIndex) {
						allDeleted.add(totalChunk++, summary);
						if (totalChunk >= chunkSize) {
							break;
						}
					}
				}
			}
		}

		if (resolvePath) {
			for (ObjectSummary info : allDeleted) {
				resolvePath(connection, info);
			}
		}

		return allDeleted;
	}

	/**
	 * Makes sure only one thread reads a given metadata file at a time. The first caller puts a
	 * task into loader and runs it; concurrent callers wait on the same future. The entry is
	 * removed after running, so later calls go through the cache instead. If interrupted while
	 * waiting, the interrupt is kept and a PersistenceException is thrown. Causes are rethrown unchanged when
	 * unchecked or PersistenceException; anything else is wrapped.
	 */
	private ObjectHistoryMap loadMap(String uuid, Callable<ObjectHistoryMap> callable) throws PersistenceException {
		while (true) {
			Future<ObjectHistoryMap> iou = this.loader.get(uuid);
			if (iou == null) {
				FutureTask<ObjectHistoryMap> task = new FutureTask<ObjectHistoryMap>(callable);
				// If another thread registered a task between get and putIfAbsent, that thread's
				// future is used and this task is discarded without running.
				iou = this.loader.putIfAbsent(uuid, task);
				if (iou == null) {
					iou = task;
					task.run();
					// The entry is removed only after the task completes, so callers arriving
					// during the read still find the future, and a later miss starts a new read.
					this.loader.remove(uuid);
				}
			}
			try {
				return iou.get();
			}
			catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new PersistenceException(ex);
			}
			catch (ExecutionException ex) {
				Throwable t = ex.getCause();
				if (t instanceof RuntimeException) {
					throw (RuntimeException) t;
				}
				if (t instanceof PersistenceException) {
					throw (PersistenceException) t;
				}
				if (t instanceof Error) {
					throw (Error) t;
				}
				// Checked causes other than PersistenceException are wrapped in an
				// IllegalStateException.
				throw new IllegalStateException(t);
			}
		}
	}

	/**
	 * Returns live, unsealed, synchronizable objects, with paths resolved, whose parent summary
	 * cannot be found or is deleted. Objects with a null parent uuid are never included.
	 */
	public List<ObjectSummary> getOrphanedObjectSummaries(LocalConnection connection) throws PersistenceException {
		List<ObjectSummary> result = new ArrayList<ObjectSummary>();
		Map<String, ObjectSummary> metaData = getMetaDataById(connection, false, true, true);
		for (ObjectSummary summary : metaData.values()) {
			if (!summary.isObjectDeleted()) {
				String parentUuid = summary.getObjectParentUuid();
				if (parentUuid != null) {
					ObjectSummary parentSummary = connection.getEffectiveConnection()._getMetaDataById(parentUuid, false);
					if (parentSummary == null || parentSummary.isObjectDeleted()) {
						result.add(summary);
					}
				}
			}
		}

		return result;
	}
}
