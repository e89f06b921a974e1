/*
 * Builds a class loader over each .jar file in one directory and loads plugin classes by name
 * through it. The constructor scans at once through initPlugins(). When the directory cannot be
 * listed, the loader stays null and loadPluginClass() uses the thread context class loader
 * instead. The plugin loader has this class's own loader as its parent, so that loader is asked
 * first.
 */
package com.bravetec.dharma.commons.util;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PluginManager {

    private transient Log _log = LogFactory.getLog(getClass());
    private ClassLoader pluginLoader;
    private String pluginDirectory;
    
    public PluginManager(String pluginDirectory) {
        this.pluginDirectory = pluginDirectory;
        initPlugins();
    }

    public void initPlugins() {

        _log.info("Loading plugins from: " + pluginDirectory);

        File f = new File(pluginDirectory);
        // list() returns null when the path is not a directory. An empty directory instead gives
        // an empty array, which yields a loader with no URLs rather than a null loader.
        String[] jars =  f.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".jar");
            }
        });
        if(jars == null) {
            _log.info("No plugins directory found.  Plugins will be loaded using the thread context classloader");
            return;
        }

        List<URL> urlList = new ArrayList<URL>();
        for(String jarPath : jars) {
            try {
                String path = pluginDirectory + System.getProperty("file.separator") + jarPath;
                URL jarUrl = FileUtils.buildFileURL(path);
                urlList.add(jarUrl);
                _log.info("Adding plugin: " + jarUrl);
            } catch (MalformedURLException me) {
                _log.warn("unable to load jar " + pluginDirectory + "/" + jarPath);
            }
        }

        URL[] urls = (URL[]) (URL[]) urlList.toArray(new URL[urlList.size()]);
        // Each call builds a fresh loader and replaces the previous one.
        pluginLoader = new URLClassLoader(urls, this.getClass().getClassLoader());
    }

    /**
     * Returns null after logging on any failure, including a missing class or a linkage error, so
     * callers must check the result.
     */
    public Class loadPluginClass(String name){ 
        Class pluginClass = null; 
        try {  
            if (pluginLoader == null) {    
                pluginClass = Thread.currentThread().getContextClassLoader().loadClass(name);
            } else {
                pluginClass = pluginLoader.loadClass(name);
            }
         } catch (Throwable e) {   
            _log.error("Failed to load plugin class: "  + name + ", reason: " + e);  
         }  
        return pluginClass; 
    }
}
