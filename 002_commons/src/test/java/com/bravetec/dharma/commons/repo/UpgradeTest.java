/*
 * Checks repository layout upgrades and document upgrades. The first test writes a layout-1
 * repository by hand as XML files under data. It holds objects stored by path, a two-revision
 * history, view attributes in their old blob form, and files the upgraded layout no longer lists.
 * Opening the repository must leave layout 4, the ids, references and latest revision number, only
 * the new entries under data, and view attributes reduced to bounds. The second test runs each
 * DOCUMENT_UPGRADES entry on a small document of its input version and matches the output against
 * a pattern, then decrypts a re-encrypted value and reads back a converted security token. The
 * third test checks that the step from 12 to 13 keeps a Java-serialized lazy value readable.
 */
package com.bravetec.dharma.commons.repo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravetec.dharma.commons.repo.LocalRepositoryTest.Item;
import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;
import com.bravetec.dharma.commons.security.DharmaSecurityToken;
import com.bravetec.dharma.commons.security.EncryptorFactory;
import com.bravetec.dharma.commons.security.IEncryptionService;
import com.bravetec.dharma.commons.security.SecurityTokenHelper;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpgradeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fixed ids let the hand-written files refer to each other, as b's ref names A, and let the
     * assertions compare results with them; R is also the repository id that the revision nodes
     * name.
     */
    static final String R = "00000000-0000-0000-0000-000000000001", A = "00000000-0000-0000-0000-00000000000a",
            B = "00000000-0000-0000-0000-00000000000b", V = "00000000-0000-0000-0000-00000000000c",
            C = "00000000-0000-0000-0000-00000000000d";

    /**
     * The path starts with a slash and is placed under data in the given folder; the text is
     * prefixed with an XML declaration and written as UTF-8.
     */
    static void write(File dir, String path, String xml) throws Exception {
        FileUtils.writeStringToFile(new File(dir, "data" + path), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml, "UTF-8");
    }

    /** a version-1 document (no version attribute) of one node with the given attributes */
    static String node(String type, String id, String attributes) {
        return "<root><node type=\"" + type + "\" id=\"" + id + "\"><attribute name=\"uuid\">" + id + "</attribute>" + attributes + "</node></root>";
    }

    /**
     * The versions string below holds revisions 1 and 2 of repository R.
     */
    static String revision(int n) {
        return "<node type=\"revision\"><attribute name=\"modificationNum\">" + n + "</attribute><attribute name=\"respositoryId\">" + R
                + "</attribute></node>";
    }

    /**
     * A folder type with a lazy viewAttributes field, which gives the old viewAttributesBlob
     * somewhere to land when v is read back.
     */
    @DharmaClass(registeredName = "viewedItem", isFolder = true)
    public static class Viewed extends Item {
        @DharmaAttribute(name = "viewAttributes") DharmaLazyObject viewAttributes;
    }

    @Test
    public void upgradesLayoutOneFolderAndItsDocumentsOnOpen() throws Exception {
        File dir = tmp.newFolder();
        // The repoLayoutVersion attribute of 1 in repository.xml is what the repository reports
        // before any upgrade.
        write(dir, "/repository.xml", node("repository", R, "<attribute name=\"repoLayoutVersion\">1</attribute>"));
        // layouts up to 3 store objects by path; 3 to 4 moves them and drops /Library, /Configuration...
        write(dir, "/Library/.section.xml", node("testItem", A, "<attribute name=\"name\">Library</attribute>"));
        String versions = "<attribute name=\"dharmaVersion\"><node type=\"version\"><child name=\"revisions\">"
                + "<collection ordered=\"true\" type=\"list\">" + revision(1) + revision(2) + "</collection></child></node></attribute>";
        // b refers to A by idref, and after the upgrade that reference must still resolve to A's
        // uuid.
        write(dir, "/Library/b/.section.xml", node("testItem", B, "<attribute name=\"name\">b</attribute>" + versions
                + "<child name=\"ref\"><ref idref=\"" + A + "\"/></child>"));
        // view attributes as version 1 kept them, and a flow run counter that 11 to 12 deletes
        write(dir, "/Library/v/.section.xml", node("viewedItem", V, "<attribute name=\"name\">v</attribute>" + versions + "<attribute name=\"viewAttributesBlob\">"
                + "&lt;map&gt;&lt;entry&gt;&lt;string&gt;bounds&lt;/string&gt;&lt;string&gt;b1&lt;/string&gt;&lt;/entry&gt;&lt;entry&gt;"
                + "&lt;string&gt;x&lt;/string&gt;&lt;string&gt;y1&lt;/string&gt;&lt;/entry&gt;&lt;/map&gt;</attribute>"));
        // A flowRunCountOp object and two empty files at the top of data; none of these names is
        // among the entries data lists after the upgrade.
        write(dir, "/count.xml", node("flowRunCountOp", C, ""));
        write(dir, "/checkouts.xml", "<root/>");
        write(dir, "/LibraryInfo.xml", "<root/>");

        DharmaClassRegistry.sharedInstance().registerClass(Item.class);
        DharmaClassRegistry.sharedInstance().registerClass(Viewed.class);
        // Opening the repository runs the upgrade. Both classes are registered first, so the
        // stored types testItem and viewedItem can be loaded.
        Connection repo = RepoService.open("location=" + dir.getPath(), LocalRepositoryTest.admin());
        assertEquals("4", ((Repository) repo.getByPath("/repository", GetOptions.NO_SECURE)).getRepoLayoutVersion());
        Item b = (Item) repo.getByPath("/Library/b", GetOptions.SECURE_THROW);
        assertEquals(B, b.getDharmaUuid());
        assertEquals(A, b.ref.getDharmaUuid());
        // Worked: the stored history had revisions 1 and 2; afterwards one revision remains, and
        // its latest number is still 2.
        assertEquals(1, b.getDharmaVersion().getRevisions().size());
        assertEquals(2, b.getDharmaVersion().getLatestRevisionNum());
        // The sorted listing of data must be exactly these four names, so Library and the other
        // top-level files written above are gone.
        assertEquals("[.metadata, pathrefs.xml, repository.xml, xml]", new TreeSet<String>(Arrays.asList(new File(dir, "data").list())).toString());
        Viewed v = (Viewed) repo.getByPath("/Library/v", GetOptions.SECURE_THROW);
        // Of the two old entries, bounds=b1 and x=y1, only bounds survives into the lazy value.
        assertEquals(Collections.singletonMap("bounds", "b1"), v.viewAttributes.getValue());
        repo.close();
    }

    /** per step, a document with what that step's upgrader reads and a pattern its result must match */
    static final String[][] STEPS = {
        {"<node type=\"callout\"><attribute name=\"viewAttributesBlob\">&lt;map&gt;&lt;entry&gt;&lt;string&gt;k&lt;/string&gt;"
            + "&lt;string&gt;v&lt;/string&gt;&lt;/entry&gt;&lt;/map&gt;</attribute></node>", "\"viewAttributes\"><!\\[CDATA\\[<map>\\s*<entry>\\s*<string>k<"},
        {"<node type=\"x\"><attribute name=\"a\"><![CDATA[<list><list/><list reference=\"../list\"/></list>]]></attribute></node>",
            "<!\\[CDATA\\[<list id=\"1\">\\s*<list id=\"2\"/>\\s*<list reference=\"2\"/>"},
        {"<node type=\"extensibleOp\"><attribute name=\"opClassName\">com.bravetec.dharma.model.operations.extensions.WebOperation</attribute>"
            + "<attribute name=\"fieldValues\"><map><map-entry key=\"Service Name\"><value>Mail</value></map-entry></map></attribute></node>",
            "^(?!.*Service Name).*type=\"webOp\">.*<ref path=\"/Configuration/Remote Action Services/Mail\"/>"},
        {"<node type=\"role\"><attribute name=\"uuid\">a06bed09-9983-42af-a8ee-c34b30fd3913</attribute><attribute name=\"name\">a</attribute></node>",
            ">ADMINISTRATOR</attribute>.*\"capabilities\">511<"},
        {"<node type=\"expression\"><attribute name=\"raw-result-source\">true</attribute></node>", "\"source-type\">RAWRESULT<"},
        {"<node type=\"flow\"><child name=\"startStep\"><node type=\"step\"/></child></node>",
            "^<root version=\"7\">.*<child name=\"startSteps\"><collection type=\"list\"><node type=\"step\"/>"},
        {"<node type=\"flow\"><attribute name=\"viewAttributes\"><map><map-entry key=\"bounds\"><value>b</value></map-entry><map-entry key=\"x\">"
            + "<value>y</value></map-entry></map></attribute><child name=\"s\"><node type=\"step\"><attribute name=\"dharmaVersion\"/></node></child></node>",
            "^(?!.*dharmaVersion)(?!.*<string>x<).*\"viewAttributes\"><!\\[CDATA\\[.*<string>bounds</string>"},
        {"<node type=\"staticBinding\"><attribute name=\"inputType\">Encrypted</attribute><attribute name=\"value\">%s</attribute></node>", ""},
        {"<node type=\"section\"/>", "<child name=\"accessControlList\"><collection type=\"list\"><node type=\"groupPermissions\".*\"perm\">15<"
            + ".*<ref pathref=\"/Configuration/Groups/EVERYBODY\"/>"},
        {"<node type=\"identity\" id=\"" + R + "\"><attribute name=\"_valuesStorage\"><map><map-entry key=\"password\"><array><value>1</value>"
            + "<value>2</value></array></map-entry></map></attribute></node>", "^(?!.*_valuesStorage).*\"token\"><node type=\"securityToken\"><_store_>"},
        {"<node type=\"x\"><attribute name=\"accessControlList\"/></node>", "<child name=\"accessControlList\"/>"},
        {"<node type=\"x\"><attribute name=\"viewAttributes\"/></node>", "<attribute name=\"viewAttributes\" io=\"xml\">&lt;\\?xml"},
        {"<node type=\"x\"/>", "<node type=\"x\"/>"}};

    /**
     * Entry i is parsed under a root of version i+1 and passed to DOCUMENT_UPGRADES[i], so entry i
     * turns version i+1 into i+2. For example, the sixth entry must yield a root of version 7.
     * Each pattern is matched from the root element on, with DOTALL so that it can span lines.
     */
    @Test
    public void upgradesDocumentsStepByStep() throws Exception {
        // builtIn encrypts the input of the eighth entry, and dflt must decrypt that entry's
        // output, so that step re-encrypts the value.
        IEncryptionService builtIn = EncryptorFactory.getBuiltInEncryptionServ(), dflt = EncryptorFactory.getDefaultEncryptionServ();
        // Supplies no streams, only a source name under /Library, for the upgraders that ask where
        // a document came from.
        XMLStore source = new XMLStore() {
            @Override protected InputStream getInputStream() { return null; }
            @Override protected OutputStream getOutputStream() { return null; }
            @Override public String getXMLSourceName() { return "/Library/.section.xml"; }
        };
        Document[] docs = new Document[STEPS.length];
        for (int i = 0; i < STEPS.length; i++) {
            // Only the eighth entry has a %s; String.format puts the encrypted text there and
            // leaves the other entries unchanged.
            docs[i] = DocumentHelper.parseText("<root version=\"" + (i + 1) + "\">" + String.format(STEPS[i][0], builtIn.encrypt("secret")) + "</root>");
            docs[i].normalize(); // one text node per element, as files read whole give
            // The checks after the loop read docs[7] and docs[9] for text that only the upgrade
            // produces, so they rely on the upgrade changing the document it is passed.
            String xml = Repository.DOCUMENT_UPGRADES[i].performUpgrade(null, source, docs[i]).asXML();
            // On a mismatch, the message shows the version number and the whole output.
            assertTrue(i + 1 + ": " + xml, Pattern.compile(STEPS[i][1], Pattern.DOTALL).matcher(xml.substring(xml.indexOf("<root"))).find());
        }
        assertEquals("secret", dflt.decrypt(docs[7].selectSingleNode("//attribute[@name='value']").getText()));
        DharmaSecurityToken token = new DharmaSecurityToken();
        // The _store_ text is Base64. readIn fills the token from the decoded bytes, and the old
        // password array of 1 and 2 must come back as the raw bytes {1, 2}.
        SecurityTokenHelper.readIn(token, new ByteArrayInputStream(Base64.decodeBase64(docs[9].selectSingleNode("//_store_").getText())));
        assertArrayEquals(new byte[] {1, 2}, token.getRawValue("password"));
    }

    @Test
    public void step12To13KeepsSerializedLazyViewAttributes() throws Exception {
        DharmaLazyObject lazy = new DharmaLazyObject();
        lazy.setValue(new HashMap<String, String>(Collections.singletonMap("bounds", "b")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The lazy object is Java-serialized, and its bytes, encoded as Base64, become the
        // attribute text that the step from 12 to 13 must keep.
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(lazy);
        out.close();
        Document doc = DocumentHelper.parseText("<root version=\"12\"><node type=\"x\"><attribute name=\"viewAttributes\">"
                + new String(Base64.encodeBase64(bytes.toByteArray())) + "</attribute></node></root>");
        // The upgrade gets no connection and no source.
        Repository.DOCUMENT_UPGRADES[11].performUpgrade(null, null, doc);
        assertEquals(Collections.singletonMap("bounds", "b"),
                new DharmaLazyObject(doc.selectSingleNode("//attribute[@name='viewAttributes']").getText()).getValue());
    }
}
