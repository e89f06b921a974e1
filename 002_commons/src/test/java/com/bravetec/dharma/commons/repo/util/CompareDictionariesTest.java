/*
 * Runs CompareDictionaries' command-line entry on small dictionaries of "#START path" to "#END"
 * blocks, written to a temporary folder. The delta action writes the blocks of b that are new or
 * changed against a, ignoring trailing spaces and blank lines between blocks, and writes no file
 * when there is no difference. The merge action writes a's blocks over b's, keeps b's other blocks
 * and places a parent before its child. Missing input, empty input or an unknown action must throw
 * a RuntimeException.
 */
package com.bravetec.dharma.commons.repo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompareDictionariesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 to a new file in the temporary folder and returns its path for an
     * --a or --b argument.
     */
    private String write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void deltaWritesNewAndChangedBlocksOfB() throws Exception {
        String a = write("a.properties", "#START/Lib/x\nUUID=1\nv=1\n#END\n#START/Lib/y\nUUID=2\nv=2\n#END\n");
        // x differs only by trailing spaces after v=1 and a blank line after its block, yet it is
        // left out of the delta. y changes v from 2 to 3, and z is new.
        String b = write("b.properties", "#START/Lib/x\nUUID=1\nv=1   \n#END\n\n#START/Lib/y\nUUID=2\nv=3\n#END\n"
                + "#START/Lib/z\nUUID=3\nv=4\n#END\n");
        File out = new File(tmp.getRoot(), "delta.txt");
        CompareDictionaries.main(new String[] {"--action=delta", "--a=" + a, "--b=" + b, "--output=" + out});
        // Each written block ends with #END followed by a blank line.
        assertEquals("#START/Lib/y\nUUID=2\nv=3\n#END\n\n#START/Lib/z\nUUID=3\nv=4\n#END\n\n", read(out));

        // Comparing a with itself finds no difference.
        CompareDictionaries.main(new String[] {"--action=delta", "--a=" + a, "--b=" + a, "--output=" + out});
        assertFalse("no differences leave no output file", out.exists());
    }

    @Test
    public void mergeAppliesABlocksOntoB() throws Exception {
        String a = write("a.properties", "#START/Lib/x\nUUID=1\nv=new\n#END\n#START/Lib/w\nUUID=9\nv=9\n#END\n");
        String b = write("b.properties", "#START/Lib/x\nUUID=1\nv=old\n#END\n#START/Lib/y\nUUID=2\nv=2\n#END\n");
        File out = new File(tmp.getRoot(), "merged.txt");
        // The action is given as a separate argument here, while the other options use the
        // --name=value form.
        CompareDictionaries.main(new String[] {"--action", "merge", "--a=" + a, "--b=" + b, "--output=" + out});
        // Worked: x takes a's v=new over b's v=old, y is kept from b alone, and w is added from a.
        assertEquals("#START/Lib/y\nUUID=2\nv=2\n#END\n\n#START/Lib/x\nUUID=1\nv=new\n#END\n\n"
                + "#START/Lib/w\nUUID=9\nv=9\n#END\n\n", read(out));
    }

    @Test
    public void mergeKeepsParentBeforeChildWhenSiblingNameExtendsParent() throws Exception {
        String a = write("a.properties", "#START/Lib/z\nUUID=9\n#END\n");
        // b lists the child a/x before its parent a, with a-b, whose name begins with a's name,
        // ahead of both; the expected output puts a directly before a/x.
        String b = write("b.properties", "#START/Lib/a-b\nUUID=3\n#END\n#START/Lib/a/x\nUUID=2\n#END\n"
                + "#START/Lib/a\nUUID=1\n#END\n");
        File out = new File(tmp.getRoot(), "merged.txt");
        CompareDictionaries.main(new String[] {"--action=merge", "--a=" + a, "--b=" + b, "--output=" + out});
        assertEquals("#START/Lib/z\nUUID=9\n#END\n\n#START/Lib/a-b\nUUID=3\n#END\n\n"
                + "#START/Lib/a\nUUID=1\n#END\n\n#START/Lib/a/x\nUUID=2\n#END\n\n", read(out));
    }

    @Test
    public void missingOrUnreadableInputIsRejected() throws Exception {
        String b = write("b.properties", "#START/Lib/x\nUUID=1\n#END\n");
        // Rows: no --a at all, an empty --a, and the action compare.
        String[][] bad = {
            {"--action=delta", "--b=" + b},
            {"--action=delta", "--a=", "--b=" + b},
            {"--action=compare", "--a=" + b, "--b=" + b},
        };
        for (String[] args : bad) {
            try {
                // Any RuntimeException counts as a rejection; returning normally fails the test
                // with the arguments shown.
                CompareDictionaries.main(args);
                fail("accepted " + String.join(" ", args));
            } catch (RuntimeException expected) {
                // rejected as the code does
            }
        }
    }
}
