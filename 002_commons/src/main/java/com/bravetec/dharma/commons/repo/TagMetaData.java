/*
 * Keeps tag or snapshot records, chosen by isSnapshots, as gzip-compressed serialized Tags maps in
 * store files named by AbstractFileStore. Reads go through a soft-valued cache. On a cache miss,
 * loadMap ensures that concurrent requests for the same file share one load. commit folds the
 * connection transaction's saved and removed tags into the affected file maps, drops them from the
 * cache and writes each touched file once. Any repository event clears the whole cache.
 */
package com.bravetec.dharma.commons.repo;

import com.google.common.collect.MapMaker;
import com.bravetec.dharma.commons.repo.event.RepoEvent;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class TagMetaData{
	
	private AbstractFileStore store;
	
	/**
	 * Holds loads in progress, keyed by file name. The loading thread removes its entry as soon as
	 * the task finishes, whether it succeeds or fails, so a failed load is retried on the next
	 * call.
	 */
	public transient ConcurrentMap<String,Future<Tags>> loader = new ConcurrentHashMap<String, Future<Tags>>();
	/**
	 * Values are held softly, so entries can vanish under memory pressure and are then read back
	 * from the store.
	 */
	private transient Map<String,Tags> cache = new MapMaker().softValues().makeMap();
	private final boolean isSnapshots;
	

	public TagMetaData(AbstractFileStore store, boolean isSnapshots){
		this.store = store;
		this.isSnapshots = isSnapshots;
	}
	
	public TagInfo getTagInfo(LocalConnection conn, final String tag) throws PersistenceException {
		String hashFile = getTagsFile(tag);
		Tags tagsMap = getTags(conn, hashFile);
	 	// Returns null when the file holding this tag has no entry for it.
	 	return tagsMap.getMap().get(tag); 
	}

	public List<TagInfo> getTagList(LocalConnection conn) throws PersistenceException {
		List<TagInfo> ret = new ArrayList<TagInfo>();
		// Scans file indexes 0 through 9 and loads each one that is not cached.
		for(int metadataFileIdx = 0; metadataFileIdx < 10; metadataFileIdx++){
			Tags tags = getTags(conn, getTagsFile(metadataFileIdx));
			ret.addAll(tags.getMap().values());
		}	
		return ret;
	}

	private Tags getTags(LocalConnection conn, String hashFile) throws PersistenceException {
		Tags TagsMap = cache.get(hashFile);
		if(TagsMap == null){
			final String file = hashFile;
			final LocalConnection c = conn;
			// Only the thread that wins loadMap runs this callable, so waiting threads get a
			// result read with the winner's connection.
			TagsMap = loadMap(hashFile, new Callable<Tags>(){
				public Tags call() throws Exception {
					Tags map = readTags(c, file);
					cache.put(file, map);
					return map;
				}});
		}				
		return TagsMap;
	}


	private Tags readTags(LocalConnection conn, String file) throws PersistenceException{
		Tags TagsMap = null;
		// A missing file yields an empty Tags. A read error or a wrong object type is wrapped in
		// PersistenceException.
		if(store.exists(file)){
			ObjectInputStream is = null;
			InputStream in = null;
			try {
				in = store.getInputStream(conn, file, null);
				is = new ObjectInputStream(new GZIPInputStream(in));
				TagsMap = (Tags) is.readObject();
			} catch(Exception e){
				throw new PersistenceException(e);
			} finally {
				Dharma.close(is);
				Dharma.close(in);
			}
		}
		if(TagsMap == null){
			TagsMap = new Tags();
		}
		return TagsMap;
	}
	
	void saveTags(LocalConnection connection, String fileName, Tags tagsMap) throws PersistenceException {
		ObjectOutputStream os = null;
		try {
			os = new ObjectOutputStream(new GZIPOutputStream(store.getOutputStream(connection.getTxn(),fileName, null)));
			os.writeObject(tagsMap);
			// Closing inside the try finishes the gzip trailer and lets any IOException it raises
			// be wrapped as PersistenceException.
			os.close();
		} catch (IOException e) {
			throw new PersistenceException(e);
		} finally {
			Dharma.close(os);
		}
	}
	
	private String getTagsFile(String tag){
		return isSnapshots ? AbstractFileStore.getSnapshotsFile(tag) : AbstractFileStore.getTagsFile(tag);
	}
	
	private String getTagsFile(int idx){
		return isSnapshots ? AbstractFileStore.getSnapshotsFile(idx) : AbstractFileStore.getTagsFile(idx);
	}
	
	

	void commit(LocalConnection conn) throws PersistenceException {
		Map<String,Tags> maps = new HashMap<String,Tags>();
		// Grouping by file in maps means that several tags landing in the same file cause only one
		// write of that file.
		for(Map.Entry<String, TagInfo> entry: conn.getTxn().getTagsSaved().getMap().entrySet()){
			String hashFile = getTagsFile(entry.getKey());
			Tags tags = maps.get(hashFile);
			if(tags == null)
				tags = getTags(conn, hashFile);
			TagInfo oldInfo = tags.getTagInfo(entry.getKey());
			if(oldInfo == null){
				oldInfo = entry.getValue();
				tags.put(entry.getKey(), entry.getValue());
			} else {
				oldInfo.setName(entry.getValue().getName());
				oldInfo.setDescription(entry.getValue().getDescription());
				oldInfo.getTags().putAll(entry.getValue().getTags());
			}
			maps.put(hashFile, tags);
			cache.remove(hashFile);
		}
		// Removals run after saves, so a key that appears in both ends up removed.
		for(String uuid : conn.getTxn().getTagsRemoved()){
			String hashFile = getTagsFile(uuid);
			Tags tags = maps.get(hashFile);
			if(tags == null)
				tags = getTags(conn, hashFile);
			tags.getMap().remove(uuid);
			maps.put(hashFile,tags);
			cache.remove(hashFile);
		}	
		for(Map.Entry<String, Tags> entry : maps.entrySet())
			saveTags(conn, entry.getKey(), entry.getValue());		
	}
	
	private Tags loadMap(String uuid, Callable<Tags> callable) throws PersistenceException{
        while(true){
            Future<Tags> iou = loader.get(uuid);
            if(iou == null){
                // Only the thread whose putIfAbsent succeeds runs the task, and it runs on that
                // thread. Every other caller blocks in get on the shared future.
                FutureTask<Tags> task = new FutureTask<Tags>(callable);
                iou = loader.putIfAbsent(uuid, task);
                if(iou == null){
                    iou = task;
                    task.run();
                    loader.remove(uuid);
                }                
            }
            try {
                return iou.get();
            } catch(InterruptedException ex){
                // An interrupted wait restores the interrupt status and gives up.
                Thread.currentThread().interrupt();
                throw new PersistenceException(ex);
            } catch(ExecutionException ex){
                // Unchecked exceptions, PersistenceException and Error are rethrown as they are.
                // Any other cause is wrapped in IllegalStateException.
                Throwable t = ex.getCause();
                if ( t instanceof RuntimeException )
                    throw ( RuntimeException ) t;
                if ( t instanceof PersistenceException )
                   throw ( PersistenceException ) t;
                if ( t instanceof Error )
                   throw ( Error ) t;
                throw new IllegalStateException(t );
            }    
        }		
	}

	public boolean hasTags(LocalConnection conn, ObjectSummary summary) throws PersistenceException {
		for(int metadataFileIdx = 0; metadataFileIdx < 10; metadataFileIdx++){
			Tags tags = getTags(conn, getTagsFile(metadataFileIdx));
			for(TagInfo info : tags.getMap().values()){
				// A match needs a tag that maps this object's uuid to exactly the summary's
				// version key, so tags on other versions of the same object do not count.
				String tagVersion = info.getTags().get(summary.getObjectUuid());
				if(StringUtils.equals(tagVersion,summary.getVersionKey()))
					return true;
			}	
		}
		return false;
	}

	public void processEvent(RepoEvent event) {
		// Every event clears the whole cache whatever its type. Loads in progress in loader are
		// left running.
		cache.clear();
	}

}
