/*
 * Checks full-text search on a local repository. A registered document class adds its note to the
 * index as a tokenized DESCRIPTION field, and two objects are committed. The test then looks
 * objects up by a name query, by a description query and by an exact LOWERNAME field. After one
 * object is changed and the other deleted, both after commit and after a full reindex, the results
 * must reflect both changes. An unparsable query must surface as a PersistenceException that wraps
 * Lucene's ParseException.
 */
package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravetec.dharma.commons.repo.LocalRepositoryTest.Item;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;
import com.bravetec.dharma.commons.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.queryParser.ParseException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepoSearchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The test registers this class before it opens the repository, so stored documents of this
     * registered name can be read back as Doc.
     */
    @DharmaClass(registeredName = "testDoc")
    public static class Doc extends Item {
        public Doc() {}
        Doc(String name, String note) {
            super(name, null);
            this.note = note;
        }
        /**
         * The field is stored and tokenized, so the single word "pear" inside "green pear" is
         * enough for a query to find the object.
         */
        @Override public void indexFields(LocalConnection c, Document d) {
            d.add(new Field("DESCRIPTION", note, Field.Store.YES, Field.Index.TOKENIZED));
        }
    }

    /**
     * Sorting makes the assertions independent of the order in which hits come back.
     */
    static List<String> names(List<IDharmaObject> objects) {
        List<String> names = new ArrayList<String>();
        for (IDharmaObject o : objects)
            names.add(o.getDharmaName());
        Collections.sort(names);
        return names;
    }

    @Test
    public void searchFollowsChangesAndReindex() throws Exception {
        DharmaClassRegistry.sharedInstance().registerClass(Doc.class);
        LocalConnection repo = (LocalConnection) LocalRepositoryTest.open(tmp);
        Doc a = new Doc("alpha", "red apple"), b = new Doc("beta", "green pear");
        repo.add(a, true);
        repo.add(b, true);
        repo.commit();
        assertEquals(Arrays.asList("alpha"), names(repo.searchObjects("NAME:alpha")));
        // The query names the field in lower case, while indexFields adds it as DESCRIPTION; the
        // assertion still expects exactly one hit, which is b.
        List<RepoSearchResults.RepoSearchResult> hits = repo.searchDocuments("description:pear").getResults();
        assertEquals(1, hits.size());
        assertEquals(b.getDharmaUuid(), hits.get(0).getDocument().get("UUID"));
        List<Document> docs = repo.findDocumentsForFields(Arrays.asList(new Pair<String, String>("LOWERNAME", "beta")));
        assertEquals(b.getDharmaUuid(), docs.get(0).get("UUID"));

        repo.markChanged(a, null);
        a.note = "green grape";
        repo.save(a, true);
        repo.delete(b, true, true);
        repo.commit();
        // b was deleted in this commit, so only alpha's new note "green grape" matches, even
        // though "green pear" was indexed before.
        assertEquals(Arrays.asList("alpha"), names(repo.searchObjects("DESCRIPTION:green")));
        repo.reindex();
        // After the rebuild, the deleted beta must still be absent, so the OR query matches alpha
        // alone.
        assertEquals(Arrays.asList("alpha"), names(repo.searchObjects("DESCRIPTION:green OR NAME:beta")));
        try {
            // The unbalanced parenthesis fails to parse.
            repo.searchDocuments("NAME:(");
            fail();
        } catch (PersistenceException e) {
            assertTrue(e.getCause() instanceof ParseException);
        }
        repo.close();
    }
}
