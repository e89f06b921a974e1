/*
 * Keeps a repository's objects as files under a "data" directory inside the repository location,
 * with writes and deletes staged by a commons-transaction FileResourceManager. The constructor
 * resolves the paths and takes the file lock, and initialize then checks the index version and
 * starts the file manager; transactional methods need both to have run first. startTransaction,
 * the transactional getOutputStream, delete and purge stage changes in a transaction, and commit
 * applies them and then updates the search index. A ".commit" marker file stays in the index
 * directory while commit or reindex runs, so a crash leaves it behind for initialize, needsRecover
 * and recover to act on. On non-Windows systems store paths are matched to the on-disk letter case
 * by getRealPath.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.FileUtils;
import com.bravetec.dharma.commons.util.Jar;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.UUIDUtil;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.transaction.file.FileResourceManager;
import org.apache.commons.transaction.file.ResourceManagerException;
import org.apache.commons.transaction.file.ResourceManagerSystemException;
import org.apache.commons.transaction.util.FileHelper;
import org.apache.commons.transaction.util.Log4jLogger;
import org.apache.commons.transaction.util.LoggerFacade;
import org.apache.log4j.Logger;

class DirectoryStore extends AbstractFileStore {
    /**
     * Canonical repository root; the ".lock" file, the ".idx" index, the ".tmp" work directories
     * and "workspaces" live directly under it.
     */
    private String _baseDir;
    /**
     * Root for stored objects, with no trailing separator: a location of "/repo" gives
     * "/repo/data". Store paths start with "/", so they are simply appended to it.
     */
    private String _dataDir;

    /**
     * Stored as "version" in the index ".config" file. A stored value that differs from this one
     * forces a reindex, except when it is older and the store is read-only.
     */
    private static int INDEX_VERSION = 7;

    /**
     * Null until initialize creates it and again after stop, so purge, commit and the
     * transactional stream and delete paths only work in between.
     */
    private transient XMLFileResourceManager _fileManager;

    public DirectoryStore(RepoProperties props) throws PersistenceException {
        super(props);
        if (props.isEncrypted())
            enableEncryption(props.getPassword());
        File dir;
        try {
            // Canonical form collapses "." and ".." and resolves links; if that fails the location
            // is used as given.
            dir = new File(props.getLocation()).getCanonicalFile();
        } catch (IOException e) {
            dir = new File(props.getLocation());
        }
        _baseDir = dir.getPath();
        _dataDir = _baseDir;
        if (!_dataDir.endsWith(File.separator))
            _dataDir += File.separator;
        _dataDir += "data";

        // The return value is ignored; a directory that cannot be created shows up later as file
        // errors.
        new File(_dataDir).mkdirs();

        // A shared repository takes no file lock but is still treated as locked, so its index
        // lives inside the repository.
        if (!props.isShared()) {
            // In write mode lock throws when the lock is held elsewhere; in read-only mode it
            // returns false instead, which moves the index to a fresh temporary directory.
            locked = lock(isReadOnly());
        } else
            locked = true;

        // index location: inside the repository when locked, otherwise a temporary directory
        if (locked)
            indexDir = _baseDir + File.separator + ".idx" + File.separator;
        else
            indexDir = System.getProperty("java.io.tmpdir") + File.separator
                    + UUIDUtil.getNewUUID().toString() + File.separator;
    }

    /**
     * Archives the object's current stored XML before it is overwritten or deleted, when the
     * existing summary allows it. On a save, if a different live object already sits at the target
     * path and history is kept, that object is archived as deleted. The result only reports
     * whether the object's own history file was written.
     */
    protected boolean saveHistory(LocalConnection connection,
            IDharmaObject object, boolean delete) throws PersistenceException {
        boolean isHistoryFileSaved = false;
        ObjectSummary existingInfo = getMetaDataInfoById(connection,
                object.getDharmaUuid(), false);
        if (shouldSaveHistoryFile(existingInfo)) {
            isHistoryFileSaved = saveHistoryInternal(connection, object
                    .getDharmaUuid(), delete, existingInfo);
        }
        if (!delete) {
            ObjectSummary existingInfoByPath = getMetaDataInfoByPath(
                    connection, object.getDharmaPath());
            // Example: saving object U1 at "/a/x" where live object U2 is stored at "/a/x"
            // archives U2, and its children, as a delete.
            if (existingInfoByPath != null
                    && !object.getDharmaUuid().equals(
                            existingInfoByPath.getObjectUuid())
                    && !existingInfoByPath.isObjectDeleted()
                    && getRepoMaxHistoryLength() > 0) {
                saveHistoryInternal(connection, existingInfoByPath
                        .getObjectUuid(), true, existingInfoByPath);
            }
        }
        return isHistoryFileSaved;
    }

    /**
     * Reads the stored XML with the store's default encryption and writes it gzipped to the
     * history file named by uuid and summary key, through the transaction so a rollback drops it.
     * A missing stored file is not an error and yields false. When delete is set, every object
     * found under the summary's path is archived the same way.
     */
    private boolean saveHistoryInternal(LocalConnection connection,
            String uuid, boolean delete, ObjectSummary existingInfo)
            throws PersistenceException {
        boolean isHistoryFileSaved = false;
        String fromPathFile = getXmlFile(uuid);
        InputStream is = null;
        OutputStream os = null;
        try {
            is = getInputStream(connection, fromPathFile, null);
            String historyFile = getHistoryFile(uuid, existingInfo.getKey());
            os = new GZIPOutputStream(getOutputStream(connection.getTxn(),
                    historyFile, null));
            FileHelper.copy(is, os);
            // Closed inside the try so the gzip trailer is written and a failing close is
            // reported; the close in finally then only covers the error paths.
            os.close();
            isHistoryFileSaved = true;
        } catch (FileNotFoundException e) {
            // no stored file to copy
        } catch (IOException e) {
            throw new PersistenceException(e);
        } finally {
            Dharma.close(os);
            Dharma.close(is);
        }

        // Child copies do not affect the returned flag, which describes only the object itself.
        if (delete) {
            List<ObjectSummary> children = getMetaDataInPath(connection,
                    existingInfo.getObjectPath());
            for (ObjectSummary childInfo : children) {
                fromPathFile = getXmlFile(childInfo.getObjectUuid());
                // The object itself was archived above, so it is skipped to avoid copying it
                // twice.
                if (!childInfo.getObjectUuid().equals(existingInfo.getObjectUuid())) {
                    try {
                        is = getInputStream(connection, fromPathFile, null);
                        os = new GZIPOutputStream(getOutputStream(connection
                                .getTxn(), getHistoryFile(childInfo
                                .getObjectUuid(), childInfo.getKey()), null));
                        FileHelper.copy(is, os);
                        os.close();
                    } catch (FileNotFoundException e) {
                        // no stored file to copy
                    } catch (IOException e) {
                        throw new PersistenceException(e);
                    } finally {
                        Dharma.close(os);
                        Dharma.close(is);
                    }
                }
            }
        }

        return isHistoryFileSaved;
    }

    /**
     * History is written only for a known, synchronizable object and only when the repository
     * keeps at least one history entry.
     */
    private boolean shouldSaveHistoryFile(ObjectSummary existingInfo) {
        return existingInfo != null && existingInfo.isObjectSynchronizable()
                && getRepoMaxHistoryLength() > 0;
    }
    
    /**
     * With no connection the history file is removed from disk at once, recursively, using the
     * case-resolved path. Otherwise the removal is staged in the connection's transaction, with
     * the path passed as given.
     */
    protected void deleteHistory(LocalConnection connection,
            ObjectSummary metaData) throws PersistenceException {
        String historyFilePath = getHistoryFile(metaData.getObjectUuid(),
                metaData.getKey());
        File historyFile = new File(_dataDir + getRealPath(historyFilePath));
        if (connection == null)
            FileHelper.removeRec(historyFile);
        else
            try {
                _fileManager.recurseDeleteResource(connection.getTxn().txId,
                        historyFilePath);
            } catch (ResourceManagerException e) {
                throw new PersistenceException(Dharma
                        .msg("Dharma.repo.DirectoryStore.DeleteError")
                        + historyFilePath, e);
            }
    }

    private File getCommitMarkFile() {
        // The marker's presence means an index update began and did not finish.
        return new File(indexDir + File.separator + ".commit");
    }

    /**
     * Creates or truncates the empty marker; a failure aborts the caller before any index work
     * starts.
     */
    private void createCommitMark() throws PersistenceException {
        File commitMark = getCommitMarkFile();
        FileOutputStream o = null;
        try {
            o = new FileOutputStream(commitMark);
        } catch (IOException e) {
            throw new PersistenceException(Dharma
                    .msg("Dharma.repo.DirectoryStore.CommitMarkError")
                    + commitMark);
        } finally {
            Dharma.close(o);
        }
    }

    private void removeCommitMark() {
        File commitMark = getCommitMarkFile();
        // The result of delete is ignored; a marker left behind only causes an extra reindex
        // later.
        commitMark.delete();
    }

    /**
     * The marker brackets the reindex, so if it throws or the process dies the marker remains and
     * the next start reindexes again.
     */
    public void reindex(LocalConnection session) throws PersistenceException {
        createCommitMark();
        super.reindex(session);
        removeCommitMark();
    }

    public boolean isDirectory(String storeFileName) {
        // The path is resolved to on-disk case first, so on case-sensitive systems "/Docs" finds
        // "/docs".
        storeFileName = getRealPath(storeFileName);
        File f = new File(_dataDir + storeFileName);
        return f.isDirectory();
    }

    /**
     * Nothing to release here; the lock and the file manager are released by stop and unlock.
     */
    public void close() throws IOException {
    }

    /**
     * Resolves the path, canonicalizes it, and requires the canonical path to end with the
     * requested path, ignoring case. Example: "/docs/a.xml" found at "/repo/data/docs/a.xml" gives
     * true, but a link resolving to a differently named target gives false. If canonicalization
     * fails the plain path is checked.
     */
    public boolean exists(String storeFileName) {
        storeFileName = getRealPath(storeFileName);
        File f = new File(_dataDir + storeFileName);
        try {
            f = f.getCanonicalFile();
        } catch (IOException e) {
        }
        // Compare the resolved path with the requested one, ignoring case
        String tmpResource = storeFileName.replace("/", File.separator);
        return f.exists() && f.getPath().toUpperCase().endsWith(tmpResource.toUpperCase());
    }

    /**
     * Opens ".lock" in the base directory in "rws" mode and tries a non-blocking lock on its
     * channel; a null result means another process holds it. In read-only mode any failure returns
     * false; in write mode I/O errors throw PersistenceException and a held lock throws
     * PersistenceLockedException. The lock lasts as long as _lockFile stays open.
     */
    public boolean lock(boolean readOnly) throws PersistenceException {
        boolean locked = false;
        String lockFileName = _baseDir + File.separator + ".lock";
        try {
            _lockFile = new RandomAccessFile(lockFileName, "rws");
        } catch (FileNotFoundException e) {
            log.error("Error locking " + lockFileName, e);
            if (readOnly)
                return false;
            else
                throw new PersistenceException(Dharma.msg(
                        "Dharma.repo.DirectoryStore.LockingError", _baseDir), e);
        }
        try {
            locked = _lockFile.getChannel().tryLock() != null;
        } catch (IOException e) {
            log.error("Error locking " + lockFileName, e);
            if (readOnly)
                return false;
            else
                throw new PersistenceException(Dharma.msg(
                        "Dharma.repo.DirectoryStore.LockingError", _baseDir), e);
        }
        // Without the lock the file handle is closed at once so it does not stay open.
        if (!locked)
            Dharma.close(_lockFile);
        if (!readOnly && !locked)
            throw new PersistenceLockedException(Dharma.msg(
                    "Dharma.repo.DirectoryStore.OpenLockedRepositoryError",
                    _baseDir));

        return locked;
    }

    /**
     * Only the first instance inspects the index: needsReindex is set when the commit marker
     * exists, when ".config" is missing or unreadable, when its version is not a number, or when
     * it differs from INDEX_VERSION. The same Properties object is written back with the current
     * version after the superclass initialization.
     */
    public void initialize(boolean firstInstance, LocalConnection conn,
            String nodeId) throws PersistenceException {
        Properties p = new Properties();
        if (firstInstance) {
            // check if index was unable to fully commit before crash.
            File commitMarkFile = getCommitMarkFile();
            if (commitMarkFile.exists())
                this.needsReindex = true;

            // Created here so the later ".config" write has a directory even when the index is
            // new.
            new File(indexDir).mkdirs();

            FileInputStream fis = null;
            try {
                // indexDir already ends with a separator, so the extra "/" only doubles it, which
                // the file system accepts.
                fis = new FileInputStream(indexDir + "/.config");
                p.load(fis);
                String versionProp = p.getProperty("version");
                try {
                    // A missing "version" property reaches parseInt as null and throws
                    // NumberFormatException, which also forces a reindex.
                    int version = Integer.parseInt(versionProp);
                    // Example: stored 6 with INDEX_VERSION 7 on a read-only store throws
                    // PersistenceNeedsUpgradeException; stored 6 on a writable store, or stored 8
                    // on any store, only sets needsReindex.
                    if (version != INDEX_VERSION) {
                        if (version < INDEX_VERSION && isReadOnly()) {
                            // Need to upgrade but repo mounted read only
                            throw new PersistenceNeedsUpgradeException();
                        } else
                            needsReindex = true;
                    }
                } catch (NumberFormatException nfe) {
                    needsReindex = true;
                }
            } catch (IOException e2) {
                needsReindex = true;
            } finally {
                Dharma.close(fis);
            }

        }

        // Created once and started before the superclass initialization runs. Each nodeId gets its
        // own work directory under ".tmp", so nodes sharing a repository keep their pending
        // changes apart.
        if (_fileManager == null) {
            _fileManager = new XMLFileResourceManager(_dataDir, _baseDir
                    + File.separator + ".tmp" + (nodeId == null ? "" : File.separator + nodeId),
                    false, new Log4jLogger(Logger
                            .getLogger(DirectoryStore.class)));
            try {
                _fileManager.start();
            } catch (ResourceManagerSystemException e) {
                throw new PersistenceException(Dharma
                        .msg("Dharma.repo.DirectoryStore.OpenRepositoryError"),
                        e);
            }
        }

        super.initialize(firstInstance, conn, nodeId);

        // Written after the superclass initialization completes; if the write fails, the next
        // start finds no valid version and reindexes.
        if (firstInstance) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(indexDir + "/.config");
                p.setProperty("version", String.valueOf(INDEX_VERSION));
                p.store(fos, "");
            } catch (IOException ioe) {
                // not possible to store version
                // this will just force a reindex next time
            } finally {
                Dharma.close(fos);
            }
        }

    }

    /**
     * Adds a recursive delete to the transactional file manager, which itself deletes a single
     * resource.
     */
    private static class XMLFileResourceManager extends FileResourceManager {

        private XMLFileResourceManager(String storeDir, String workDir,
                boolean urlEncodePath, LoggerFacade logger) {
            super(storeDir, workDir, urlEncodePath, logger);
        }

        /**
         * Works depth first: every entry under the resource's main-store directory is deleted
         * before the resource. For each one, a change copy staged in this transaction is removed,
         * then the resource's deletion is staged. The change copy is removed only when its
         * canonical path ends with the resource path in exact case.
         */
        public void recurseDeleteResource(Object txnId, Object resourcePath)
                throws ResourceManagerException {
            File oldFile = new File(getMainPath(resourcePath));
            if (oldFile.isDirectory()) {
                File files[] = oldFile.listFiles();
                for (int i = 0; i < files.length; i++) {
                    recurseDeleteResource(txnId, resourcePath + "/"
                            + files[i].getName());
                }
            }

            // The change path is where this transaction keeps its pending version of the resource.
            String changePath = getChangePath(txnId, resourcePath);
            try {
                
                String tmpResource = ((String) resourcePath).replace("/", File.separator);
                File changeFile = new File(changePath).getCanonicalFile();
                if (changeFile.exists() && changeFile.getPath().endsWith(tmpResource))
                    FileHelper.removeRec(changeFile);
            } catch (IOException e) {
                // Any I/O failure is reported as a system error with status 1 for this
                // transaction.
                throw new ResourceManagerSystemException(Dharma.msg(
                        "Dharma.repo.DirectoryStore.DeleteError", resourcePath),
                        1, txnId);
            }
            super.deleteResource(txnId, resourcePath);
        }

    }

    /**
     * Stops the file manager and clears it so a later initialize creates a new one, then releases
     * the lock. A read-only store without the lock kept its index in a temporary directory, which
     * is removed here.
     */
    public void stop() {
        super.stop();
        if (_fileManager != null) {
            try {
                _fileManager.stop(0);
            } catch (ResourceManagerSystemException e) {
                XMLPersistence._internalHandleException(e);
            }
            _fileManager = null;
        }
        if (locked)
            unlock();
        // Failure to remove the temporary index is only logged.
        if (isReadOnly() && !locked)
            try {
                FileUtils.deleteDirectory(new File(indexDir));
            } catch (IOException e) {
                log.info("Unable to remove temporary index directory "
                        + indexDir);
            }
    }

    /**
     * Delegates to the file manager's reset; the connection is not used.
     */
    public void purge(LocalConnection conn) throws PersistenceException {
        _fileManager.reset();
    }

    /**
     * With no transaction the file is written directly through the other overload, using the path
     * as given. With one, writeResource returns a stream to the transaction's change copy, which
     * reaches the data directory only when the transaction commits. Encryption, when selected,
     * wraps the raw stream under the buffer.
     */
    public OutputStream getOutputStream(TransactionInfo txnId, String path,
            Store.STORAGE_TYPE type) throws PersistenceException {
        OutputStream os;
        if (txnId == null)
            try {
                return this.getOutputStream(path, type);
            } catch (IOException e) {
                throw new PersistenceException(e);
            }
        else {
            boolean useEncryption = useEncryptedStreams(type);
            try {
                OutputStream fos = _fileManager.writeResource(txnId.txId, path);
                os = useEncryption ? getEncryptionServ().getOutputStream(fos)
                        : fos;
                return new BufferedOutputStream(os);
            } catch (ResourceManagerException e) {
                throw new PersistenceException(Dharma
                        .msg("Dharma.repo.DirectoryStore.PersistError"), e);
            }
        }
    }

    /**
     * Returns the uuids visited by a recursive delete, starting with the object itself; it is
     * empty otherwise. The file name comes from the object's XML file and falls back to path. With
     * a connection and an object, history and the metadata deletion are saved before any file is
     * removed.
     */
    public List<String> delete(LocalConnection connection, IDharmaObject object,
            String path, boolean recurse) throws PersistenceException {
        List<String> result = new ArrayList<String>();
        String storeName = null;
        if (object != null)
            storeName = getXMLFileName(connection, object.getDharmaUuid());
        if (storeName == null)
            storeName = path;
        if (connection != null && object != null) {
            saveHistory(connection, object, true);
            metaData.save(connection, object, true, recurse);
        }
        // Strips ".section.xml" plus the character before it, so a recursive delete removes the
        // folder: "/docs/.section.xml" (18 characters) minus 13 gives "/docs".
        if (storeName != null && recurse
                && storeName.endsWith(".section.xml"))
            storeName = storeName.substring(0, storeName.length() - ".section.xml".length()
                    - 1);
        
        storeName = getRealPath(storeName);
        // Without a connection the file or directory is removed from disk immediately and cannot
        // be rolled back.
        if (connection == null) {
            File f = new File(_dataDir + storeName);
            FileHelper.removeRec(f);
        } else {
            if (recurse && object != null) {
                // Walks the child metadata tree with a stack, depth first. Children not changed in
                // this transaction have their XML files deleted; children changed in it keep
                // theirs. Every child is still pushed, so its own children are visited.
                Stack<String> stack = new Stack<String>();
                stack.push(object.getDharmaUuid());
                while (!stack.isEmpty()) {
                    String uuid = stack.pop();
                    result.add(uuid);
                    List<ObjectSummary> infos = connection
                            .getEffectiveConnection()._getChildMetaDataById(
                                    uuid, false);
                    for (ObjectSummary childInfo : infos) {
                        if (!connection.getTxn().isChanged(
                                childInfo.getObjectUuid())) {
                            if (childInfo != null) {
                                try {
                                    _fileManager.recurseDeleteResource(
                                            connection.getTxn().txId,
                                            getXmlFile(childInfo
                                                    .getObjectUuid()));
                                } catch (ResourceManagerException e) {
                                    throw new PersistenceException(Dharma
                                            .msg("Dharma.repo.DirectoryStore.DeleteError")
                                            + storeName, e);
                                }
                            }
                        }
                        stack.push(childInfo.getObjectUuid());
                    }
                }
            }
            // The object's own file, or the whole folder for a section, is deleted last,
            // recursively.
            try {
                _fileManager.recurseDeleteResource(connection.getTxn().txId,
                        storeName);
            } catch (ResourceManagerException e) {
                throw new PersistenceException(Dharma
                        .msg("Dharma.repo.DirectoryStore.DeleteError")
                        + storeName, e);
            }
        }
        return result;
    }

    public void rollBack(TransactionInfo txn) throws PersistenceException {
        try {
            // Discards every change staged for the transaction through the file manager.
            _fileManager.rollbackTransaction(txn.txId);
        } catch (ResourceManagerException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Reads the committed file in the data directory, so changes staged but not yet committed are
     * not visible. A missing file throws FileNotFoundException, which saveHistoryInternal treats
     * as nothing to archive.
     */
    public InputStream getInputStream(LocalConnection connection,
            String fileName, Store.STORAGE_TYPE type) throws IOException {
        boolean useEncryption = useEncryptedStreams(type);
        fileName = getRealPath(fileName);
        FileInputStream fis = new FileInputStream(_dataDir + fileName);
        InputStream is = useEncryption ? getEncryptionServ().getInputStream(fis)
                : fis;
        return new BufferedInputStream(is);
    }

    /**
     * The file manager generates the transaction id, and the returned TransactionInfo carries it
     * into every later staged write, delete, commit and rollback.
     */
    public TransactionInfo startTransaction(LocalConnection connection)
            throws PersistenceException {
        try {
            String txId = _fileManager.generatedUniqueTxId();
            _fileManager.startTransaction(txId);
            return new TransactionInfo(connection, this, txId);
        } catch (ResourceManagerSystemException e) {
            throw new PersistenceException(Dharma
                    .msg("Dharma.repo.DirectoryStore.StartTransactionError"), e);
        } catch (ResourceManagerException e) {
            throw new PersistenceException(Dharma
                    .msg("Dharma.repo.DirectoryStore.StartTransactionError"), e);
        }
    }

    /**
     * Removes an object's stored file. With a connection the deletion is staged, the transaction
     * records the purge through historyPurged, and the object's metadata directory is deleted too.
     * Without one, only the file is removed, directly from disk.
     */
    public void purge(LocalConnection connection, String uuid)
            throws PersistenceException {
        String storeName = getXmlFile(uuid);
        if (storeName != null)
            storeName = getRealPath(storeName);
        if (connection == null) {
            if (storeName != null) {
                File f = new File(_dataDir + storeName);
                FileHelper.removeRec(f);
            }
        } else {
            if (storeName != null) {
                try {
                    _fileManager.recurseDeleteResource(connection.getTxn().txId,
                            storeName);
                } catch (ResourceManagerException e) {
                    throw new PersistenceException(Dharma
                            .msg("Dharma.repo.DirectoryStore.DeleteError")
                            + storeName, e);
                }
            }
            // Remove metadata
            connection.getTxn().historyPurged(uuid);
            
            try {
                _fileManager.recurseDeleteResource(connection.getTxn().txId,
                        getMetadataUuidDir(uuid));
            } catch (ResourceManagerException e) {
                throw new PersistenceException(Dharma
                        .msg("Dharma.repo.DirectoryStore.DeleteError")
                        + storeName, e);
            }
        }
    }

    /**
     * Commits any PathReferences, checkins, metadata and index changes
     */
    public synchronized void commit(LocalConnection conn)
            throws PersistenceException {

        // A connection without a transaction has nothing staged, so it returns before the commit
        // marker is created.
        TransactionInfo txn = conn.getTxn();

        // If no commit, skip flush operation
        if (txn == null)
            return;

        // Created before any write and removed only as the last step, so an exception anywhere
        // below leaves it and the next start or recover reindexes.
        createCommitMark();

        // Path references are written as "/pathrefs.xml" and registered as modified so the index
        // update below includes them.
        if (!isReadOnly() && pathReferences != null) {
            writeObject(conn, pathReferences, "/pathrefs.xml");
            conn.getObjectsModifiedByUuid().put(pathReferences.getDharmaUuid(),
                    pathReferences);
        }

        // Check in deleted objects that were not changed in this transaction
        LinkedHashMap<String, TransactionInfo.HistoryInfo> historySaved = txn.getHistorySaved();
        // Objects deleted elsewhere and not touched in this transaction are checked in first.
        for (TransactionInfo.HistoryInfo info : historySaved.values()) {
            if (!txn.isChanged(info.getSummary().getObjectUuid())) {
                if (info.getSummary().isObjectDeleted()) {
                    checkin(conn, info.getSummary().getObjectUuid(), false);
                }
            }
        }

        // Handle checkin and checkouts
        if (txn.checkoutsDirty()) {
            conn.save(checkouts, false);
        }

        // Iterates a copy because the calls in the loop save history and metadata that can add
        // entries to the live map. Untouched deleted objects get a plain history copy, then their
        // XML file is deleted by path.
        for (TransactionInfo.HistoryInfo info : new ArrayList<TransactionInfo.HistoryInfo>(
                historySaved.values())) {
            if (!txn.isChanged(info.getSummary().getObjectUuid())) {
                if (info.getSummary().isObjectDeleted()) {
                    if (shouldSaveHistoryFile(info.getSummary()))
                        saveHistoryInternal(conn, info.getSummary()
                            .getObjectUuid(), false, info.getSummary());
                    delete(conn, null, getXmlFile(info.getSummary()
                        .getObjectUuid()), false);
                }
            }
            // A deleted folder may have been replaced at the same path; processReplacedParent
            // moves or deletes its children.
            if (info.getSummary().isObjectDeleted()
                    && info.getSummary().isObjectFolder()) {
                processReplacedParent(conn, info.getSummary());
            }
        }

        // Commit Metadata information
        if (metaData != null)
            metaData.commit(conn);
        if (commitMetaData != null) {
            commitMetaData.commit(conn);
        }
        if (snapshotMetaData != null)
            snapshotMetaData.commit(conn);

        // A failure whose status is 1000 is ignored; any other status aborts the commit and leaves
        // the marker in place.
        try {
            _fileManager.commitTransaction(txn.txId);
        } catch (ResourceManagerException e) {
            if (e.getStatus() != 1000)
                throw new PersistenceException(Dharma
                        .msg("Dharma.repo.DirectoryStore.CommitError")
                        + txn, e);
        }

        // Update index.
        RepositoryIndex.WriterSession indexWriter = null;
        try {
            indexWriter = getIndex(conn).getWriterSession();
        } catch (IOException ioe) {
            throw new PersistenceException(ioe);
        }
        // Moved paths as pairs, with the old path first; the list is sorted in place.
        List<Pair<String, String>> toRename = txn.movedPaths;

        if (toRename.size() > 0) {
            // Sort by path depth, shallowest paths first
            Collections.sort(toRename, new Comparator<Pair<String, String>>() {
                public int compare(Pair<String, String> o1,
                        Pair<String, String> o2) {

                    String[] o1Split = o1.getFirst().split("/");
                    String[] o2Split = o2.getFirst().split("/");
                    int result = 0;
                    result = o1Split.length < o2Split.length ? -1
                            : (o1Split.length == o2Split.length ? 0 : 1);
                    return result;
                }
            });
        }
        indexWriter.renamePathRefs(toRename);

        // Handle deletes in the index
        try {
            // Deleted objects leave the index with their uuid, path and the stored flag.
            for (Pair<IDharmaObject, Boolean> p : conn.getObjectsDeletedByUuid()
                    .values()) {
                indexWriter.indexDeleteObject(conn, p.getFirst()
                        .getDharmaUuid(), p.getFirst().getDharmaPath(), p
                        .getSecond());
            }

            for (String uuid : txn.getObjectsPurgedByUuid())
                indexWriter.indexDeleteObject(conn, uuid);

            // Update the index
            for (IDharmaObject o : conn.getObjectsModifiedByUuid().values()) {
                String fileName = getXmlFile(o.getDharmaUuid());
                getIndex(conn).index(conn, indexWriter, o, fileName);
            }

            // Deleted history entries are removed after the modified objects are indexed, so a
            // deletion overrides an index entry added above.
            historySaved = txn.getHistorySaved();
            for (TransactionInfo.HistoryInfo info : historySaved.values()) {
                if (info.getSummary().isObjectDeleted()) {
                    indexWriter.indexDeleteObject(conn, info.getSummary()
                            .getObjectUuid());
                }
            }

        } finally {
            // The writer is closed even when indexing fails, with the transaction's checkin flag
            // passed on.
            try {
                if (indexWriter != null)
                    indexWriter.close(txn.hasCheckin());
            } catch (IOException e) {
                throw new PersistenceException(e);
            }
        }
        // Reached only when every step above succeeded.
        removeCommitMark();
    }

    /**
     * Applies only when a deleted folder's path is now held by a different object modified in this
     * transaction. Each indexed child not changed in the transaction is read back. If the new
     * parent is a folder and the child's new path is free, the child is re-parented and rewritten;
     * otherwise it is deleted. A child checked out by another user aborts with its owner's name.
     */
    private void processReplacedParent(LocalConnection conn, ObjectSummary info)
            throws PersistenceException {
        if (!info.isObjectDeleted())
            return;
        // Modified objects are keyed by upper-case path, so the match ignores case.
        IDharmaObject newParent = (IDharmaObject) conn.getObjectsModifiedByPath().get(
                info.getObjectPath().toUpperCase());
        if (newParent != null
                && !newParent.getDharmaUuid().equals(info.getObjectUuid())) {
            try {
                List<String> children = getIndex(conn).getChildUuids(
                        info.getObjectUuid());
                for (String childUuid : children) {
                    if (conn.getTxn().isChanged(childUuid))
                        continue;
                    StoreObject storeObject = getByUuid(conn, childUuid);
                    // A child listed in the index but missing from the store is skipped.
                    if (storeObject == null)
                        continue;
                    XMLStore xmlStore = getXMLStore(storeObject);
                    IDharmaObject object = (IDharmaObject) conn
                            .getSerializer().read(xmlStore);
                    conn.getSerializer().resolveRefs();
                    Checkout checkout = conn._getCheckout(childUuid);
                    // Proceeds when the child is not checked out or is checked out by the current
                    // user's qualified name.
                    if (checkout == null
                            || checkout.isCheckedOutBy(conn.getCredentials()
                                    .getQName())) {
                        String path = newParent.getDharmaPath()
                                + object.getDharmaPath();
                        if (DharmaClassInfo.isFolder(newParent)
                                && !conn.getObjectsModifiedByPath()
                                        .containsKey(path.toUpperCase())) {
                            object.setDharmaParentObject(newParent);
                            conn.getSerializer().write(object, xmlStore, true);
                            metaData.save(conn, object, false, false);
                            continue;
                        } else {
                            delete(conn, object, getXmlFile(childUuid), false);
                            metaData.save(conn, object, true, false);
                        }
                    } else {
                        throw new PersistenceException(Dharma
                                .msg("Dharma.repo.DirectoryStore.ReplaceParentError",
                                        newParent.getDharmaPath(), object
                                                .getDharmaPath(), checkout
                                                .getOwner()));
                    }
                }
            } catch (IOException e) {
                throw new PersistenceException(e);
            }
        }
    }

    /**
     * An explicit type overrides the store default: with an ENCRYPTED_TEXT store, a null type
     * encrypts and any other non-null type does not.
     */
    private boolean useEncryptedStreams(Store.STORAGE_TYPE type) {
        boolean useEncryption = _storageType == Store.STORAGE_TYPE.ENCRYPTED_TEXT;
        if (type != null)
            useEncryption = type == Store.STORAGE_TYPE.ENCRYPTED_TEXT;
        return useEncryption;
    }

    /**
     * Writes directly to disk with no transaction, creating parent directories first; the name is
     * appended to the data directory as given.
     */
    public OutputStream getOutputStream(String storeName, Store.STORAGE_TYPE type)
            throws IOException {
        boolean useEncryption = useEncryptedStreams(type);
        File f = new File(_dataDir + storeName);
        f.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(f);
        OutputStream os = useEncryption ? getEncryptionServ().getOutputStream(
                fos) : fos;
        return new BufferedOutputStream(os);
    }

    /**
     * Packs the data directory, the ".idx" index and, when present, the workspaces directory into
     * one jar whose entries are relative to the base directory.
     */
    public void backup(File jarFile) throws IOException {
        jarFile.getAbsoluteFile().getParentFile().mkdirs();
        List<File> l = new ArrayList<File>();
        l.add(new File(_dataDir));
        l.add(new File(_baseDir + File.separator + ".idx"));
        File workspaces = new File(_baseDir  + File.separator + "workspaces");
        if (workspaces.exists() && workspaces.isDirectory())
            l.add(new File(_baseDir + File.separator + "workspaces"));
        Jar.createJar(jarFile, new File(_baseDir), l);
    }

    /**
     * A file path yields a one-element list with the resolved path. A directory yields its
     * immediate children as store paths: "/repo/data/docs/a.xml" becomes "/docs/a.xml", with
     * backslashes turned into "/". A missing directory gives an empty list.
     */
    public List<String> listDataFiles(String start) {
        List<String> list = new ArrayList<String>();
        start = getRealPath(start);
        File base = new File(_dataDir + start);
        if (base.isFile())
            list.add(start);
        else {
            File[] files = base.listFiles();
            if (files != null) {
                for (File file : files) {
                    String path = file.getPath().substring(_dataDir.length());
                    path = path.replaceAll("\\\\", "/");
                    list.add(path);
                }
            }
        }
        return list;
    }

    public void unlock() {
        // Closing the lock file releases the channel lock taken in lock.
        Dharma.close(_lockFile);
    }

    /**
     * Returns the shared checkouts field; the connection is not used.
     */
    public Checkouts getCheckouts(LocalConnection connection)
            throws PersistenceException {
        return checkouts;
    }

    /**
     * Maps a "/"-separated store path to the letter case found on disk. "" and "/" give "/"; on
     * Windows, or when the exact path exists, the path is returned unchanged. Otherwise each
     * segment is matched ignoring case in the directory built so far: "/Docs/A.xml" with
     * "/docs/a.xml" on disk gives "/docs/a.xml". An unmatched segment is kept as given, and empty
     * segments are dropped. A null path throws.
     */
    private String getRealPath(String path) {
        if (path.equals("") || path.equals("/"))
            return "/";

        boolean isWindows = SystemUtils.IS_OS_WINDOWS;
        if (isWindows)
            return path;

        File exactPath = new File(_dataDir + path);
        if (exactPath.exists())
            return path;

        String[] split = path.split("/");
        String realPath = "";
        for (final String p : split) {
            if (p.equals(""))
                continue;

            File f = new File(_dataDir + realPath);
            File[] files = f.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (p.equalsIgnoreCase(name)) {
                        return true;
                    }
                    return false;
                }
            });

            // With several case-insensitive matches the exact name wins; otherwise the first
            // listed entry is used, and listFiles guarantees no order.
            if (files != null && files.length > 0)
                if (files.length == 1) // Only one path is ok
                    realPath += "/" + files[0].getName();
				else { // Multiple paths we have to check if there is one with the exact same name
					boolean found = false;
					for (File f1 : files)
						if (f1.getName().equals(p)) {
							realPath += "/" + f1.getName();
							found = true;
							break;
						}
					if (!found) // we take the first one (no safe solution for this case).
						realPath += "/" + files[0].getName();
                }
            else
                realPath += "/" + p;
        }

        return realPath;
    }

    /**
     * Starting and stopping a temporary file manager on the same data and node work directories
     * lets it process transactions left pending there. A commit marker left behind then triggers a
     * full reindex.
     */
    public void recover(LocalConnection connection, String nodeId) throws PersistenceException {
        FileResourceManager fileManager = new XMLFileResourceManager(_dataDir, _baseDir
                + File.separator + ".tmp" + (nodeId == null ? "" : File.separator + nodeId), false,
                new Log4jLogger(Logger.getLogger(DirectoryStore.class)));
        try {
            fileManager.start();
            fileManager.stop(0);
        } catch (ResourceManagerSystemException e) {
            throw new PersistenceException(Dharma
                    .msg("Dharma.repo.DirectoryStore.OpenRepositoryError"), e);
        }
        File commitMarkFile = getCommitMarkFile();
        if (commitMarkFile.exists())
            this.reindex(connection);
    }

    /**
     * True while a commit or reindex marker remains in the index directory.
     */
    public boolean needsRecover() {
        File commitMarkFile = getCommitMarkFile();
        return commitMarkFile.exists();
    }

    /**
     * Uses the raw username as the directory name when that directory exists, otherwise the name
     * converted by getSafeFilename.
     */
    public String getWorkspaceLocation(String mainRepoLocation, String username) {
        String filename =  mainRepoLocation + "/workspaces/" + username;
        File dir = new File(filename);
        if (dir.exists() && dir.isDirectory())
            return filename;
        else 
            return mainRepoLocation + "/workspaces/" + FileUtils.getSafeFilename(username);
    }

    public void createSnapshotIndex(LocalConnection conn,
            String uuid) throws PersistenceException {
        // The snapshot index is a copy of the live index stored under data "/snapshots", in a
        // hashed subdirectory and then a directory named by the snapshot uuid.
        getIndex(conn).copyIndex( _dataDir + "/snapshots/" + getHashedDir(uuid, 10) + "/" + uuid + "/.idx");
    }

    protected RepositoryIndex getSnapshotIndex(LocalConnection conn)
            throws PersistenceException {
        // Opens the index at the location used by createSnapshotIndex for the connection's current
        // snapshot.
        try {
            return new RepositoryIndex(_dataDir + "/snapshots/"
                    + getHashedDir(conn.getCurrentSnapshot(), 10) + "/"
                    + conn.getCurrentSnapshot() + "/.idx");
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    public void deleteSnapshotIndex(LocalConnection conn, String uuid)
            throws PersistenceException {
        // Removes the whole snapshot directory recursively through the path-based delete, with a
        // store path relative to the data directory.
        delete("/snapshots/" + getHashedDir(uuid, 10) + "/" + uuid, true);
    }
    
}
