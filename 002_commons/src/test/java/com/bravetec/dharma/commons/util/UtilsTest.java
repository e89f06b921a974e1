/*
 * Covers a set of small helpers. It checks BeanUtils property access, copying and comparators on a
 * simple bean, and FileUtils opening, locking, copying, naming and deleting in a temporary folder.
 * It also covers set operations, enum lookup, number conversion, range iteration, code-page
 * lookup, password masking, UUIDs and EncodeablePoint2D.
 */
package com.bravetec.dharma.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravetec.dharma.commons.exception.DharmaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Bean is public and static with getter and setter pairs, so BeanUtils can reach its
     * properties by name, and child allows nested paths such as "child.name".
     */
    public static class Bean {
        private String name;
        private int size;
        private Bean child;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getSize() { return size; }
        public void setSize(int size) { this.size = size; }
        public Bean getChild() { return child; }
        public void setChild(Bean child) { this.child = child; }
    }

    private static Bean bean(String name, int size) {
        Bean b = new Bean();
        b.setName(name);
        b.setSize(size);
        return b;
    }

    @Test
    public void beanPropertiesAndFiles() throws Exception {
        Bean a = bean("a", 3);
        // child is set first so that "child.name" in the next line has an object to write to.
        BeanUtils.setProperty(a, "child", bean("c", 1));
        BeanUtils.setProperty(a, "child.name", "kid");
        assertEquals("kid", BeanUtils.getProperty(a, "child.name"));
        // With false, an unknown property gives null, while the one-argument form throws
        // DharmaException.
        assertNull(BeanUtils.getProperty(a, "nope", false));
        try {
            BeanUtils.getProperty(a, "nope");
            fail();
        } catch (DharmaException expected) {
            // unknown property
        }
        Bean b = new Bean();
        BeanUtils.copyProperty(b, a, "size");
        assertEquals(3, b.getSize());
        assertEquals(1000, BeanUtils.copyPrimitive(1000));
        // The destination comes first here, as it does in copyProperty above, so b takes the name
        // "b" and the size 9.
        BeanUtils.copyProperties(b, bean("b", 9));
        assertEquals("b", b.getName());
        // The sizes are 9, 3 and 5, so sorting by size gives 3, 5, 9. Sorting in reverse by name
        // then gives "b", "a", and the bean with a null name last.
        List<Bean> list = new ArrayList<Bean>(Arrays.asList(b, a, bean(null, 5)));
        Collections.sort(list, BeanUtils.getComparator("size"));
        assertEquals(Arrays.asList(3, 5, 9), Arrays.asList(list.get(0).getSize(), list.get(1).getSize(), list.get(2).getSize()));
        Collections.sort(list, BeanUtils.getReverseComparator("name"));
        assertEquals(Arrays.asList("b", "a", null), Arrays.asList(list.get(0).getName(), list.get(1).getName(), list.get(2).getName()));

        File dir = tmp.newFolder("d");
        File f = new File(dir, "f.txt");
        Pair<FileOutputStream, FileLock> w = FileUtils.openWrite(f, true);
        w.getFirst().write("hello".getBytes("UTF-8"));
        // closeWrite releases the lock taken by openWrite, so the lock is no longer valid
        // afterwards.
        FileUtils.closeWrite(w);
        assertFalse(w.getSecond().isValid());
        new File(dir, "sub").mkdir();
        FileUtils.copy(f.getPath(), new File(dir, "sub/g.txt").getPath());
        Pair<FileInputStream, FileLock> r = FileUtils.openRead(new File(dir, "sub/g.txt"), true, true);
        // The lock returned by this openRead call is expected to be shared.
        assertTrue(r.getSecond().isShared());
        assertEquals('h', r.getFirst().read());
        FileUtils.closeRead(r);
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "sub/g.txt").toPath()), "UTF-8"));
        // isParent accepts an ancestor two levels up (dir for dir/sub/g.txt), and a plain file is
        // never a parent.
        assertTrue(FileUtils.isParent(dir, new File(dir, "sub/g.txt")));
        assertFalse(FileUtils.isParent(f, new File(f, "x")));
        // The result must work as a single name inside dir; a "/" left in it would point into a
        // subfolder that does not exist.
        String safe = FileUtils.getSafeFilename("a/b:c*d");
        assertTrue(safe, new File(dir, safe).createNewFile());
        // The folder still holds files and a subfolder, and deleteDirectory is expected to remove
        // all of them.
        FileUtils.deleteDirectory(dir);
        assertFalse(dir.exists());
    }

    @Test
    public void smallHelpers() {
        Set<String> s1 = new LinkedHashSet<String>(Arrays.asList("a", "b", "c"));
        Set<String> s2 = new LinkedHashSet<String>(Arrays.asList("c", "b", "x"));
        // The result follows the order of s1 (a, b, c), so it reads b, c even though s2 lists c
        // first.
        assertEquals(Arrays.asList("b", "c"), new ArrayList<String>(SetUtils.intersection(s1, s2)));
        assertEquals(Collections.singleton("a"), SetUtils.difference(s1, s2));
        // Surrounding spaces and lower case still find TRUE.
        assertEquals(FuzzyBool.TRUE, EnumUtils.valueOf(FuzzyBool.class, " true "));
        // A number lookup also works, and a number that matches no constant gives null.
        assertEquals(FuzzyBool.UNKNOWN, EnumUtils.valueOf(FuzzyBool.class, 2));
        assertNull(EnumUtils.valueOf(FuzzyBool.class, 3));
        assertFalse(FuzzyBool.UNKNOWN.asBoolean());
        assertTrue(FuzzyBool.fromBoolean(true).isTrue());
        // BigDecimal.equals compares scale as well as value, so "1.5" must come back with 15
        // decimal places.
        assertEquals(new BigDecimal("1.500000000000000"), NumberUtils.makeBigDecimal("1.5"));
        // 2.9 becomes 2, so the fraction is cut off, not rounded.
        assertEquals(2, NumberUtils.extractLong(2.9));
        assertEquals(12, NumberUtils.extractLong("12"));
        assertEquals(7, NumberUtils.extractLong("x", 7));
        List<String> seen = new ArrayList<String>();
        // Starting at index 2 and taking 3 items from a through f yields c, d, e.
        for (RangeIterator<String> it = new RangeIterator<String>(Arrays.asList("a", "b", "c", "d", "e", "f"), 2, 3); it.hasNext();) {
            seen.add(it.next());
        }
        assertEquals(Arrays.asList("c", "d", "e"), seen);
        assertEquals("windows-1252", CharsetUtils.getCharsetForCodePageIdentifier("1252").name());
        assertNull(CharsetUtils.getCharsetForCodePageIdentifier("no-such-page"));
        // Every password value is masked, not only the first one.
        assertEquals("u=a&password=****&y=1&password=****",
                PasswordMaskUtil.maskPassword("u=a&password=x&y=1&password=z"));
        String id = UUIDUtil.getNewUUID().toString();
        // UUID.version of 4 means a random UUID, and the second call must give a different one.
        assertEquals(4, UUID.fromString(id).version());
        assertFalse(id.equals(UUIDUtil.getNewUUID().toString()));
        EncodeablePoint2D p = new EncodeablePoint2D(1, 2);
        // EncodeablePoint2D works as a bean too, and equals compares its coordinates.
        BeanUtils.setProperty(p, "y", 5.0);
        assertEquals(new EncodeablePoint2D(1, 5), p);
    }
}
