/*
 * Maintains a Lucene index of repository objects keyed by UUID and answers lookups over it: UUID
 * to file, parent-and-name path walks, reference lookups and free-text search. All queries share
 * one IndexReader and IndexSearcher pair under the instance's monitor. start or rebuild must run
 * first to open that pair, stop closes it, and WriterSession.close or setDirty reopens it so that
 * writes become visible. Writes go through a WriterSession from getWriterSession, whose index,
 * delete and rename methods replace documents by their UUID term and which the caller must close.
 * The hierarchy is kept in PARENTUUID, with the string "null" for top-level objects, while
 * EMBEDDED "true" marks embedded references that path lookups skip.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.EnumUtils;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.dharma.commons.util.UUIDUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.LetterTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WhitespaceTokenizer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hit;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * Holds the index storage and the shared reader and searcher. Query methods read the searcher
 * opened by the last refresh, so changes made through a WriterSession stay invisible to them until
 * that session is closed or setDirty is called.
 */
public class RepositoryIndex {
    static final transient Logger logger = Logger.getLogger(RepositoryIndex.class);

    static {
        // Allows queries containing very large boolean clauses, e.g. in
        // findDocumentsForFields()
        BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
    }

    /**
     * Index storage chosen by the constructor; every writer, reader and copy in this class goes
     * through it.
     */
    private Directory directory;
    /**
     * Shared reader, replaced by getNewIndexReader under the instance monitor; null before start
     * or rebuild and after stop.
     */
    private transient IndexReader _indexReader;
    /**
     * Searcher over _indexReader, always rebuilt right after the reader so both refer to the same
     * snapshot; search methods throw PersistenceException while it is null.
     */
    private transient IndexSearcher _indexSearcher;
    /**
     * Set only by the file-system constructor. getNewIndexReader creates this empty file in the
     * index directory before opening a reader and deletes it afterwards, and skips both steps when
     * the field is null, as it is for the RAM and Directory constructors.
     */
    private File hackFile;
    /**
     * Set only by the file-system constructor; null for the other two.
     */
    private String indexDir;

    /**
     * Constructor for a file-system based index.
     *
     * @param indexDir
     *            Pathname to the lucene index directory.
     */
    RepositoryIndex(String indexDir) throws IOException {
        this.indexDir = indexDir;
        // The index must already exist in this directory before start is called, because start
        // opens its writer with create set to false.
        directory = FSDirectory.getDirectory(indexDir);
        // The name combines the index directory, a fresh UUID and .tmp, so each instance gets its
        // own file; deleteOnExit removes it at JVM exit if a later delete did not.
        hackFile = new File(indexDir + File.separator + UUIDUtil.getNewUUID()
                + ".tmp");
        hackFile.deleteOnExit();
    }

    /**
     * Constructor for an in-RAM index.
     */
    RepositoryIndex() {
        // A new RAMDirectory holds no index, so rebuild rather than start must be called first;
        // start's writer does not create one.
        directory = new RAMDirectory();
    }

    /**
     * Constructor for an index over the given directory.
     *
     */
    RepositoryIndex(Directory directory) {
        this.directory = directory;
    }

    private Directory getDirectory() {
        return directory;
    }

    /**
     * Opens the writer with create=false, so an existing index is required, and optimize merges
     * its segments before the shared reader and searcher are opened. The writer is closed in
     * finally so its write lock is released even when optimize fails.
     */
    public void start() throws IOException {
        // Open the existing index and optimize it before opening a reader
        IndexWriter writer = new IndexWriter(getDirectory(),
                getPerFieldAnalyzer(), false);
        try {
            writer.optimize();
        } finally {
            writer.close();
        }

        // Reader before searcher: getNewIndexSearcher throws IllegalStateException when no reader
        // is open.
        synchronized (this) {
            getNewIndexReader();
            getNewIndexSearcher();
        }
    }

    /**
     * Same as start except create=true, which replaces any index in the directory with an empty
     * one; every lookup then returns nothing until objects are indexed again.
     */
    public void rebuild() throws IOException {
        IndexWriter writer = new IndexWriter(getDirectory(),
                getPerFieldAnalyzer(), true);
        try {
            writer.optimize();
        } finally {
            writer.close();
        }

        synchronized (this) {
            getNewIndexReader();
            getNewIndexSearcher();
        }
    }

    /**
     * Closes the searcher before the reader it wraps and leaves both null, so later searches fail
     * with PersistenceException until start, rebuild or setDirty reopens them. A close failure is
     * only logged, not thrown.
     */
    public synchronized void stop() {
        try {
            closeIndexSearcher();
            closeIndexReader();
        } catch (IOException ex) {
            logger.error("exception while trying to close", ex);
        }
    }

    /**
     * Synchronized so the caller sees the reader last set under the same monitor; a later refresh
     * can still close the returned object.
     */
    private synchronized IndexReader getIndexReader() throws IOException {
        return _indexReader;
    }

    private synchronized IndexSearcher getIndexSearcher() throws IOException {
        return _indexSearcher;
    }

    /**
     * Returns a writer session which should be closed by the caller in a
     * try-finally block.
     *
     * @return the writer session
     * @throws IOException
     *             on IO error
     */
    WriterSession getWriterSession() throws IOException {
        // Opens the existing index without recreating it and flushes after 1000 buffered
        // documents. Lucene lets only one writer hold a directory's write lock, so this session
        // must be closed before another session, start or rebuild can open a writer.
        IndexWriter writer = new IndexWriter(getDirectory(),
                getPerFieldAnalyzer(), false);
        writer.setMaxBufferedDocs(1000);
        return new WriterSession(writer);
    }

    /**
     * Fetches the file based on the UUID. This is used as a translation
     * service.
     *
     * @param uuid
     *            String to get file path
     * @return String The file path or null if no match
     * @throws PersistenceException
     */
    public String getFile(String uuid) throws PersistenceException {
        // use the uuid to get the filename
        String file = findField(IDocument.Field.UUID.name(), uuid,
                IDocument.Field.FILE.name());
        // FILE is stored with spaces turned into '#', and unconvertSpaces turns each '#' back into
        // a space; for example, a stored docs/my#file.xml is returned as docs/my file.xml.
        if (file != null) {
            file = unconvertSpaces(file);
        }
        return file;
    }

