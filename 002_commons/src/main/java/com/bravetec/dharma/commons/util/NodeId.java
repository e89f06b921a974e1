/*
 * Resolves a per-node identifier for an application context. It prefers the dharma.nodeid system
 * property, then the value stored in a properties file, and otherwise generates a new id and
 * writes it to that file. Both argument constructors set the context and the file or file name,
 * then call init(). init() fills in missing pieces, such as node-default.properties under the home
 * directory. sharedInstance() keeps one instance per JVM, taken from the Spring bean
 * "dharma.NodeId" or built with defaults. load(), save() and setNodeId() all work on the nodeFile
 * field that init() settles.
 */
package com.bravetec.dharma.commons.util;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.net.InetUtil;
import com.bravetec.dharma.commons.util.spring.SpringFrameworkUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileLock;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NodeId {

    private Log _log = LogFactory.getLog(getClass());
    
    private String applicationContext;
    private String nodeFileName;
	
    private String nodeId;
	private File nodeFile;
	
    /**
     * Filled once by sharedInstance() under the class lock and never reset.
     */
    private static NodeId _sharedInstance;
    
    public NodeId() {}
    
    /**
     * A null context is rejected before init(), and the given file is kept as is by init().
     */
    public NodeId(File nodeFile, String applicationContext) {
        if (applicationContext == null) {
            throw new DharmaException(Dharma.msg(
                "Dharma.util.NodeId.NullAppContextError"));
        } 
        this.applicationContext = applicationContext;
        this.nodeFile = nodeFile;
        init();
    }
    
    
    /**
     * A null file name lets init() build node-<context>.properties, for example
     * node-web.properties for context "web".
     */
    public NodeId(String nodeFileName, String applicationContext) {
        if (applicationContext == null) {
            throw new DharmaException(Dharma.msg(
                "Dharma.util.NodeId.NullAppContextError"));
        } 
        this.applicationContext = applicationContext;
        this.nodeFileName = nodeFileName;
        init();
    }
    
    /**
     * Synchronized so that concurrent first callers get one instance. When no Spring bean is
     * found, a no-arg instance is initialised with the "default" context.
     */
    public static synchronized NodeId sharedInstance() {
        if (_sharedInstance == null) {
            _sharedInstance = SpringFrameworkUtil
                .fetchBean("dharma.NodeId",NodeId.class);
            if (_sharedInstance == null) {
                _sharedInstance = new NodeId();
                _sharedInstance.init();
            }
        }
        return _sharedInstance;
    }
    
    public void setApplicationContext(String applicationContext) {
        this.applicationContext = applicationContext;
    }

    public String getApplicationContext() {
        return applicationContext;
    }

    public void setNodeFileName(String nodeFileName) {
        this.nodeFileName = nodeFileName;
    }

    public String getNodeFileName() {
        return nodeFileName;
    }

    /**
     * The order matters: the context must be settled before the file name is derived from it, and
     * the file must be settled before load() or save() use it.
     */
    public void init() {
        if (applicationContext == null) 
            applicationContext = "default";
        // generate default node filename if necessary
        if (nodeFileName == null) 
            nodeFileName = "node" + "-" + applicationContext + ".properties";
        if (nodeFile == null) {
            try {
                nodeFile = new File(HomeUtil.getBravetecHome() + "/" + nodeFileName);
            } catch (DharmaException de) {
                // Used when the home directory cannot be resolved, so the name is resolved against
                // the working directory.
                nodeFile = new File(nodeFileName);
            }
        }
        // An id from the system property wins and is never written to the file.
        String systemNodeId = System.getProperty("dharma.nodeid");
        if (systemNodeId != null) {
            nodeId = systemNodeId;
        } else {
            if (nodeFile.isFile()) {
                load();
            }
            // Also true when the file exists but lacks the dharma.nodeid key, so a new id is
            // generated and the file is overwritten.
            if (nodeId == null) {
                generateDefaultNodeId();
            }
        }
        
        _log.info("Node: " + nodeId);
        
    }

    /**
     * Read errors are logged and leave nodeId unchanged, and the stream is closed in every case.
     */
    private void load() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(nodeFile);
            Properties props = new Properties();
            props.load(fis);
            nodeId = props.getProperty("dharma.nodeid");
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            _log.error("Unable to open node file " 
                    + nodeFile.getPath() + "with lock", e);
        } finally {
            Dharma.close(fis);
        }
    }
    
    /**
     * For example, context "web" on host "box1" gives web-box1-<uuid>, which is saved at once so
     * that later starts reuse it.
     */
    private void generateDefaultNodeId() {
        StringBuffer nodeIdBuf = new StringBuffer();
        if (applicationContext != null) {
            nodeIdBuf.append(applicationContext).append("-");
        }
        nodeIdBuf.append(InetUtil.getLocalHostName())
                 .append("-");
        nodeIdBuf.append(UUIDUtil.getNewUUID().toString());
        nodeId = nodeIdBuf.toString();
        
        save();
    }
    
    /**
     * Writes a comment line and the single dharma.nodeid key. An IOException is only logged, so
     * the in-memory id stays set even when the file is not updated.
     */
    private void save() {
        FileOutputStream fos = null;
        BufferedWriter bos = null;
        try {
            fos = new FileOutputStream(nodeFile);
            bos = new BufferedWriter(new OutputStreamWriter(fos));
            // An exclusive lock, held only while the lines are written and flushed.
            FileLock lock = fos.getChannel().lock();
            try {
                bos.write("# Do not delete - Unique node ID for " 
                    + applicationContext + "\n");
                bos.write("dharma.nodeid" + "=" + nodeId);
                bos.flush();
            } finally {
                lock.release();
            }
        } catch (IOException e) {
            _log.error("Unable to persist node file " + nodeFile);
        } finally {
            Dharma.close(bos);
            Dharma.close(fos);
        }
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Persists immediately, so it relies on nodeFile having been set by init().
     */
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
        save();
    }

  
}
