/*
 * Keeps a summary record (ObjectInfo) for each tracked repository object in two in-memory indexes.
 * One maps each uuid to a history list whose last entry is the current record; the other maps
 * comparable paths to live records only. The index is deserialized from a compressed entry in an
 * AbstractStore when one exists and otherwise starts empty, and init must then rebuild the path
 * index before any lookup. Every public method is synchronized and delegates to the one handler,
 * and mutations set the changed flag that commit checks. Deleted objects keep their records with a
 * deleted mark, so queries filter them out.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

public class RepoMetaDataFile {

	private MetaDataHandler handler;
	private AbstractStore store;
	private String storeName;
	/**
	 * Set by each mutation that reaches the handler; commit syncs only while it is true.
	 */
	private boolean changed;

	public RepoMetaDataFile(AbstractStore store, String storeName) throws IOException {
		this.store = store;
		this.storeName = storeName;

		// Without a stored entry the handler starts empty instead of failing.
		if(store.exists(storeName)) {
			handler = HashMapHandler.load(store, storeName);
		} else {
			handler = new HashMapHandler();
		}
		
		// Required because mapByPath is transient: after load or construction it is null until
		// init builds it.
		handler.init();

	}

	/**
	 * Only objects whose class info asks for a summary are recorded, and the update recurses so
	 * changes to a folder reach the entries beneath it.
	 */
	public synchronized void update(IDharmaObject o) {
		if(DharmaClassInfo.shouldSaveSummary(o)) {
			ObjectInfo info = ObjectInfo.create(o);
			handler.update(info, true);
			changed = true;
		}
	}
	
	/**
	 * Discards in-memory changes by reloading the stored state, or an empty index if nothing is
	 * stored, then rebuilding the path index.
	 */
	public synchronized void rollback() throws IOException {
		if(store.exists(storeName)) {
			handler = HashMapHandler.load(store, storeName);
		} else {
			handler = new HashMapHandler();
		}
		
		handler.init();
	}

	/**
	 * Calls the handler's sync only when changed is set; HashMapHandler's sync itself does
	 * nothing.
	 */
	public synchronized void commit() throws IOException {
		if(changed) {
			handler.sync(store, storeName);
		}
	}

	/**
	 * Empties both indexes and reports the change to commit through the changed flag.
	 */
	public synchronized void purge() {
		handler.purge();
		changed = true;
	}

	public synchronized ObjectInfo getMetaDataInfoByPath(String path) {
		return handler.getMetaDataInfoByPath(path);
	}

	public synchronized ObjectInfo getMetaDataInfoById(String uuid) {
		return handler.getMetaDataInfoById(uuid);
	}

	public synchronized LinkedList<ObjectInfo> getAllMetaDataInfoById(String uuid) {
		return handler.getAllMetaDataInfoById(uuid);
	}
	
	public synchronized List<ObjectInfo> getMetaDataInfoInPath(String path) {
		return handler.getAllInPath(path);
	}
	
	public synchronized List<ObjectInfo> getChildMetaDataByPath(String path) {
		return handler.getChildMetaDataByPath(path);
	}

	public synchronized List<ObjectInfo> getChildMetaDataById(String uuid) {
		return handler.getChildMetaDataById(uuid);
	}
	
	public synchronized Map<String, ObjectInfo> getMetaDataById() {
		return handler.getMetaDataById();
	}

	/**
	 * Only synchronizable classes are tracked; the deletion becomes a new record marked deleted,
	 * added to the uuid's history instead of removing earlier records.
	 */
	public synchronized void markDeleted(IDharmaObject o, boolean recurse) {
		if(DharmaClassInfo.getClassInfo(o).getDharmaClass().isSynchronizable()) {

			ObjectInfo info = ObjectInfo.create(o);
			ObjectInfo current = getMetaDataInfoById(o.getDharmaUuid());
			info.setObjectDeleted(true);
			if(current != null) {
				// Carries the current record's key over so the deletion record keeps the same key.
				info.setKey(current.getKey());
			}

			handler.update(info, recurse);
			changed = true;
		}
	}
	
	/**
	 * Each pair is (from path, to path); HashMapHandler.renamePath rewrites the paths of
	 * descendants.
	 */
	public synchronized void renamePaths(List<Pair<String, String>> toRename) {
		handler.renamePath(toRename);
		changed = true;
	}

	/**
	 * Unlike markDeleted, this removes the records outright and leaves no deleted mark behind.
	 */
	public synchronized void purge(IDharmaObject o, boolean recurse) {
		if(DharmaClassInfo.getClassInfo(o).getDharmaClass().isSynchronizable()) {

			ObjectInfo info = ObjectInfo.create(o);
			handler.purge(info, recurse);
			
			changed = true;
		}
	}

	/**
	 * Operations the facade delegates to; HashMapHandler is the implementation created and loaded
	 * here.
	 */
	private interface MetaDataHandler {

		public void update(ObjectInfo info, boolean recurse);

		public void purge(ObjectInfo info, boolean recurse);

		public List<ObjectInfo> getAllInPath(String path);

		public List<ObjectInfo> getChildMetaDataById(String uuid);

		public List<ObjectInfo> getChildMetaDataByPath(String path);

		public void init();

		public ObjectInfo getMetaDataInfoById(String uuid);

		public LinkedList<ObjectInfo> getAllMetaDataInfoById(String uuid);

		public Map<String, ObjectInfo> getMetaDataById();

		public void sync(Store store, String storeName) throws IOException;

		public void purge();

		public ObjectInfo getMetaDataInfoByPath(String path);
		
		public void renamePath(List<Pair<String, String>> toRename);

	}

	/**
	 * Serializable index whose mapById is written out; mapByPath is rebuilt after reading instead
	 * of being stored.
	 */
	private static class HashMapHandler implements MetaDataHandler, Serializable {

		/**
		 * A fixed value, so stored streams keep deserializing as long as the class stays
		 * compatible.
		 */
		private static final long serialVersionUID = -1994924745219021640L;
		
		/**
		 * readObject compares the stored version with this to choose how to read mapById.
		 */
		private final static int CURRENT_VERSION = 3;
		private int version = CURRENT_VERSION;

		/**
		 * Maps each uuid to its history list; for a live object, the last entry is the same
		 * instance that mapByPath holds.
		 */
		private Map<String, LinkedList<ObjectInfo>> mapById = new HashMap<String, LinkedList<ObjectInfo>>();

		private transient PathMap<ObjectInfo> mapByPath;

		public HashMapHandler() throws IOException {
		}

		/**
		 * Reads one object from an inflating stream over the stored entry. A
		 * ClassNotFoundException becomes an IOException carrying only its message, and both
		 * streams are closed even on failure.
		 */
		private static HashMapHandler load(Store store, String storeName) throws IOException {
			InputStream fis = null;
			ObjectInputStream ois = null;

			try {
				fis = new InflaterInputStream(store.getInputStream(null, storeName, null));
				ois = new ObjectInputStream(fis);

				// Deserialization passes through readObject below, which converts older formats.
				HashMapHandler handler = (HashMapHandler) ois.readObject();

				return handler;

			} catch (ClassNotFoundException e) {
				throw new IOException(e.getMessage());
			} finally {
				Dharma.close(ois);
				Dharma.close(fis);
			}
		}

		@Override
		public void update(ObjectInfo info, boolean recurse) {
			update(info, recurse, false);
		}

		@Override
		public void purge(ObjectInfo info, boolean recurse) {
			
			// The record leaves the id map entirely, so its history is lost.
			mapById.remove(info.getObjectUuid());
			mapByPath.remove(info.getComparablePath());
			
			if(recurse) {
				// Child uuids are collected before removeAllInPath drops their path entries, since
				// they could no longer be found afterwards.
				for(Pair<String, ObjectInfo> child : mapByPath.getAllInPath(info.getComparablePath())) {
					mapById.remove(child.getSecond().getObjectUuid());
				}
				
				mapByPath.removeAllInPath(info.getComparablePath());
			}
			
		}
		
		/**
		 * Records info as the newest record for its uuid and keeps the path index consistent: at
		 * most one live object per path, the object's previous path released, and folder changes
		 * carried down to the entries below.
		 */
		public void update(ObjectInfo info, boolean recurse, boolean rename) {

			LinkedList<ObjectInfo> oldList = mapById.get(info.getObjectUuid());
			ObjectInfo oldUuid = null;

			// A non-synchronizable object starts a fresh one-entry list, so only its latest record
			// is kept and oldUuid stays null.
			if(oldList == null || oldList.size() == 0 || !info.isObjectSynchronizable()) {
				oldList = new LinkedList<ObjectInfo>();
			} else {
				oldUuid = oldList.getLast();
			}

			// get old value at path
			ObjectInfo oldPath = mapByPath.get(info.getComparablePath());

			// oldPath May be null..
			if(oldPath != null) {
				// Another object holds the target path. It is marked deleted in place, which also
				// marks the last record in that object's own history, because both maps share the
				// instance.
				if(!oldPath.getObjectUuid().equals(info.getObjectUuid())) {

					// we have to delete oldPath....
					// otherwise we might have 2 objects with the same name
					oldPath.setObjectDeleted(true);
					mapByPath.remove(oldPath.getComparablePath());
				}
			}

			// remove old path (if necessary)
			if(oldUuid != null) {

				// Move case: the previous path is freed only while it still belongs to this
				// object, so an object that has since taken that path is left alone.
				ObjectInfo oldAtPath = mapByPath.get(oldUuid.getComparablePath());

				if(oldAtPath != null) {
					if(oldAtPath.getObjectUuid().equals(info.getObjectUuid())) {
						mapByPath.remove(oldUuid.getComparablePath());
					}
				}
			}

			// don't let list grow if possible
			if(oldList.size() > 0 && rename) {
				// In renamePath the info is the record taken from mapByPath, normally the last
				// history entry already changed in place. Replacing it keeps the same instance
				// from appearing twice; for example, [A at /x] renamed to /y stays one entry, now
				// at /y.
				oldList.removeLast();
			}

			oldList.add(info);
			mapById.put(info.getObjectUuid(), oldList);

			// Deleted records stay in the history but never enter the path index.
			if(!info.isObjectDeleted()) {
				mapByPath.put(info.getComparablePath(), info);
			}
			
			// Entries under a folder are only flagged when marked deleted and stay in the path
			// index, which is why the queries below filter on the deleted flag.
			if(recurse && info.isObjectFolder()) {
				
				// Example: if folder F2 takes /X from folder F1, a child /X/c whose parent uuid is
				// F1 gets F2 as its parent.
				for(Pair<String, ObjectInfo> child : mapByPath.getAllInPath(info.getComparablePath())) {
					if(info.isObjectDeleted()) {
						child.getSecond().setObjectDeleted(true);
					}
					else {
						
						// if another object previously occupied this path
						if(oldPath != null && !oldPath.getObjectUuid().equals(info.getObjectUuid())) {
							
							// skip the updated object itself
							if(!child.getSecond().getObjectUuid().equals(info.getObjectUuid())) {
								
								// if the child has the old path as a parent...
								if(child.getSecond().getObjectParentUuid().equals(oldPath.getObjectUuid())) {
									
									// reassign the parent to the updated path..
									child.getSecond().setObjectParentUuid(info.getObjectUuid());
								}
							}
						}						
					}
				}
				
				// A deleted folder with an earlier record also flags everything under its previous
				// path, which the loop above, walking the new path, does not reach.
				if(info.isObjectDeleted() && oldUuid != null) {
					for(Pair<String, ObjectInfo> child : mapByPath.getAllInPath(oldUuid.getComparablePath())) {
						child.getSecond().setObjectDeleted(true);
					}
				}
			}

		}

		@Override
		public void sync(Store store, String storeName) throws IOException {
			// don't do anything (handled up a level)
		}

		@Override
		public Map<String, ObjectInfo> getMetaDataById() {
			// Builds a fresh map of each uuid's latest record; the map is read-only, but the
			// records are the live instances.
			Map<String, ObjectInfo> map = new HashMap<String, ObjectInfo>();

			for (Map.Entry<String, LinkedList<ObjectInfo>> entry : mapById.entrySet()) {
				if(entry.getValue().size() > 0) {
					map.put(entry.getKey(), entry.getValue().getLast());
				}
			}

			return Collections.unmodifiableMap(map);
		}

		public void purge() {
			mapById.clear();
			mapByPath.clear();
		}

		@Override
		public ObjectInfo getMetaDataInfoByPath(String path) {
			// Lookups upper-case the argument to match the getComparablePath keys, so path queries
			// ignore case.
			return mapByPath.get(path.toUpperCase());
		}

		@Override
		public ObjectInfo getMetaDataInfoById(String uuid) {
			// Returns the latest record, or null when the uuid is unknown or its history is empty.
			List<ObjectInfo> info = mapById.get(uuid);

			if(info != null && info.size() > 0) {
				return mapById.get(uuid).getLast();
			}

			return null;
		}

		@Override
		public LinkedList<ObjectInfo> getAllMetaDataInfoById(String uuid) {
			LinkedList<ObjectInfo> list = mapById.get(uuid);

			if(list == null) {
				list = new LinkedList<ObjectInfo>();
			} else {
				// Returns a new list so callers cannot change the stored history; an unknown uuid
				// gives an empty list, never null.
				list = new LinkedList<ObjectInfo>(list);
			}

			return list;
		}
		
		@Override
		public void renamePath(List<Pair<String, String>> toRename) {
			
			// Matches are collected and re-inserted after the iteration, because update changes
			// mapByPath, which would break the live iterator.
			List<ObjectInfo> toAdd = new ArrayList<ObjectInfo>();
			
			Iterator<Map.Entry<String,ObjectInfo>> itr = mapByPath.entrySet().iterator();

			
			while(itr.hasNext()) {
				Map.Entry<String, ObjectInfo> infoEntry = itr.next();
				
				// Deleted records are left at their old paths.
				if(infoEntry.getValue().isObjectDeleted()) {
					continue;
				}
								
				boolean remove = false;
				for(Pair<String, String> p : toRename) {
					String fromPath = p.getFirst().toUpperCase();
					String toPath 	= p.getSecond();
					String oldPath = infoEntry.getValue().getObjectPath();
					
					// Only strict descendants are rewritten and the exact match is skipped. For
					// example, a rename from /A to /B turns /a/c into /B/c: the remainder keeps
					// its case and toPath is used as given.
					if(!oldPath.equalsIgnoreCase(fromPath) &&
							StringUtils.pathStartsWith(oldPath.toUpperCase(), fromPath)) {
						String newPath = toPath + oldPath.substring(fromPath.length());
					
						infoEntry.getValue().setObjectPath(newPath);
						infoEntry.getValue().upperCasePath = null;
					
						remove=true;
						toAdd.add(infoEntry.getValue());
					}
				}
				
				if(remove) {
					// The entry is dropped under its old key through the iterator; update re-adds
					// it under the new path.
					itr.remove();
				}
			}
			
			for(ObjectInfo o : toAdd) {					
				// rename=true replaces the last history entry instead of appending, and recurse
				// carries the change to the moved folder's contents.
				update(o, true, true);
			}
			
		}

		@Override
		public void init() {
			// Indexes only the last non-deleted record of each uuid; an empty history adds
			// nothing.
			mapByPath = new PathMap<ObjectInfo>();
			
			for(LinkedList<ObjectInfo> infoList : mapById.values()) {
				if(infoList.size() > 0) {
					ObjectInfo info = infoList.getLast();
				
					if(!info.isObjectDeleted()) {
						mapByPath.put(info.getComparablePath(), info);
					}
				}
			}
		}
		
		@Override
		public List<ObjectInfo> getAllInPath(String path) {
			
			List<ObjectInfo> list = new ArrayList<ObjectInfo>();
			
			// Recursive deletes leave flagged entries in the index, so they are filtered out here
			// and in the two child queries.
			for(Pair<String, ObjectInfo> child : mapByPath.getAllInPath(path.toUpperCase())) {
				if(!child.getSecond().isObjectDeleted()) {
					list.add(child.getSecond());
				}
			}
			
			return list;
		}

		@Override
		public List<ObjectInfo> getChildMetaDataByPath(String path) {
			
			List<ObjectInfo> list = new ArrayList<ObjectInfo>();
			
			for(Pair<String, ObjectInfo> child : mapByPath.getChildren(path.toUpperCase())) {
				if(!child.getSecond().isObjectDeleted()) {
					list.add(child.getSecond());
				}
			}
			
			return list;
		}
		
		@Override
		public List<ObjectInfo> getChildMetaDataById(String uuid) {
			
			// The parent is resolved to its latest record, so children are looked up under its
			// current path.
			ObjectInfo parent = getMetaDataInfoById(uuid);
			
			List<ObjectInfo> list = new ArrayList<ObjectInfo>();
			
			// don't add children if the parent has been deleted
			if(parent == null || parent.isObjectDeleted()) {
				return list;
			}		
					
			for(Pair<String, ObjectInfo> child : mapByPath.getChildren(parent.getObjectPath().toUpperCase())) {
				if(!child.getSecond().isObjectDeleted()) {
					list.add(child.getSecond());
				}
			}
			
			return list;
		}
		
		/**
		 * Custom deserialization; a stream without a version field is read as the current format.
		 */
		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			ObjectInputStream.GetField fields = stream.readFields();
			
			version = fields.get("version", CURRENT_VERSION);
			
			// Versions up to 2 stored one record per uuid. Each is wrapped in a one-entry history,
			// e.g. {u: r} becomes {u: [r]}, and the version is raised so a later write uses the
			// current format.
			if (version <= 2) {
				Map legacyMap = (Map) fields.get("mapById", null);
				
				mapById = new HashMap<String, LinkedList<ObjectInfo>>();
				
				Iterator iterator = legacyMap.entrySet().iterator();
				
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					
					LinkedList list = new LinkedList();
					list.add(entry.getValue());
					
					mapById.put((String) entry.getKey(), list);
				}
				
				version = CURRENT_VERSION;

			} else if (version <= 3) {
				// Version 3 stores the history lists directly, and a missing mapById becomes an
				// empty map; mapByPath stays null until init.
				mapById = (Map) fields.get("mapById", new HashMap());
			}
		}
	}
}