    /**
     * Get a list of UUIDs referenced by the object having the given UUID.
     *
     * @param uuid
     *            String
     * @return List
     * @throws PersistenceException
     */
    public List<String> getUuidRefs(String uuid) throws PersistenceException {
        // UUIDREFS is stored as one comma-joined string; getFieldValueAsList splits it back into
        // one entry per referenced UUID.
        return getFieldValueAsList(IDocument.Field.UUID.name(), uuid,
                IDocument.Field.UUIDREFS.name());
    }

    /**
     * Get a list of paths referenced by the object having the given UUID.
     *
     * @param uuid
     *            String
     * @return List
     * @throws PersistenceException
     */
    public List<String> getPathRefs(String uuid) throws PersistenceException {
        // The lookup is an exact term match on UUID. Entries come back lowercase, since
        // indexObjectAttributes stored them through convertPath, and only '#' is turned back, e.g.
        // /a#b/c becomes /a b/c.
        List<String> pathRefs = getFieldValueAsList(IDocument.Field.UUID
                .name(), uuid, IDocument.Field.PATHREFS.name());
        for (int i = 0; i < pathRefs.size(); i++) {
            pathRefs.set(i, unconvertSpaces(pathRefs.get(i)));
        }
        return pathRefs;
    }

    /**
	 * Get a list of UUIDs of the objects referencing the given path.
	 *
	 * @param path
	 * @return List - Of Document UUIDs
	 * @throws PersistenceException
	 */
	public List<String> getPathReferrers(String path)
			throws PersistenceException {
		// The term query is not analyzed, so the argument must be converted the way PATHREFS
		// values were at index time, to lowercase with '#' for spaces; /Docs/My File matches the
		// indexed term /docs/my#file.
		path = convertPath(path);
		// CommaAnalyzer made each comma-separated PATHREFS entry its own term, so a document
		// referencing several paths matches on any one of them; the result lists the referrers'
		// own UUIDs.
		return getFieldValueAsList(IDocument.Field.PATHREFS.name(), path,
				IDocument.Field.UUID.name());
	}

    public List<String> getUuidReferrers(String uuid)
            throws PersistenceException {
        // Matches documents whose UUIDREFS terms include this uuid and returns their UUIDs; the
        // uuid is not converted, so it must match the indexed text exactly.
        return getFieldValueAsList(IDocument.Field.UUIDREFS.name(), uuid,
                IDocument.Field.UUID.name());
    }

    /**
     * Return uuid of doc at the given path.
     *
     * @param path
     * @return uuid of matching document
     * @throws PersistenceException
     */
    public String getUuid(LocalConnection connection, String path) throws PersistenceException {
        // Null when no non-embedded document is found at the path; getDocAtPath does the walk.
        Document doc = getDocAtPath(connection, path);
        if (doc != null) {
            return doc.get(IDocument.Field.UUID.name());
        }
        return null;
    }

    /**
     * Builds the path by walking upward. Each step finds the non-embedded document with the
     * current uuid, prepends '/' and its NAME, and moves to its PARENTUUID, stopping when that is
     * the string "null" or missing. Example: b with parent a, and a with parent "null", gives
     * /a/b. Returns null when the starting uuid has no non-embedded document.
     */
    public String getPath(LocalConnection connection, String uuid) throws PersistenceException {
        List<Document> tmpDocs;
        String tmpNme;
        String path = "";
        do {
            List<Pair<String, String>> fields = new ArrayList<Pair<String, String>>();
            fields.add(new Pair<String, String>(IDocument.Field.UUID.name(),
                    uuid));
            fields.add(new Pair<String, String>(
                    IDocument.Field.EMBEDDED.name(), "false"));
            // Queries go through the connection's effective connection rather than this index's
            // own searcher.
            tmpDocs = connection.getEffectiveConnection()
                    .findDocumentsForFields(fields);
            if (tmpDocs.size() > 0) {
                tmpNme = tmpDocs.get(0).get(IDocument.Field.NAME.name());
                uuid = tmpDocs.get(0).get(IDocument.Field.PARENTUUID.name());
                path = "/" + tmpNme + path;
            } else {
                // A missing ancestor stops the walk and keeps the part of the path collected so
                // far.
                break;
            }
        } while (uuid != null && !uuid.equals("null"));

        if (StringUtils.isEmpty(path)) {
            return null;
        }
        return path;
    }

    /**
     * Get the document at the given path.
     *
     * @param path
     *            String
     * @return Document
     * @throws PersistenceException
     */
    public Document getDocAtPath(LocalConnection connection, String path)
            throws PersistenceException {
        String parentUuid;
        String tmpNme;

        // Dropping a leading slash keeps split from yielding an empty first level, and split
        // itself drops trailing empty segments, so /a/b and a/b/ walk the same two levels.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String[] levels = path.split("/");
        // Top-level documents carry PARENTUUID "null", so the walk starts there, and the UUID
        // matched at each level becomes the parent for the next level.
        parentUuid = "null";
        List<Document> tmpDocs = new ArrayList<Document>();
        Document root = null;
        boolean found = true;
        for (String level : levels) {
            boolean levelFound = false;
            // Runs one query per level: the same parent, LOWERNAME equal to the lowercased
            // segment, and not embedded. For /Docs/Report the first query asks for parent "null"
            // and lowername docs, and the second asks for that document's uuid and report.
            List<Pair<String, String>> fields = new ArrayList<Pair<String, String>>();
            fields.add(new Pair<String, String>(
                    IDocument.Field.PARENTUUID.name(), parentUuid));
            fields.add(new Pair<String, String>(
                    IDocument.Field.LOWERNAME.name(), level.toLowerCase()));
            fields.add(new Pair<String, String>(
                    IDocument.Field.EMBEDDED.name(), "false"));
            tmpDocs = connection.getEffectiveConnection()
                    .findDocumentsForFields(fields);
            for (Document doc : tmpDocs) {
                tmpNme = doc.get(IDocument.Field.LOWERNAME.name());
                // The match is rechecked ignoring case, and the first match wins when several
                // siblings share a name.
                if (tmpNme.equalsIgnoreCase(level)) {
                    parentUuid = doc.get(IDocument.Field.UUID.name());
                    root = doc;
                    levelFound = true;
                    break;
                }
            }
            // Any level without a match ends the walk, and the result is null rather than the
            // deepest document found.
            if (!levelFound) {
                found = false;
                break;
            }
        }

        if (!found) {
            root = null;
        }
        return root;
    }

