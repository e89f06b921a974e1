package com.bravetec.dharma.commons.security.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Against sshd on 127.0.0.1:2222 with the test user that .ci/run creates. */
public class SSHExecChannelProcessorTest {

    private static SSHOperationResult exec(final String command, final String timeout) throws Exception {
        return new SSHOperation<DefaultSSHSessionCreator, SSHExecChannelProcessor>(
                new DefaultSSHSessionCreator(), new SSHExecChannelProcessor()) {
            @Override
            protected Map bindOperation() {
                Map<String, Object> bindings = new HashMap<String, Object>();
                bindings.put("Host", System.getProperty("ssh.test.host", "127.0.0.1"));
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
        SSHOperationResult result = exec("echo out; echo err >&2; exit 3", "10000");
        assertEquals(3, result.getCodeInt());
        assertEquals("out\n", result.getOutput());
        assertEquals("err\n", result.getError());
        assertFalse(result.isTimedOut());
        assertTrue(exec("sleep 5", "500").isTimedOut());
    }
}
