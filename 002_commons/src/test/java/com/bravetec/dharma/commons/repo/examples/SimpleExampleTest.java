/*
 * Runs SimpleExample's main in a separate JVM that uses this test's class path and an empty
 * temporary folder as its working directory. It then checks the console output section by section:
 * the titles in order, how many object lines each section lists and how many history record lines
 * it prints. It also expects exit code 0, no exception text, a deleted marker, a synchronization
 * progress message and both repository folders in the working directory.
 */
package com.bravetec.dharma.commons.repo.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleExampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsEverySectionFromAnEmptyFolder() throws Exception {
        // Standard error is merged into standard output, so exceptions land in the same text. The
        // output is read in full before waitFor, so the child cannot block on a full pipe.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                SimpleExample.class.getName()).directory(tmp.getRoot()).redirectErrorStream(true).start();
        String out = IOUtils.toString(p.getInputStream(), "UTF-8");
        assertEquals(out, 0, p.waitFor());
        assertFalse(out, out.contains("Exception"));

        // section titles, the objects each visit lists and the number of history records printed
        List<String> titles = new ArrayList<String>();
        List<Integer> objects = new ArrayList<Integer>(), records = new ArrayList<Integer>();
        // A line of asterisks opens a new section with zero counts. An indented path under /Top
        // Folder that ends in a 36-character id in parentheses adds to the current section's
        // object count, and an indented record line adds to its record count.
        for (String line : out.split("\n")) {
            if (line.startsWith("**********")) {
                titles.add(line.replace("*", "").trim());
                objects.add(0);
                records.add(0);
            } else if (line.matches("    /Top Folder.* \\([-0-9a-f]{36}\\)")) {
                objects.set(objects.size() - 1, objects.get(objects.size() - 1) + 1);
            } else if (line.startsWith("    record ")) {
                records.set(records.size() - 1, records.get(records.size() - 1) + 1);
            }
        }
        assertEquals(Arrays.asList("Visit All Items", "GetById", "Visit Foo's External References", "GetByPath", "Save", "Delete",
                "Restore Bar to record 2", "Publish", "Visit All Items In Published Repo", "Save", "Publish Save",
                "Checkout External Bar and Save", "Checkin External Bar"), titles);
        // Worked: the first visit lists 14 objects, GetById lists 1 and the external-reference
        // visit lists 11; the published repository again lists 14.
        assertEquals(Arrays.asList(14, 1, 11, 1, 0, 0, 0, 0, 14, 0, 0, 0, 0), objects);
        // Worked: the record lines grow from 2 after the first Save to 6 at checkout and check-in,
        // while Restore prints 4.
        assertEquals(Arrays.asList(0, 0, 0, 0, 2, 3, 4, 0, 0, 5, 0, 6, 6), records);
        assertTrue(out.contains("deleted=true"));
        assertTrue(out.contains("SynchronizationRequest.GatheringVersionInformationMessage1"));
        assertTrue(new File(tmp.getRoot(), "SimpleExample-repo").isDirectory());
        assertTrue(new File(tmp.getRoot(), "SimpleExample-published-repo").isDirectory());
    }
}
