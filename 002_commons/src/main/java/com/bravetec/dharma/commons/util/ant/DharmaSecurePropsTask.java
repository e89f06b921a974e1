/*
 * Merges nested prop name/value pairs into a properties file that is read and written through
 * EncryptionUtils with the default encryption service. Ant calls init, which creates the service
 * and an empty Properties, then addProp once per nested element and setFile for the attribute.
 * Execute loads any existing entries, overlays the pairs and stores the full set back.
 */
package com.bravetec.dharma.commons.util.ant;

import com.bravetec.dharma.commons.security.EncryptionUtils;
import com.bravetec.dharma.commons.security.EncryptorFactory;
import com.bravetec.dharma.commons.security.IEncryptionService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.DataType;

/**
 * ANT Task to install/update secured properties file.
 */
public class DharmaSecurePropsTask extends Task {

    /**
     * Kept in the order Ant adds them, so of two pairs with the same name the later one wins.
     */
    List<Prop> pairs = new ArrayList<Prop>();
    private String file;
    private IEncryptionService crypt;
    /**
     * Created in init and never cleared, so a second execute on the same instance starts from what
     * the first left.
     */
    private Properties props;

    /**
     * Meant to collect name value pairs in the ant task.
     */
    public static class Prop extends DataType {
        /**
         * A pair missing its name or value makes props.put throw NullPointerException, since
         * Properties rejects null keys and values.
         */
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.tools.ant.Task#init()
     */
    @Override
    public void init() throws BuildException {
        super.init();
        crypt = EncryptorFactory.getDefaultEncryptionServ();
        props = new Properties();
    }

    public void addProp(Prop pair) {
        pairs.add(pair);
    }

    public void setFile(String file) {
        this.file = file;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.tools.ant.Task#execute()
     */
    @Override
    public void execute() throws BuildException {
        super.execute();
        if (null == file) {
            throw new BuildException("file is null.");
        }
        File fileObj = new File(file);
        if (fileObj.exists()) {
            try {
                // Loaded with the same service used for storing, so existing entries survive and
                // the task only adds or replaces.
                Properties existing = EncryptionUtils.loadSecureProps(fileObj, crypt);
                props.putAll(existing);
            } catch (IOException e) {
                throw new BuildException(e);
            }
        } else {
            try {
                // A false return, such as when the file appeared in the meantime, is treated as a
                // failure.
                if (!fileObj.createNewFile()) {
                    throw new BuildException("Cannot create file " + file);
                }
            } catch (IOException e) {
                throw new BuildException(e);
            }
        }

        // Applied after the existing content, so nested values override entries of the same name
        // already in the file.
        for (Prop pair : pairs) {
            props.put(pair.getName(), pair.getValue());
        }

        try {
            // Rewrites the file with the merged set, old entries included.
            EncryptionUtils.storeSecureProps(fileObj, crypt, props);
        } catch (IOException e) {
            throw new BuildException(e);
        }
    }
}