    /**
     * Get ALL documents at specified path and below.
     *
     * @param path
     *            String
     * @return List
     * @throws PersistenceException
     */
    public List<Document> getAllByPath(LocalConnection connection, String path,
            boolean recurse, boolean includeRoot) throws PersistenceException {
        String parentUuid;
        String tmpNme;

        List<Document> docs = new ArrayList<Document>();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String[] levels = path.split("/");
        parentUuid = "null";
        List<Document> tmpDocs = new ArrayList<Document>();
        Document root = null;

        // A non-empty path is resolved as in getDocAtPath. An empty path, such as "/" after
        // stripping, skips the walk and starts from all top-level documents instead.
        if (!StringUtils.isEmpty(path)) {
            boolean found = true;
            for (String level : levels) {
                boolean levelFound = false;
                List<Pair<String, String>> fields = new ArrayList<Pair<String, String>>();
                fields.add(new Pair<String, String>(IDocument.Field.PARENTUUID
                        .name(), parentUuid));
                fields.add(new Pair<String, String>(
                        IDocument.Field.LOWERNAME.name(), level.toLowerCase()));
                fields.add(new Pair<String, String>(
                        IDocument.Field.EMBEDDED.name(), "false"));
                tmpDocs = connection.getEffectiveConnection()
                        .findDocumentsForFields(fields);
                for (Document doc : tmpDocs) {
                    tmpNme = doc.get(IDocument.Field.LOWERNAME.name());
                    if (tmpNme.equalsIgnoreCase(level)) {
                        parentUuid = doc.get(IDocument.Field.UUID.name());
                        root = doc;
                        levelFound = true;
                        break;
                    }
                }
                if (!levelFound) {
                    found = false;
                    break;
                }
            }

            if (!found) {
                root = null;
            }
        } else {
            List<Pair<String, String>> fields = new ArrayList<Pair<String, String>>();
            fields.add(new Pair<String, String>(IDocument.Field.PARENTUUID
                    .name(), "null"));
            fields.add(new Pair<String, String>(
                    IDocument.Field.EMBEDDED.name(), "false"));
            // Top-level entries are fetched through this index's own searcher.
            tmpDocs = findDocumentsForFields(fields);
        }

        // When a root was resolved, the starting set becomes its direct non-embedded children, and
        // the root itself is added first only if includeRoot is set.
        if (root != null) {
            if (includeRoot) {
                docs.add(root);
            }
            List<Pair<String, String>> fields = new ArrayList<Pair<String, String>>();
            fields.add(new Pair<String, String>(IDocument.Field.PARENTUUID
                    .name(), parentUuid));
            fields.add(new Pair<String, String>(
                    IDocument.Field.EMBEDDED.name(), "false"));
            tmpDocs = findDocumentsForFields(fields);
        }

        // The list is used as a stack: removeLast pops the document added most recently, so
        // descendants are collected depth-first, and with recurse false only the starting set is
        // returned. Example: root R has children A and B, returned in that order, and A has a
        // child C. With includeRoot and recurse set, the result is R, B, A, C.
        LinkedList<Document> q = new LinkedList<Document>();
        q.addAll(tmpDocs);
        while (!q.isEmpty()) {
            Document doc = q.removeLast();
            docs.add(doc);
            if (recurse) {
                parentUuid = doc.get(IDocument.Field.UUID.name());
                List<Pair<String, String>> fields = new ArrayList<Pair<String, String>>();
                fields.add(new Pair<String, String>(IDocument.Field.PARENTUUID
                        .name(), parentUuid));
                fields.add(new Pair<String, String>(
                        IDocument.Field.EMBEDDED.name(), "false"));
                tmpDocs = findDocumentsForFields(fields);
                q.addAll(tmpDocs);
            }
        }
        return docs;
    }

    /**
     * Collects the UUID of every non-embedded document, which is one per top-level indexed object;
     * the EMBEDDED term leaves out embedded references.
     */
    List<String> getAllUuids() throws PersistenceException {
        List<String> uuids = new ArrayList<String>();
        List<Pair<String, String>> fields = new ArrayList<Pair<String, String>>();
        fields.add(new Pair<String, String>(IDocument.Field.EMBEDDED.name(),
                "false"));
        List<Document> tmpDocs = findDocumentsForFields(fields);
        for (Document doc : tmpDocs) {
            uuids.add(doc.get(IDocument.Field.UUID.name()));
        }
        return uuids;
    }

    List<String> getChildUuids(String uuid) throws PersistenceException {
        List<String> uuids = new ArrayList<String>();
        List<Pair<String, String>> fields = new ArrayList<Pair<String, String>>();
        // A null uuid is mapped to the string "null", the value stored for top-level objects, so
        // null lists the roots.
        fields.add(new Pair<String, String>(IDocument.Field.PARENTUUID.name(),
                uuid == null ? "null" : uuid));
        fields.add(new Pair<String, String>(IDocument.Field.EMBEDDED.name(),
                "false"));
        List<Document> tmpDocs = findDocumentsForFields(fields);
        for (Document doc : tmpDocs) {
            uuids.add(doc.get(IDocument.Field.UUID.name()));
        }
        return uuids;
    }

    /**
     * Search for objects using a search string
     *
     * @param criteria
     *            String
     * @return List
     * @throws PersistenceException
     */
    public synchronized List<String> searchObjects(String criteria)
            throws PersistenceException {
        List<String> list = new ArrayList<String>();
        // Unqualified terms go to DEFAULT, and the per-field analyzers used for indexing also
        // analyze the query terms.
        QueryParser parser = new QueryParser(IDocument.Field.DEFAULT.name(),
                getPerFieldAnalyzer());
        try {
            // fixupQuery uppercases the whole string, so a lowercase and, or or not is read as a
            // Lucene operator and field prefixes become uppercase. Analyzers that include a
            // LowerCaseFilter then lower the terms again.
            criteria = fixupQuery(criteria);
            Query query = parser.parse(criteria);

            IndexSearcher indexSearcher = getIndexSearcher();
            if (null == indexSearcher) {
                throw new PersistenceException(
                        "cannot search objects, <null> index searcher");
            }

            // Hits come in descending score order, and the returned UUIDs keep that order.
            Hits hits = indexSearcher.search(query);
            for (Iterator<Hit> it = hits.iterator(); it.hasNext();) {
                Hit hit = it.next();
                Document doc = hit.getDocument();
                list.add(doc.get(IDocument.Field.UUID.name()));
            }
            return list;
        } catch (IOException ex) {
            throw new PersistenceException(ex);
        } catch (ParseException ex2) {
            throw new PersistenceException(ex2);
        }
    }

