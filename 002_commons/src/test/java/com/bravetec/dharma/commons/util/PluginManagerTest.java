/*
 * Compiles a one-line class at run time, packs it into a jar inside a plugins folder and checks
 * that PluginManager loads it by name and returns null for a name it cannot find.
 */
package com.bravetec.dharma.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsClassFromPluginJar() throws Exception {
        File src = tmp.newFile("Plug.java");
        Files.write(src.toPath(), "package plug; public class Plug {}".getBytes("UTF-8"));
        // The compiler writes plug/Plug.class under the -d folder to match the package.
        // getSystemJavaCompiler gives null on a runtime without the compiler, so this step needs a
        // JDK.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tmp.getRoot().getPath(), src.getPath());
        File dir = tmp.newFolder("plugins");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "plug.jar")));
        // The entry path must match the package path, or a class loader reading the jar will not
        // find plug.Plug.
        jar.putNextEntry(new JarEntry("plug/Plug.class"));
        jar.write(Files.readAllBytes(new File(tmp.getRoot(), "plug/Plug.class").toPath()));
        jar.close();

        PluginManager plugins = new PluginManager(dir.getPath());
        assertEquals("plug.Plug", plugins.loadPluginClass("plug.Plug").getName());
        // A class that is missing gives null rather than an exception.
        assertNull(plugins.loadPluginClass("plug.Missing"));
    }
}
