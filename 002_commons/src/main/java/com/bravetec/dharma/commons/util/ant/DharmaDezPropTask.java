/*
 * Encrypts the value attribute with the default encryption service and, when a file is given,
 * merges the result under the key into a plain properties file. Ant calls init to obtain the
 * service, then the setters with the task's attributes, then execute. Execute checks both
 * attributes, encrypts, and if there is a file reads its existing entries, adds the new one and
 * rewrites the whole file.
 */
package com.bravetec.dharma.commons.util.ant;

import com.bravetec.dharma.commons.security.EncryptorFactory;
import com.bravetec.dharma.commons.security.IEncryptionService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * ANT Task that encrypts a value and optionally stores it under the given key
 * in a properties file.
 */
public class DharmaDezPropTask extends Task {

    /**
     * Set in init; execute depends on init having run first on the same instance.
     */
    private IEncryptionService _crypt;
    /**
     * The result of the last encryption, stored in the file both as the entry's value and inside
     * the header comment.
     */
    private String _ret;

    private String key;
    private String value;
    private String file;

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.tools.ant.Task#init()
     */
    @Override
    public void init() throws BuildException {
        super.init();
        _crypt = EncryptorFactory.getDefaultEncryptionServ();
    }

    public void setValue(String val) {
        this.value = val;
    }

    public void setFile(String file) {
        this.file = file;
    }

    /**
     * @param key
     *            the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.tools.ant.Task#execute()
     */
    @Override
    public void execute() throws BuildException {
        super.execute();
        if (null == value) {
            throw new BuildException("value is null.");
        }
        // The key is required even when no file is given and it would go unused.
        if (null == key) {
            throw new BuildException("key is null.");
        }

        _ret = _crypt.encrypt(value);

        // Without a file, the encrypted value is only kept in _ret.
        if (null == file) {
            return; // no file to write the results to
        }
        File fil = new File(file);
        // An empty new file lets the FileInputStream below open it and load zero properties.
        if (!fil.exists()) {
            try {
                fil.createNewFile();
            } catch (IOException e) {
                throw new BuildException(e);
            }
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new BuildException(e);
        }
        Properties props = new Properties();
        try {
            props.load(in); // load existing content if any

            // now add the new entry
            in.close();
            in = null;
            // The reader was closed and cleared just above, before the same path is reopened for
            // writing, so finally skips it; an existing entry with this key is replaced.
            props.put(key, _ret);

            // Opening the output truncates the file; store then writes every loaded entry plus the
            // new one, but comments and line order from the old file are not kept.
            out = new FileOutputStream(file);
            props.store(out, "encypted val is:" + _ret);
        } catch (IOException e) {
            throw new BuildException(e);
        } finally {
            // Close errors are swallowed so they don't hide a BuildException already thrown from
            // the try block.
            if (null != in) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {
                }
            }
            if (null != out) {
                try {
                    out.close();
                    out = null;
                } catch (IOException e) {
                }
            }
        }
    }
}
