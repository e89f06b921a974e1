package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertEquals;

import com.bravetec.dharma.commons.repo.LocalRepositoryTest.Item;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpgradeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String R = "00000000-0000-0000-0000-000000000001", A = "00000000-0000-0000-0000-00000000000a",
            B = "00000000-0000-0000-0000-00000000000b";

    static void write(File dir, String path, String xml) throws Exception {
        FileUtils.writeStringToFile(new File(dir, "data" + path), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml, "UTF-8");
    }

    /** a version-1 document (no version attribute) of one node with the given attributes */
    static String node(String type, String id, String attributes) {
        return "<root><node type=\"" + type + "\" id=\"" + id + "\"><attribute name=\"uuid\">" + id + "</attribute>" + attributes + "</node></root>";
    }

    static String revision(int n) {
        return "<node type=\"revision\"><attribute name=\"modificationNum\">" + n + "</attribute><attribute name=\"respositoryId\">" + R
                + "</attribute></node>";
    }

    @Test
    public void upgradesLayoutOneFolderAndItsDocumentsOnOpen() throws Exception {
        File dir = tmp.newFolder();
        write(dir, "/repository.xml", node("repository", R, "<attribute name=\"repoLayoutVersion\">1</attribute>"));
        // layouts up to 3 store objects by path; 3 to 4 moves them and drops /Library, /Configuration...
        write(dir, "/Library/.section.xml", node("testItem", A, "<attribute name=\"name\">Library</attribute>"));
        write(dir, "/Library/b/.section.xml", node("testItem", B, "<attribute name=\"name\">b</attribute><attribute name=\"dharmaVersion\">"
                + "<node type=\"version\"><child name=\"revisions\"><collection ordered=\"true\" type=\"list\">" + revision(1) + revision(2)
                + "</collection></child></node></attribute><child name=\"ref\"><ref idref=\"" + A + "\"/></child>"));
        write(dir, "/checkouts.xml", "<root/>");
        write(dir, "/LibraryInfo.xml", "<root/>");

        DharmaClassRegistry.sharedInstance().registerClass(Item.class);
        Connection repo = RepoService.open("location=" + dir.getPath(), LocalRepositoryTest.admin());
        assertEquals("4", ((Repository) repo.getByPath("/repository", GetOptions.NO_SECURE)).getRepoLayoutVersion());
        Item b = (Item) repo.getByPath("/Library/b", GetOptions.SECURE_THROW);
        assertEquals(B, b.getDharmaUuid());
        assertEquals(A, b.ref.getDharmaUuid());
        assertEquals(1, b.getDharmaVersion().getRevisions().size());
        assertEquals(2, b.getDharmaVersion().getLatestRevisionNum());
        assertEquals("[.metadata, pathrefs.xml, repository.xml, xml]", new TreeSet<String>(Arrays.asList(new File(dir, "data").list())).toString());
        repo.close();
    }
}
