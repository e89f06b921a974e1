/*
 * Keeps commit information per object uuid in gzip-compressed, Java-serialized Commits files, read
 * and written through an AbstractFileStore; many uuids share one file, chosen by
 * AbstractFileStore.getCommitsFile. Reads go through getCommits, which serves a soft-valued cache
 * and otherwise loads the file once per key through loadMap, even when threads race. commit takes
 * the transaction's CommitInfo entries, merges each into its file's map, and rewrites that file
 * inside the same transaction, dropping the cached copy. processEvent empties the whole cache, so
 * the next read goes back to the store.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * MetaData for commits
 */
public class CommitMetaData {
    private AbstractFileStore store;
    /**
     * In-flight loads keyed by commits file name. An entry lives only while its task runs, so
     * concurrent readers of one file wait on the same Future instead of reading the file twice.
     */
    public transient ConcurrentMap<String, Future<Commits>> loader = new ConcurrentHashMap<String, Future<Commits>>();
    /**
     * Soft values let the collector drop a cached Commits under memory pressure; a dropped entry
     * is simply reloaded from the store on the next request.
     */
    private transient Map<String, Commits> cache = new MapMaker().softValues().makeMap();

    public CommitMetaData(AbstractFileStore store) {
        this.store = store;
    }

    /**
     * Get the commit information
     * 
     * @param conn
     *            The {@link LocalConnection} object to use
     * @param uuid
     *            The uuid of the object we want to get the commit info for
     * @return The CommitInfo object
     * @throws PersistenceException
     */
    public CommitInfo getCommitInfo(final LocalConnection conn, String uuid) throws PersistenceException {
        String hashFile = AbstractFileStore.getCommitsFile(uuid);
        Commits commitsMap = getCommits(conn, hashFile);
        // Null when the file holds no entry for this uuid, including when the file does not exist
        // yet.
        return commitsMap.getMap().get(uuid);
    }

    private Commits getCommits(final LocalConnection conn, final String hashFile) throws PersistenceException {
        Commits commitsMap = cache.get(hashFile);
        if (commitsMap == null) {
            // The task itself puts the result in the cache, so it is visible before the loader
            // entry is removed and later callers skip loadMap.
            commitsMap = loadMap(hashFile, new Callable<Commits>() {
                @Override
                public Commits call() throws Exception {
                    Commits map = readCommits(conn, hashFile);
                    cache.put(hashFile, map);
                    return map;
                }
            });
        }
        return commitsMap;
    }

    private Commits readCommits(LocalConnection conn, String file) throws PersistenceException {
        Commits commitsMap = null;
        // A missing file is not an error: it yields an empty Commits below, as does a stream whose
        // stored object is null.
        if (store.exists(file)) {
            ObjectInputStream is = null;
            InputStream raw = null;
            try {
                raw = store.getInputStream(conn, file, null);
                is = new ObjectInputStream(new GZIPInputStream(raw));
                commitsMap = (Commits) is.readObject();
            } catch (Exception e) {
                // Any read or deserialization failure, including a class mismatch, surfaces as
                // PersistenceException.
                throw new PersistenceException(e);
            } finally {
                Dharma.close(is);
                Dharma.close(raw);
            }
        }
        if (commitsMap == null) {
            commitsMap = new Commits();
        }
        return commitsMap;
    }

    void saveCommits(LocalConnection connection, String fileName, Commits checkinsMap) throws PersistenceException {
        ObjectOutputStream os = null;
        try {
            // Written through the connection's transaction, so the file change belongs to that
            // transaction.
            os = new ObjectOutputStream(new GZIPOutputStream(store.getOutputStream(connection.getTxn(), fileName, null)));
            os.writeObject(checkinsMap);
            // Closing inside the try finishes the gzip trailer here, so a failure while finishing
            // the stream is reported as PersistenceException.
            os.close();
        } catch (IOException e) {
            throw new PersistenceException(e);
        } finally {
            Dharma.close(os);
        }
    }

    void commit(LocalConnection conn) throws PersistenceException {
        Collection<CommitInfo> commits = conn.getTxn().getCommitInfo();
        if (commits != null && commits.size() > 0) {
            // Per-call map from file name to Commits, so entries that hash to the same file
            // accumulate in one map instead of each rereading the file after its cache entry was
            // removed.
            Map<String, Commits> maps = new HashMap<String, Commits>();
            for (CommitInfo commitInfo : commits) {
                commitInternal(conn, commitInfo, maps);
            }
        }
    }

    private void commitInternal(LocalConnection conn, CommitInfo commitInfo, Map<String, Commits> maps)
            throws PersistenceException {
        // Entries without a comment are not recorded at all.
        if (commitInfo == null || StringUtils.isEmpty(commitInfo.getComment()))
            return;
        String hashFile = AbstractFileStore.getCommitsFile(commitInfo.getUuid());
        Commits commits = maps.get(hashFile);
        if (commits == null) {
            commits = getCommits(conn, hashFile);
        }
        // The whole file is rewritten for every entry, so a file shared by several committed uuids
        // is saved once per uuid, each time with the entries merged so far.
        commits.getMap().put(commitInfo.getUuid(), commitInfo);
        maps.put(hashFile, commits);
        // Dropped from the cache so that readers outside this commit reload the saved file rather
        // than share this map while it is being changed.
        cache.remove(hashFile);
        saveCommits(conn, hashFile, commits);
    }

    private Commits loadMap(String uuid, Callable<Commits> callable) throws PersistenceException {

        // If this thread wins putIfAbsent, it runs the task itself and then removes the loader
        // entry; if it loses, it waits on the winner's Future. Either way, the result or the
        // failure comes from iou.get().
        while (true) {
            Future<Commits> iou = loader.get(uuid);
            if (iou == null) {
                FutureTask<Commits> task = new FutureTask<Commits>(callable);
                iou = loader.putIfAbsent(uuid, task);
                if (iou == null) {
                    iou = task;
                    task.run();
                    loader.remove(uuid);
                }
            }
            try {
                return (Commits) iou.get();
            } catch (InterruptedException ex) {
                // Restores the interrupt flag before wrapping, so callers up the stack can still
                // see it.
                Thread.currentThread().interrupt();
                throw new PersistenceException(ex);
            } catch (ExecutionException ex) {
                // Unwraps the task's failure so callers see the original exception; a checked
                // cause of any other type is wrapped in IllegalStateException.
                Throwable t = ex.getCause();
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                } else if (t instanceof PersistenceException) {
                    throw (PersistenceException) t;
                } else if (t instanceof Error) {
                    throw (Error) t;
                } else {
                    throw new IllegalStateException(t);
                }
            }
        }
    }

    /**
     * Any repository event invalidates every cached file; a load already running still stores its
     * result in the cache when it finishes.
     */
    public void processEvent(RepoEvent event) {
        cache.clear();
    }
}
