/*
 * Lists the classes directly in one package that can be assigned to a given type. find first
 * collects ".class" resource names from every class-path root holding the package, through
 * addClassNames for jars and directories. Only then does it load them, skipping excluded names and
 * any class that fails to load.
 */
package com.bravetec.dharma.commons.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * Finds the classes of one package (not its sub-packages) on the class path, in directories
 * and jars.
 */
public class ClassUtils {

    private static final Logger _log = Logger.getLogger(ClassUtils.class);

    public static List<Class<?>> find(String packageName, Class<?> assignableTo) {
        return find(packageName, assignableTo, Collections.<String>emptySet());
    }

    public static List<Class<?>> find(String packageName, Class<?> assignableTo, Set<String> excluded) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        String path = packageName.replace('.', '/');
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's loader when the thread has no context loader, so one loader
        // both finds the resources and loads the classes.
        if (loader == null)
            loader = ClassUtils.class.getClassLoader();
        try {
            List<String> names = new ArrayList<String>();
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements())
                addClassNames(urls.nextElement(), path, names);
            for (String name : names) {
                // Cutting the 6 characters of ".class" and swapping slashes turns
                // "com/x/Foo.class" into "com.x.Foo"; nested classes appear as "com.x.Foo$Bar".
                String className = name.substring(0, name.length() - 6).replace('/', '.');
                if (excluded.contains(className))
                    continue;
                try {
                    // Passing false keeps static initializers from running; Throwable is caught
                    // because a class with missing dependencies can throw errors such as
                    // NoClassDefFoundError.
                    Class<?> c = Class.forName(className, false, loader);
                    if (assignableTo.isAssignableFrom(c))
                        classes.add(c);
                } catch (Throwable t) {
                    _log.debug("Cannot load " + className, t);
                }
            }
        } catch (IOException e) {
            _log.warn("Cannot scan package " + packageName, e);
        }
        return classes;
    }

    // adds "pkg/Name.class" for each class file directly in the package
    private static void addClassNames(URL url, String path, List<String> names) throws IOException {
        URLConnection conn = url.openConnection();
        if (conn instanceof JarURLConnection) {
            // Without caches the connection gives its own JarFile, which can be closed below
            // without affecting other users of that jar URL.
            conn.setUseCaches(false);
            JarFile jar = ((JarURLConnection) conn).getJarFile();
            try {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    // For path "com/x", "com/x/Foo.class" is kept while "com/x/y/Bar.class" is
                    // dropped because another '/' follows the prefix.
                    if (name.startsWith(path + "/") && name.endsWith(".class")
                            && name.indexOf('/', path.length() + 1) < 0)
                        names.add(name);
                }
            } finally {
                jar.close();
            }
        } else if ("file".equals(url.getProtocol())) {
            File[] files;
            try {
                files = new File(url.toURI()).listFiles();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            if (files != null) {
                for (File f : files) {
                    // isFile skips sub-folders, so sub-packages stay out; URLs of other protocols
                    // add no names.
                    if (f.isFile() && f.getName().endsWith(".class"))
                        names.add(path + "/" + f.getName());
                }
            }
        }
    }
}