    /**
     * Search for documents using a search string
     *
     * @param criteria
     * @return RepoSearchResults
     * @throws PersistenceException
     */
    public synchronized RepoSearchResults searchDocuments(String criteria)
            throws PersistenceException {
        // Parses and searches as searchObjects does, but each hit keeps its whole stored document
        // and its score.
        RepoSearchResults results = new RepoSearchResults();
        QueryParser parser = new QueryParser(IDocument.Field.DEFAULT.name(),
                getPerFieldAnalyzer());
        try {
            criteria = fixupQuery(criteria);
            Query query = parser.parse(criteria);
            IndexSearcher indexSearcher = getIndexSearcher();
            if (null == indexSearcher) {
                throw new PersistenceException(
                        "cannot search documents, <null> index searcher");
            }
            Hits hits = indexSearcher.search(query);
            for (Iterator<Hit> it = hits.iterator(); it.hasNext();) {
                Hit hit = it.next();
                results.add(new RepoSearchResults.RepoSearchResult(hit
                        .getDocument(), hit.getScore()));
            }
            return results;
        } catch (IOException ex) {
            throw new PersistenceException(ex);
        } catch (ParseException ex2) {
            throw new PersistenceException(ex2);
        }
    }

    /**
     * Runs an exact term match on field and returns valueField of the highest-scoring hit, or null
     * when nothing matches or that hit lacks the field. Unlike the other lookups, it wraps the
     * shared reader in a fresh IndexSearcher, and it throws when the reader is closed.
     */
    private synchronized String findField(String field, String criteria, String valueField)
            throws PersistenceException {
        try {
            TermQuery query = new TermQuery(new Term(field, criteria));

            IndexReader indexReader = getIndexReader();
            if (null == indexReader) {
                throw new PersistenceException(
                        "cannot find field, index reader is <null>");
            }

            IndexSearcher indexSearcher = new IndexSearcher(indexReader);
            Hits hits = indexSearcher.search(query);

            Iterator<Hit> it = hits.iterator();
            if (it.hasNext()) {
                Hit hit = it.next();
                Document doc = hit.getDocument();
                return doc.get(valueField);
            }
            return null;
        } catch (IOException ex2) {
            throw new PersistenceException(ex2);
        }
    }

    /**
     * Uppercases the entire query string; searchObjects describes the effect on operators and
     * terms.
     */
    private String fixupQuery(String criteria) {
        return criteria.toUpperCase();
    }

    /**
     * Runs an exact, unanalyzed term match of criteria on field. Each hit's stored valueField is
     * split on commas, and every piece is appended in hit order, so duplicates across hits are
     * kept. For example, "u1,u2" adds u1 and u2. Hits with an empty or missing value add nothing,
     * and no hits gives an empty list.
     */
    private synchronized List<String> getFieldValueAsList(String field, String criteria,
            String valueField) throws PersistenceException {
        List<String> list = new ArrayList<String>();
        QueryParser parser = new QueryParser(field, getPerFieldAnalyzer());
        // Keep expanded terms in their original case
        parser.setLowercaseExpandedTerms(false);
        try {
            Query query = new TermQuery(new Term(field, criteria));
            IndexSearcher indexSearcher = getIndexSearcher();
            if (null == indexSearcher) {
                throw new PersistenceException(
                        "cannot get field, <null> index searcher");
            }
            Hits hits = indexSearcher.search(query);

            for (Iterator<Hit> it = hits.iterator(); it.hasNext();) {
                Hit hit = it.next();
                Document doc = hit.getDocument();
                String fieldValue = doc.get(valueField);
                if (fieldValue != null && fieldValue.length() > 0) {
                    list.addAll(Arrays.asList(fieldValue.split(",")));
                }
            }
            return list;
        } catch (IOException ex) {
            throw new PersistenceException(ex);
        }
    }

    synchronized List<Document> findDocuments(String field, String criteria)
            throws PersistenceException {
        List<Document> list = new ArrayList<Document>();
        QueryParser parser = new QueryParser(field, getPerFieldAnalyzer());
        // Keep expanded terms in their original case
        parser.setLowercaseExpandedTerms(false);
        try {
            Query query = parser.parse(criteria);
            IndexSearcher indexSearcher = getIndexSearcher();
            if (null == indexSearcher) {
                throw new PersistenceException(
                        "cannot find documents, <null> index searcher");
            }

            Hits hits = indexSearcher.search(query);

            for (Iterator<Hit> it = hits.iterator(); it.hasNext();) {
                Hit hit = it.next();
                Document doc = hit.getDocument();

                list.add(doc);
            }
            return list;
        } catch (IOException ex) {
            throw new PersistenceException(ex);
        } catch (ParseException ex2) {
            throw new PersistenceException(ex2);
        }
    }

