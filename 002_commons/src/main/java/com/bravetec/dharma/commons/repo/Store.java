/*
 * Declares the storage backend contract used by the repository. Most operations take a
 * LocalConnection and report failures as PersistenceException. Content is read through
 * getInputStream using a path and a STORAGE_TYPE, and written through getOutputStream, which is
 * bound to a TransactionInfo from startTransaction. rollBack takes that TransactionInfo, while
 * commit takes the connection. Beyond raw content, the store answers metadata lookups, references,
 * checkouts, tags, snapshots and Lucene searches.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.repo.event.RepoEvent;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;

public interface Store {

   /**
    * Selects clear or encrypted form for stream access. TagMetaData passes null here instead of
    * either value.
    */
   enum STORAGE_TYPE {
      CLEAR_TEXT, ENCRYPTED_TEXT
   };

   boolean isReadOnly();

   void close() throws IOException;

   void initialize(boolean readOnly, LocalConnection con, String repositoryLocation) throws PersistenceException;

   void stop();

   void purge(LocalConnection con)
         throws PersistenceException;

   /**
    * Output streams are tied to a transaction rather than a connection, unlike every read in this
    * interface.
    */
   OutputStream getOutputStream(TransactionInfo txn, String path, STORAGE_TYPE storageType) throws PersistenceException;

   /**
    * This overload works through a connection and an object and returns a list of strings. The
    * delete(String, boolean) overload below needs only a path.
    */
   List<String> delete(LocalConnection con, IDharmaObject object, String path, boolean recursive)
         throws PersistenceException;

   void rollBack(TransactionInfo txn) throws PersistenceException;

   /**
    * Unlike most methods here, this one reports failure as IOException rather than
    * PersistenceException.
    */
   InputStream getInputStream(LocalConnection con, String path, STORAGE_TYPE storageType)
         throws IOException;

   TransactionInfo startTransaction(LocalConnection con) throws PersistenceException;

   void commit(LocalConnection con) throws PersistenceException;

   void backup(File backUpDirectory) throws IOException;

   ObjectSummary getMetaDataInfoById(LocalConnection con, String id, boolean bustCache)
         throws PersistenceException;

   ObjectSummary getMetaDataInfoByPath(LocalConnection con, String path)
         throws PersistenceException;

   /**
    * Returns all summaries in a map keyed by String. The two flags select cache busting and
    * snapshot mode.
    */
   Map<String, ObjectSummary> getMetaDataById(
			LocalConnection connection, boolean bustCache, boolean isSnapshot)
         throws PersistenceException;

   /**
    * This is the only lookup that returns a LinkedList, and its behaviour is shaped by a
    * Connection.GetMetaDataOptions.
    */
   LinkedList<ObjectSummary> getAllMetaDataInfoById(LocalConnection connection, String id,
         Connection.GetMetaDataOptions options) throws PersistenceException;

   List<ObjectSummary> getMetaDataInPath(LocalConnection connection, String path)
         throws PersistenceException;

   List<ObjectSummary> getChildMetaDataByPath(LocalConnection connection, String path,
         boolean includeSelf) throws PersistenceException;

   List<ObjectSummary> getChildMetaDataById(LocalConnection connection, String id,
         boolean includeSelf) throws PersistenceException;

   /**
    * Both searches take a raw query string. searchObjects returns a list of strings, while
    * searchDocuments returns RepoSearchResults.
    */
   List<String> searchObjects(LocalConnection conn, String queryString)
         throws PersistenceException;

   RepoSearchResults searchDocuments(LocalConnection conn, String queryString)
         throws PersistenceException;

   void reindex(LocalConnection conn) throws PersistenceException;

   String getUuidForPath(LocalConnection con, String path) throws PersistenceException;

   List<String> getUuidReferences(LocalConnection con, String uuid)
         throws PersistenceException;

   List<String> getPathReferences(LocalConnection con, String path)
         throws PersistenceException;

   Set<String> getPathReferrers(LocalConnection con, String path)
         throws PersistenceException;

   Set<String> getUuidReferrers(LocalConnection con, String uuid)
         throws PersistenceException;

   Checkouts getCheckouts(LocalConnection con) throws PersistenceException;

   List<Checkout> checkin(LocalConnection con, String base, boolean recursive)
         throws PersistenceException;

   List<Checkout> checkout(LocalConnection con, String base, boolean recursive,
         boolean exclusive, boolean force) throws PersistenceException;

   /**
    * Fills the caller's objects list instead of returning one, going down from base as far as
    * depth allows.
    */
   void getAllByPath(LocalConnection con, List<IDharmaObject> objects, String base,
         int depth) throws PersistenceException;

   /**
    * This and getPathRefById, getCurrentPath, exists and getWorkspaceLocation declare no checked
    * exception.
    */
   DharmaPathReference getPathRef(LocalConnection con, String path);

   IDharmaObject getPathRefById(LocalConnection con, String id);

   StoreObject getByPath(LocalConnection con, String dharmaPath) throws PersistenceException;

   StoreObject getByUuid(LocalConnection con, String id) throws PersistenceException;
   
   void save(LocalConnection con, IDharmaObject obj) throws PersistenceException;

   String getCurrentPath(LocalConnection local, String uuid);

   void delete(String string, boolean recursive) throws PersistenceException;

   /**
    * Adding or removing a tag declares no exception. The time is passed as a long together with
    * label, description and user.
    */
   void addTag(LocalConnection conn, String uuid, String label, String description, String user,
         long time);

   void removeTag(LocalConnection conn, String uuid);

   void processEvent(RepoEvent event);

   /**
    * Pages through results with offset and limit. The two boolean flags select order and deleted
    * state.
    */
   List<ObjectSummary> getDeletedObjects(LocalConnection con, int offset, int limit,
         boolean order, boolean deleted) throws PersistenceException;

   void purge(LocalConnection con, String path) throws PersistenceException;

   void recover(LocalConnection con, String path) throws PersistenceException;

   boolean needsRecover();

   XMLStore getXMLStore(StoreObject storeObject);

   /**
    * Each clause is a pair of strings, and matches come back as Lucene Document instances rather
    * than summaries.
    */
   List<Document> findDocumentsForFields(LocalConnection con, List<Pair<String, String>> fieldClauses)
         throws PersistenceException;

   String getRepositoryId();

   List<CommitInfo> getCommitInfo(LocalConnection con, List<String> uuids)
         throws PersistenceException;

   String getSnapshotVersion(LocalConnection local, String name, String uuid)
         throws PersistenceException;

   List<RepoSnapshotInfo> getSnapshots(LocalConnection con) throws PersistenceException;

   IDharmaObject getTableById(LocalConnection con, String id) throws PersistenceException;

   boolean exists(String path);

	String getWorkspaceLocation(String string, String dharmaSSPath);

	List<ObjectSummary> getOrphanedObjectSummaries(LocalConnection con)
			throws PersistenceException;

	TagInfo getTagInfo(LocalConnection connection, String tag)
			throws PersistenceException;

	/**
	 * Saving and reading TagInfo both go through the connection. TagMetaData, which shows one
	 * implementation path, stages saves in the connection's transaction until commit.
	 */
	void saveTagInfo(LocalConnection local, TagInfo tagInfo)
			throws PersistenceException;

	boolean hasTags(LocalConnection con, ObjectSummary snap)
			throws PersistenceException;

	void createSnapshotIndex(LocalConnection conn, String id)
			throws PersistenceException;

	void deleteSnapshotIndex(LocalConnection local, String id)
			throws PersistenceException;

}
