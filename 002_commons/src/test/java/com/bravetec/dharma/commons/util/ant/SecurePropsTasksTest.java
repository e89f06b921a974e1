/*
 * Runs two Ant tasks outside a build by giving each a fresh Project, calling init and then
 * execute, and reading the file it wrote. DharmaSecurePropsTask writes properties that
 * EncryptionUtils.loadSecureProps decrypts. DharmaDezPropTask writes one property whose value the
 * default encryption service decrypts. The test also covers the null-file error, a key given by a
 * system property, and how ProxyInformation shows its password.
 */
package com.bravetec.dharma.commons.util.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.bravetec.dharma.commons.http.axis.ProxyInformation;
import com.bravetec.dharma.commons.security.EncryptionUtils;
import com.bravetec.dharma.commons.security.EncryptorFactory;
import com.bravetec.dharma.commons.security.IEncryptionService;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecurePropsTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void runSecureProps(String file, String name, String value) {
        DharmaSecurePropsTask task = new DharmaSecurePropsTask();
        // The project must be set before init and execute, as an Ant task normally gets it from
        // the build.
        task.setProject(new Project());
        task.init();
        task.setFile(file);
        DharmaSecurePropsTask.Prop prop = new DharmaSecurePropsTask.Prop();
        prop.setName(name);
        prop.setValue(value);
        task.addProp(prop);
        task.execute();
    }

    @Test
    public void tasksWriteEncryptedProperties() throws Exception {
        IEncryptionService crypt = EncryptorFactory.getDefaultEncryptionServ();
        File secure = new File(tmp.getRoot(), "secure.properties");
        runSecureProps(secure.getPath(), "user", "joe");
        // Both values are read back after two separate runs, so the second run adds to the file
        // and does not replace the first entry.
        runSecureProps(secure.getPath(), "password", "s3cret");
        Properties props = EncryptionUtils.loadSecureProps(secure, crypt);
        assertEquals("joe", props.getProperty("user"));
        assertEquals("s3cret", props.getProperty("password"));

        File dez = new File(tmp.getRoot(), "dez.properties");
        DharmaDezPropTask task = new DharmaDezPropTask();
        task.setProject(new Project());
        task.init();
        task.setKey("db.password");
        task.setValue("pa=ss");
        task.setFile(dez.getPath());
        task.execute();
        // The file loads as an ordinary properties file, and only its value is ciphertext. The "="
        // in "pa=ss" survives the round trip.
        Properties plain = new Properties();
        try (FileInputStream in = new FileInputStream(dez)) {
            plain.load(in);
        }
        assertEquals("pa=ss", crypt.decrypt(plain.getProperty("db.password")));

        try {
            runSecureProps(null, "a", "b");
            // AssertionError is not a BuildException, so it escapes the catch if no error is
            // thrown.
            throw new AssertionError("a missing file was accepted");
        } catch (BuildException expected) {
            assertEquals("file is null.", expected.getMessage());
        }

        // With this property set the task encrypts with the given key, so reading the file needs a
        // service built from the same key.
        System.setProperty("dharma.encryption.key", "site key");
        try {
            File site = new File(tmp.getRoot(), "site.properties");
            runSecureProps(site.getPath(), "user", "ann");
            assertEquals("ann", EncryptionUtils.loadSecureProps(site, EncryptorFactory.getDefaultEncryptionServ("site key")).getProperty("user"));
        } finally {
            // The property is cleared even on failure, so later uses of the default service are
            // not affected by it.
            System.clearProperty("dharma.encryption.key");
        }

        ProxyInformation proxy = new ProxyInformation("127.0.0.1", "joe", "pw", 3128, ProxyInformation.ProxyType.GENERIC_PROXY);
        assertEquals("pw", proxy.getPassword());
        // getPassword returns the plain password, but toString must not end with it.
        assertFalse(proxy.toString().endsWith("Password: pw"));
        assertNull(new ProxyInformation().getPassword());
    }
}
