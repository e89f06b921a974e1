/*
 * Runs the SSHShell action end to end against a live SSH server. It first checks that the action
 * template lists the expected parameters, then runs a short expect/send script on a new
 * connection. Next it checks that a wrong password fails with the server's message. Last, it runs
 * the script on a shell channel stored in the session context under an id, which the action uses
 * instead of signing in.
 */
package com.bravetec.content.actions.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravetec.webservices.extensions.java.interfaces.ISessionContext;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.bravetec.webservices.extensions.java.util.ActionRunner;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Against sshd on 127.0.0.1:2222 with the test user that .ci/run creates. */
public class SSHShellTest {

    /**
     * Host, port, user and password can each be overridden with a system property, so the test can
     * point at another server.
     */
    private static final String HOST = System.getProperty("ssh.test.host", "127.0.0.1");
    private static final int PORT = Integer.getInteger("ssh.test.port", 2222);
    private static final String USER = System.getProperty("ssh.test.user", "sshtest");
    private static final String PASSWORD = System.getProperty("ssh.test.password", "sshtest");
    /**
     * The sent line echoes v$((6*7)), which a shell expands to v42, so finding v42 shows that the
     * shell evaluated the command and did not just echo the typed text.
     */
    private static final String SCRIPT = "expect \\$ $\nsend echo v$((6*7))\nexpect v42";

    private static ActionResult run(ISessionContext context, String password, String sessionId) throws Exception {
        ActionRequest request = new ActionRequest();
        request.add("host", HOST + ":" + PORT);
        request.add("username", USER);
        request.add("password", password);
        // With a session id, the script starts after its first newline, so only the send and the
        // final expect lines run on the cached channel.
        request.add("command", sessionId == null ? SCRIPT : SCRIPT.substring(SCRIPT.indexOf('\n') + 1));
        request.add("sessionId", sessionId);
        return ActionRunner.run(new SSHShell(), request, context);
    }

    @Test
    public void runsScriptOverNewAndCachedChannels() throws Exception {
        assertTrue(new SSHShell().getActionTemplate().getParameters().keySet().containsAll(Arrays.asList("host",
                "port", "username", "password", "privateKeyFile", "command", "timeout", "readTimeout",
                "matchTimeout", "sleepLength", "characterDelay", "characterSet", "newlineCharacters", "sessionId")));
        Map<String, Object> context = new HashMap<String, Object>();
        // context::get turns the map into an ISessionContext, so entries put into the map later
        // are visible to later runs.
        ActionResult result = run(context::get, PASSWORD, null);
        assertEquals(SSHShell.PASSED, result.getReturnCode());
        assertTrue(result.getParameters().get("returnResult").toString().contains("v42"));
        // On success, returnResult and STDOUT must carry the same text.
        assertEquals(result.getParameters().get("returnResult"), result.getParameters().get("STDOUT"));

        result = run(context::get, "wrong", null);
        assertEquals(SSHShell.FAILED, result.getReturnCode());
        assertEquals("Auth fail", result.getParameters().get("returnResult"));

        Session session = new JSch().getSession(USER, HOST, PORT);
        session.setPassword(PASSWORD);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect();
        ChannelShell channel = (ChannelShell) session.openChannel("shell");
        channel.connect();
        ChannelShellWrapper cached = new ChannelShellWrapper(channel);
        context.put("shell1", cached);
        // the cached channel is already signed in, so the wrong password does not matter
        result = run(context::get, "wrong", "shell1");
        assertEquals(SSHShell.PASSED, result.getReturnCode());
        assertTrue(result.getParameters().get("STDOUT").toString().contains("v42"));
        // The action must leave the cached channel connected; the test ends it itself through the
        // wrapper's destroy.
        assertTrue(channel.isConnected());
        cached.destroy();
    }
}
