/*
 * Runs commands on an sshd through SSHOperation, using DefaultSSHSessionCreator and
 * SSHExecChannelProcessor. The host, port, user and password come from system properties, with
 * defaults for a local test server. The tests check the exit code, the stdout and stderr capture
 * and the timeout flag, and that a host whose key is not known is refused.
 */
package com.bravetec.dharma.commons.security.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.JSchException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Against sshd on 127.0.0.1:2222 with the test user that .ci/run creates. */
public class SSHExecChannelProcessorTest {

    /**
     * A new empty folder is made for each test, and the refusal test uses it as the home
     * directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a one-off SSHOperation whose bindOperation returns the connection settings, the
     * command and the timeout as a map keyed by name, and then runs it with exec.
     */
    private static SSHOperationResult exec(final String command, final String timeout) throws Exception {
        return new SSHOperation<DefaultSSHSessionCreator, SSHExecChannelProcessor>(
                new DefaultSSHSessionCreator(), new SSHExecChannelProcessor()) {
            @Override
            protected Map bindOperation() {
                Map<String, Object> bindings = new HashMap<String, Object>();
                bindings.put("Host", System.getProperty("ssh.test.host", "127.0.0.1"));
                // Integer.getInteger falls back to 2222 when the property is missing or not a
                // number.
                bindings.put("Port", Integer.getInteger("ssh.test.port", 2222));
                bindings.put("User", System.getProperty("ssh.test.user", "sshtest"));
                bindings.put("Password", System.getProperty("ssh.test.password", "sshtest"));
                bindings.put("Command", command);
                bindings.put("Timeout", timeout);
                return bindings;
            }
        }.exec();
    }

    @Test
    public void runsCommandAndTimesOut() throws Exception {
        // The script writes one line to each stream and exits with 3, so a single run checks all
        // three results.
        SSHOperationResult result = exec("echo out; echo err >&2; exit 3", "10000");
        assertEquals(3, result.getCodeInt());
        assertEquals("out\n", result.getOutput());
        assertEquals("err\n", result.getError());
        assertFalse(result.isTimedOut());
        // A timeout of "500" against a 5-second sleep must time out, which means the timeout is
        // read as milliseconds.
        assertTrue(exec("sleep 5", "500").isTimedOut());
    }

    @Test
    public void refusesHostWhoseKeyIsNotKnown() throws Exception {
        String home = System.getProperty("user.home");
        // With user.home pointing at an empty folder there is no known_hosts file to find, so the
        // connection is expected to fail with JSch's UnknownHostKey message.
        System.setProperty("user.home", tmp.getRoot().getPath());
        try {
            exec("true", "10000");
            fail("a host missing from known_hosts was accepted");
        } catch (JSchException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("UnknownHostKey"));
        } finally {
            // user.home is JVM-wide, so it is restored even when the test fails.
            System.setProperty("user.home", home);
        }
    }
}