    /**
     * Each pair becomes a required TermQuery, so a document must match all of them. Values are not
     * analyzed and must equal the indexed terms, e.g. "false" for EMBEDDED or "null" for a
     * top-level PARENTUUID. The shared searcher is used, so documents written in an open
     * WriterSession are not seen yet.
     */
    synchronized List<Document> findDocumentsForFields(
            List<Pair<String, String>> fields) throws PersistenceException {
        List<Document> list = new ArrayList<Document>();
        BooleanQuery query = new BooleanQuery();

        for (Pair<String, String> field : fields) {
            query.add(new TermQuery(new Term(field.getFirst(), field
                    .getSecond())), BooleanClause.Occur.MUST);
        }

        try {
            IndexSearcher indexSearcher = getIndexSearcher();
            if (null == indexSearcher) {
                throw new PersistenceException(
                        "cannot find documents, <null> index searcher");
            }
            Hits hits = indexSearcher.search(query);

            for (Iterator<Hit> it = hits.iterator(); it.hasNext();) {
                Hit hit = it.next();
                Document doc = hit.getDocument();

                list.add(doc);
            }
            return list;
        } catch (IOException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Builds a new wrapper on each call. Fields without an entry use AlphanumAnalyzer, PATH uses
     * PathAnalyzer, LOWERNAME and FILE keep the whole value as one token, and UUIDREFS and
     * PATHREFS split on commas. At index time these apply only to fields added as TOKENIZED;
     * QueryParser applies them to every field it parses.
     */
    private Analyzer getPerFieldAnalyzer() {
        PerFieldAnalyzerWrapper wrapper = new PerFieldAnalyzerWrapper(
                new AlphanumAnalyzer());
        wrapper.addAnalyzer(IDocument.Field.PATH.name(), new PathAnalyzer());
        wrapper.addAnalyzer(IDocument.Field.LOWERNAME.name(),
                new EmptyAnalyzer());
        wrapper.addAnalyzer(IDocument.Field.FILE.name(), new EmptyAnalyzer());
        wrapper.addAnalyzer(IDocument.Field.UUIDREFS.name(),
                new CommaAnalyzer());
        wrapper.addAnalyzer(IDocument.Field.PATHREFS.name(),
                new CommaAnalyzer());
        return wrapper;
    }

    /**
     * Joins the values with bare commas, the format CommaAnalyzer splits and getFieldValueAsList
     * reads back; an empty collection gives an empty string.
     */
    private static String toFieldList(Collection<String> paths) {
        StringBuffer buf = new StringBuffer();
        boolean first = true;
        for (String uuid : paths) {
            if (first) {
                first = false;
            } else {
                buf.append(",");
            }
            buf.append(uuid);
        }
        return buf.toString();
    }

    /**
     * Replaces each space with '#' and keeps case. QueryParser splits on whitespace before
     * analysis, so this keeps a FILE path one query term and makes stored and queried FILE values
     * agree.
     */
    private static String convertSpaces(String path) {
        String tmp = path.replace(" ", "#");
        return tmp;
    }

    /**
     * Does the same space step as convertSpaces and also lowercases, the form used for PATHREFS
     * and PATH values; /Docs/My File becomes /docs/my#file.
     */
    public static String convertPath(String path) {
        String tmp = path.replace(" ", "#");
        tmp = tmp.toLowerCase();
        return tmp;
    }

    /**
     * Reverses only the space step, turning each '#' into a space; lowercasing done by convertPath
     * is not undone.
     */
    public static String unconvertSpaces(String path) {
        String tmp = path.replace("#", " ");
        return tmp;
    }

    /**
     * Lowercases the PathTokenizer tokens, so PATH matches ignore case on both the indexing and
     * the query side.
     */
    protected static class PathAnalyzer extends Analyzer {
        public TokenStream tokenStream(String fieldName, Reader reader) {
            return new LowerCaseFilter(new PathTokenizer(reader));
        }
    }

    /**
     * Hand-rolled LetterTokenizer plus slashes
     */
    private static class PathTokenizer extends LetterTokenizer {
        public PathTokenizer(Reader reader) {
            super(reader);
        }

        /**
         * Letters, digits, '/', '_' and '#' form tokens, and any other character such as '.' or
         * '-' splits them. After lowercasing, /Docs/My#File.txt gives /docs/my#file and txt.
         */
        protected boolean isTokenChar(char c) {
            return super.isTokenChar(c) || Character.isLetterOrDigit(c)
                    || c == '/' || c == '_' || c == '#';
        }
    }

    /**
     * Uppercases the text of each token from the wrapped stream and passes null through to end the
     * stream.
     */
    public final static class UpperCaseFilter extends TokenFilter {
        public UpperCaseFilter(TokenStream in) {
            super(in);
        }

        public final Token next() throws IOException {
            Token t = input.next();

            if (t == null)
                return null;
            t.setTermText(t.termText().toUpperCase());

            return t;
        }
    }

    /**
     * Hand-rolled empty tokenizer - like KeywordTokenizer, the whole input
     * is one token.
     */
    private static class EmptyTokenizer extends LetterTokenizer {
        public EmptyTokenizer(Reader reader) {
            super(reader);
        }

        /**
         * Every character counts as a token character, so the whole input, spaces included,
         * becomes one token with its case unchanged.
         */
        protected boolean isTokenChar(char c) {
            return true;
        }
    }

    /**
     * No filter is added, so LOWERNAME and FILE query terms must match the stored case exactly;
     * LOWERNAME values are already lowercase when indexed.
     */
    private class EmptyAnalyzer extends Analyzer {
        public EmptyAnalyzer() {
        }

        public TokenStream tokenStream(String fieldName, Reader reader) {
            return new EmptyTokenizer(reader);
        }
    }

    private class CommaTokenizer extends CharTokenizer {
        public CommaTokenizer(Reader reader) {
            super(reader);
        }

        /**
         * Only commas separate tokens, so spaces and case survive: /a#b/c,/d gives /a#b/c and /d.
         */
        protected boolean isTokenChar(char c) {
            return (',' != c);
        }
    }

    private class CommaAnalyzer extends Analyzer {
        public CommaAnalyzer() {
        }

        public TokenStream tokenStream(String fieldName, Reader reader) {
            return new CommaTokenizer(reader);
        }
    }

    private class AlphanumericTokenizer extends LetterTokenizer {
        public AlphanumericTokenizer(Reader reader) {
            super(reader);
        }

        /**
         * Adds digits and Java identifier-start characters other than '$', such as '_', to the
         * letters; any other character splits. my_file-2 gives my_file and 2.
         */
        protected boolean isTokenChar(char c) {
            return super.isTokenChar(c) || Character.isDigit(c)
                    || ((Character.isJavaIdentifierStart(c)) && '$' != c);
        }
    }

    private class AlphanumAnalyzer extends Analyzer {
        public AlphanumAnalyzer() {
        }

        public TokenStream tokenStream(String fieldName, Reader reader) {

            // The field name is mapped to IDocument.Field. Names with no match and fields marked
            // tokenized get alphanumeric tokens, other fields are split only on whitespace, and
            // all are lowercased; for a non-tokenized field, Foo-Bar Baz gives foo-bar and baz.
            IDocument.Field field = EnumUtils.valueOf(IDocument.Field.class, fieldName);
            if (field == null) {
                return new LowerCaseFilter(new AlphanumericTokenizer(reader));
            } else if (field.isTokenized()) {
                return new LowerCaseFilter(new AlphanumericTokenizer(reader));
            } else {
                return new LowerCaseFilter(new WhitespaceTokenizer(reader));
            }
        }
    }

    /**
     * Inner class providing access to index writing methods
     */
    class WriterSession {
        /**
         * The session's writer holds the directory's write lock until close.
         */
        private IndexWriter writer;

        /**
         * The constructor is private, so sessions come only from getWriterSession.
         */
        private WriterSession(IndexWriter writer) {
            this.writer = writer;
        }

        /**
         * Close the index writer
         *
         * @throws IOException
         */
        void close(boolean optimizeOnClose) throws IOException {
            // The writer is closed in finally even if optimize fails. Only after that are the
            // outer reader and searcher reopened under the outer instance's lock, which is what
            // makes this session's changes visible to searches. If closing throws, no reopen
            // happens.
            try {
                if (optimizeOnClose) {
                    writer.optimize();
                }
            } finally {
                writer.close();
            }

            synchronized (RepositoryIndex.this) {
                RepositoryIndex.this.getNewIndexReader();
                RepositoryIndex.this.getNewIndexSearcher();
            }
        }

        /**
         * Builds the object's Lucene document and replaces any earlier document with the same
         * UUID. With indexAttributes true, the object is a top-level entry that also carries names
         * and reference fields and may displace another object with the same parent and name. With
         * false, it is an embedded reference, marked EMBEDDED "true" and skipped by path and child
         * lookups.
         */
        void indexObject(LocalConnection connection, IDharmaObject t, String fileName,
                boolean indexAttributes) throws PersistenceException {
            // Reuse the document held by the object, if any
            Document doc = null;
            if (t instanceof IDocument) {
                try {
                    doc = ((IDocument) t).getDocument();
                } catch (Throwable ex) {
                    // Ignore -- a new document is created below
                }
            }
            if (doc == null) {
                doc = new Document();
            }

            // Attribute and object-specific fields are added first, and the fields below are
            // appended to the same document.
            if (indexAttributes) {
                indexObjectAttributes(doc, t);
                t.indexFields(connection, doc);
            }

            doc.add(new Field(IDocument.Field.UUID.name(), t.getDharmaUuid(),
                    Field.Store.YES, Field.Index.UN_TOKENIZED));
            // A missing parent is stored as the string "null" so top-level objects can be found
            // with a term query.
            doc.add(new Field(IDocument.Field.PARENTUUID.name(), t
                    .getParentUuid() == null ? "null" : t.getParentUuid(),
                    Field.Store.YES, Field.Index.UN_TOKENIZED));
            doc.add(new Field(IDocument.Field.FOLDER.name(), String
                    .valueOf(DharmaClassInfo.isFolder(t)), Field.Store.YES,
                    Field.Index.UN_TOKENIZED));
            // Embedded references receive their owner's FILE, because index passes one fileName
            // for both.
            doc.add(new Field(IDocument.Field.FILE.name(),
                    convertSpaces(fileName), Field.Store.YES, Field.Index.UN_TOKENIZED));
            // EMBEDDED is the inverse of indexAttributes: "false" for top-level objects and "true"
            // for embedded references.
            doc.add(new Field(IDocument.Field.EMBEDDED.name(), String
                    .valueOf(!indexAttributes), Field.Store.YES, Field.Index.UN_TOKENIZED));
            if (indexAttributes) {
                // NAME has no entry in the wrapper, so AlphanumAnalyzer splits it for searching,
                // while LOWERNAME stays one exact term.
                doc.add(new Field(IDocument.Field.NAME.name(), t.getDharmaName(),
                        Field.Store.YES, Field.Index.TOKENIZED));
                // We also put 'LOWERNAME' in the index for case-insensitive
                // path ops
                doc.add(new Field(IDocument.Field.LOWERNAME.name(), t
                        .getDharmaName().toLowerCase(), Field.Store.YES,
                        Field.Index.UN_TOKENIZED));
            }

            if (indexAttributes) {
                // If we're replacing a document, remove the old document from
                // the index
                try {
                    // Deleting by FILE removes every document indexed from this file, embedded
                    // references included. The searcher still reflects the index before this
                    // session, so the lookup that follows still sees documents deleted here.
                    writer
                            .deleteDocuments(new Term(IDocument.Field.FILE
                                    .name(), convertSpaces(fileName)));
                    // Also look for documents with the same parent and name
                    List<Pair<String, String>> fields = new ArrayList<Pair<String, String>>();
                    fields.add(new Pair<String, String>(
                            IDocument.Field.PARENTUUID.name(), t
                                    .getParentUuid() == null ? "null" : t
                                    .getParentUuid()));
                    fields.add(new Pair<String, String>(
                            IDocument.Field.EMBEDDED.name(), "false"));
                    fields
                            .add(new Pair<String, String>(
                                    IDocument.Field.LOWERNAME.name(), t
                                            .getDharmaName().toLowerCase()));
                    // Finds non-embedded siblings with the same parent and lowercase name; only
                    // those with a different UUID are considered.
                    List<Document> tmpDocs = findDocumentsForFields(fields);
                    for (Document oldDoc : tmpDocs) {
                        String oldUuidByName = oldDoc.getField(
                                IDocument.Field.UUID.name()).stringValue();
                        if (oldUuidByName != null
                                && !oldUuidByName.equals(t.getDharmaUuid())) {
                            // Without a transaction nothing is displaced, and with one, an object
                            // already modified in that transaction is left alone.
                            if (connection.getTxn() != null
                                    && !connection.getTxn().isModified(
                                            oldUuidByName)) {
                                // .. and replace any pre-existing document with
                                // the same parent and name (referencing a
                                // different uuid), unless that document was
                                // modified in this transaction
                                if (DharmaClassInfo.isFolder(t)) {
                                    // Drop the old folder document and move its
                                    // children to the new uuid
                                    writer.deleteDocuments(new Term(
                                            IDocument.Field.UUID.name(),
                                            oldUuidByName));
                                    // The fields list is reused to query the old folder's direct
                                    // non-embedded children.
                                    fields.clear();
                                    fields.add(new Pair<String, String>(
                                            IDocument.Field.PARENTUUID.name(),
                                            oldUuidByName));
                                    fields.add(new Pair<String, String>(
                                            IDocument.Field.EMBEDDED.name(),
                                            "false"));
                                    // Move the non-embedded children to the
                                    // replacement object
                                    List<Document> oldChildDocs = findDocumentsForFields(fields);
                                    // Each child keeps its document but takes the new folder's
                                    // UUID as PARENTUUID, and updateDocument replaces it by its
                                    // own UUID term.
                                    for (Document oldChildDoc : oldChildDocs) {
                                        oldChildDoc
                                                .removeField(IDocument.Field.PARENTUUID
                                                        .name());
                                        oldChildDoc
                                                .add(new Field(
                                                        IDocument.Field.PARENTUUID
                                                                .name(), t
                                                                .getDharmaUuid(),
                                                        Field.Store.YES,
                                                        Field.Index.UN_TOKENIZED));
                                        writer
                                                .updateDocument(
                                                        new Term(
                                                                IDocument.Field.UUID
                                                                        .name(),
                                                                oldChildDoc
                                                                        .getField(
                                                                                IDocument.Field.UUID
                                                                                        .name())
                                                                        .stringValue()),
                                                        oldChildDoc);
                                    }
                                } else {
                                    // A displaced non-folder object is removed together with its
                                    // whole subtree, since recurse is true.
                                    indexDeleteObject(connection,
                                            oldUuidByName, null, true);
                                }
                            }
                        }
                    }
                } catch (IOException ex) {
                    throw new PersistenceException(ex);
                }
            }

            try {
                // updateDocument deletes every document whose UUID term equals this object's and
                // adds the new one, so indexing the same object twice leaves one document.
                writer.updateDocument(new Term(IDocument.Field.UUID.name(),
                        t.getDharmaUuid()), doc);
            } catch (IOException ex2) {
                throw new PersistenceException(ex2);
            }
        }

        /**
         * Adds UUIDREFS and PATHREFS as comma-joined TOKENIZED fields, which CommaAnalyzer splits
         * into one term per reference. Path references go through convertPath, so /A B/c and /d
         * give /a#b/c,/d. With no references, both fields hold the empty string.
         */
        private void indexObjectAttributes(Document document,
                IDharmaObject t) {
            Collection<String> uuidRefs = AbstractDharmaObject.getExternalUuidReferences(t);

            String fieldList = toFieldList(uuidRefs);
            document.add(new Field(IDocument.Field.UUIDREFS.name(), fieldList,
                    Field.Store.YES, Field.Index.TOKENIZED));

            Collection<DharmaPathReference> pathRefs = AbstractDharmaObject.getExternalPathReferences(t);
            StringBuffer buf = new StringBuffer();
            boolean first = true;
            for (DharmaPathReference path : pathRefs) {
                if (first) {
                    first = false;
                } else {
                    buf.append(",");
                }
                buf.append(convertPath(path.getPath()));
            }
            document.add(new Field(IDocument.Field.PATHREFS.name(), buf
                    .toString(), Field.Store.YES, Field.Index.TOKENIZED));
        }

        /**
         * Deletes the object's own document and, when recurse is true, every non-embedded document
         * under its path. recurse is unboxed, so it must not be null. If the path cannot be
         * resolved, only the object's own document is deleted.
         */
        void indexDeleteObject(LocalConnection connection, String uuid, String path,
                Boolean recurse) throws PersistenceException {
            try {
                List<Document> docs = null;
                writer.deleteDocuments(new Term(IDocument.Field.UUID.name(),
                        uuid));
                // The queued delete is not visible to this index's searcher until close, so the
                // subtree lookups made through it still find the object.
                if (recurse) {
                    String p = getPath(connection, uuid);
                    if (p != null) {
                        docs = getAllByPath(connection, p, recurse, true);
                        for (Document doc : docs) {
                            String duuid = doc.get(IDocument.Field.UUID.name());
                            writer.deleteDocuments(new Term(
                                    IDocument.Field.UUID.name(), duuid));
                        }
                    }

                }
            } catch (IOException ex2) {
                throw new PersistenceException(ex2);
            }
        }

        /**
         * Deletes only the document with this UUID; the connection is not consulted and children
         * stay indexed.
         */
        void indexDeleteObject(LocalConnection conn, String uuid)
                throws PersistenceException {
            try {
                writer
                        .deleteDocuments(new Term(IDocument.Field.UUID.name(),
                                uuid));
            } catch (IOException ex2) {
                throw new PersistenceException(ex2);
            }
        }

        void renameCatalogEntries(List<Pair<String, String>> fromTo)
                throws PersistenceException {
            try {
                for (Pair<String, String> p : fromTo) {
                    // Escaping happens before the space conversion so QueryParser special
                    // characters in the name are taken literally; '#' is not one of them.
                    String toFind = QueryParser.escape(p.getFirst());
                    toFind = convertSpaces(toFind);

                    List<Document> docs = findDocuments(IDocument.Field.FILE
                            .name(), toFind + " OR " + toFind + "/*");
                    renamePaths(docs, p);

                    // PATHREFS are matched on the path form of the file name, converted like
                    // stored path references to lowercase with '#' for spaces.
                    toFind = QueryParser.escape(AbstractFileStore
                            .getPathFromFileName(p.getFirst()));
                    toFind = convertPath(toFind);

                    docs = findDocuments(IDocument.Field.PATHREFS.name(), toFind
                            + " OR " + toFind + "/*");
                    renamePathRefs(docs, p);
                }
            } catch (IOException ex) {
                throw new PersistenceException(ex);
            }
        }

        void renamePathRefs(List<Pair<String, String>> fromTo)
                throws PersistenceException {
            try {
                for (Pair<String, String> p : fromTo) {
                    // Performs the same PATHREFS rewrite as the second half of
                    // renameCatalogEntries, but from and to are already paths, so no file-name
                    // conversion is applied.
                    String toFind = QueryParser.escape(p.getFirst());
                    toFind = convertPath(toFind);
                    List<Document> docs = findDocuments(IDocument.Field.PATHREFS
                            .name(), toFind + " OR " + toFind + "/*");
                    renamePathRefs(docs, p);
                }
            } catch (IOException ex) {
                throw new PersistenceException(ex);
            }
        }

        /**
         * Replaces the from prefix of each stored FILE with to, which relies on the query having
         * matched only files equal to or under from. From docs/a b and to docs/c turn docs/a
         * b/x.txt into docs/c/x.txt. PATH is rewritten, in convertPath form, only for documents
         * that already carry one.
         */
        private void renamePaths(List<Document> docs,
                Pair<String, String> p) throws IOException,
                PersistenceException {
            for (Document doc : docs) {
                String docUuid = doc.get(IDocument.Field.UUID.name());
                String file = doc.get(IDocument.Field.FILE.name());

                // Converting back lets the new value be built from the real path, which is
                // converted once more when stored.
                file = unconvertSpaces(file);

                String newFile = p.getSecond()
                        + file.substring(p.getFirst().length());
                doc.removeField(IDocument.Field.FILE.name());
                doc.add(new Field(IDocument.Field.FILE.name(),
                        convertSpaces(newFile), Field.Store.YES, Field.Index.UN_TOKENIZED));
                // We'll also convert the PATH field
                String newPath = AbstractFileStore.getPathFromFileName(newFile);
                if (doc.get(IDocument.Field.PATH.name()) != null) {
                    doc.removeField(IDocument.Field.PATH.name());
                    doc.add(new Field(IDocument.Field.PATH.name(),
                            convertPath(newPath), Field.Store.YES, Field.Index.UN_TOKENIZED));
                }
                // updateDocument replaces the document by its UUID term, so the modified copy
                // takes the place of the original instead of being added beside it.
                writer.updateDocument(new Term(IDocument.Field.UUID.name(),
                        docUuid), doc);
            }
        }

        /**
         * Rewrites each comma-separated PATHREFS entry that StringUtils.pathStartsWith accepts for
         * the converted from prefix, swapping that prefix for the converted to. Refs /a#b/c,/d
         * with from /A B and to /X become /x/c,/d when /a#b/c is accepted. Other entries are kept,
         * and the list is rejoined in its original order.
         */
        private void renamePathRefs(List<Document> docs,
                Pair<String, String> p) throws IOException,
                PersistenceException {
            for (Document doc : docs) {
                String docUuid = doc.get(IDocument.Field.UUID.name());

                String refs = doc.get(IDocument.Field.PATHREFS.name());
                String[] paths = refs.split(",");

                for (int i = 0; i < paths.length; i++) {
                    if (StringUtils.pathStartsWith(paths[i], convertPath(p
                            .getFirst()))) {
                        paths[i] = convertPath(p.getSecond())
                                + paths[i].substring(convertPath(p.getFirst())
                                        .length());
                    }
                }

                doc.removeField(IDocument.Field.PATHREFS.name());
                String fieldList = toFieldList(Arrays.asList(paths));
                doc.add(new Field(IDocument.Field.PATHREFS.name(), fieldList,
                        Field.Store.YES, Field.Index.TOKENIZED));

                writer.updateDocument(new Term(IDocument.Field.UUID.name(),
                        docUuid), doc);
            }
        }
    }

    /**
     * Update the Lucene index with a revised object.
     *
     * @param o
     *            IDharmaObject
     * @throws PersistenceException
     */
    void index(LocalConnection connection, WriterSession indexWriter,
            IDharmaObject o, String fileName) throws PersistenceException {
        // The owner is indexed with attributes first, and that call deletes by FILE. Embedded
        // references sharing the same fileName are indexed after it.
        if (o.shouldIndex(false)) {
            indexWriter.indexObject(connection, o, fileName, true);

            // Index the embedded references as well
            for (IDharmaObject r : AbstractDharmaObject.getEmbeddedReferences(o)) {
                // Embedded references without a UUID are skipped, because each document is keyed
                // by UUID.
                if (r.shouldIndex(true) && r.getDharmaUuid() != null) {
                    indexWriter.indexObject(connection, r, fileName, false);
                }
            }
        }
    }

    /**
     * Close the current index reader, if any.
     *
     * @throws IOException
     */
    private void closeIndexReader() throws IOException {
        // Setting the field to null makes repeated calls no-ops and lets getIndexReader callers
        // detect the closed state.
        if (null != _indexReader) {
            _indexReader.close();
            _indexReader = null;
        }
    }

    /**
     * Close the current index searcher, if any.
     *
     * @throws IOException
     */
    private void closeIndexSearcher() throws IOException {
        // Setting the field to null makes repeated calls no-ops, so stop and the refresh paths can
        // call this in any state.
        if (null != _indexSearcher) {
            _indexSearcher.close();
            _indexSearcher = null;
        }
    }

    /**
     * Close the current index reader and open a new one.
     *
     * @throws IOException
     */
    private void getNewIndexReader() throws IOException {
        // Every caller holds the instance lock. The old reader is closed before the new one opens,
        // so any searcher built on it must be replaced right afterwards, as each caller does with
        // getNewIndexSearcher.
        closeIndexReader();

        // Write a temporary file into the index directory before opening
        if (hackFile != null) {
            // Constructing the FileOutputStream creates or truncates hackFile, and the stream is
            // handed straight to Dharma.close, leaving an empty file. A failure is rethrown with
            // the file name.
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(hackFile);
            } catch (IOException ioe) {
                throw new IOException("Unable to write " + hackFile, ioe);
            } finally {
                Dharma.close(fos);
            }
        }

        // The file is deleted in finally whether or not the reader opens. If opening fails,
        // _indexReader stays null and searches throw until the next successful refresh.
        try {
            _indexReader = IndexReader.open(getDirectory());
        } finally {
            if (hackFile != null) {
                hackFile.delete();
            }
        }
    }

    /**
     * Close the current index searcher and create a new one over the current
     * index reader.
     *
     * @throws IOException
     */
    private void getNewIndexSearcher() throws IOException {
        // Requires a reader opened by getNewIndexReader; the old searcher is closed and the new
        // one wraps the current reader.
        if (null == _indexReader){
            throw new IllegalStateException(
                    "cannot create index searcher with a <null> index reader");
        }
        closeIndexSearcher();
        _indexSearcher = new IndexSearcher(_indexReader);
    }

    /**
     * Reopens the reader and searcher so searches see everything committed to the directory since
     * the last refresh.
     */
    public synchronized void setDirty() throws PersistenceException {
        try {
            getNewIndexReader();
            getNewIndexSearcher();
        } catch (IOException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Copies every file of this index's directory into newDir. The false flag leaves the source
     * directory open for further use, and the destination is closed in finally.
     */
    public void copyIndex(String newDir) throws PersistenceException {
        try {
            Directory d2 = FSDirectory.getDirectory(newDir);
            try {
                Directory.copy(directory, d2, false);
            } finally {
                d2.close();
            }
        } catch (IOException ex3) {
            throw new PersistenceException(ex3);
        }
    }
}
