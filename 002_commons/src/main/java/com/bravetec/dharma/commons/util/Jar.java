package com.bravetec.dharma.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.IOUtils;

public class Jar {

    /**
     * Writes the files, and folders with their content, into the jar under their paths
     * relative to baseDir. Files that do not exist are left out.
     */
    public static void createJar(File jar, File baseDir, List<File> files) throws IOException {
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
        try {
            for (File f : files)
                add(jos, baseDir.getAbsoluteFile(), f.getAbsoluteFile());
            jos.close();
        } finally {
            Dharma.close(jos);
        }
    }

    private static void add(JarOutputStream jos, File baseDir, File f) throws IOException {
        if (!f.exists())
            return;
        // a folder's relative URI ends with '/', which makes it a folder entry
        jos.putNextEntry(new JarEntry(baseDir.toURI().relativize(f.toURI()).getPath()));
        if (f.isFile()) {
            InputStream is = new FileInputStream(f);
            try {
                IOUtils.copy(is, jos);
            } finally {
                Dharma.close(is);
            }
        }
        jos.closeEntry();
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children)
                add(jos, baseDir, child);
        }
    }
}
