/*
 * Runs a ShellSimulator over a new "shell" channel opened on the given session, for one operation.
 * createChannel opens the channel, attaches the simulator to its streams and reads the timeout
 * from the bindings. process connects the channel, runs the simulator, then disconnects the
 * channel while leaving the session open, and returns null.
 */
package com.bravetec.content.actions.ssh;

import com.bravetec.dharma.commons.security.ssh.SSHChannelProcessor;
import com.bravetec.dharma.commons.security.ssh.SSHOperationResult;
import com.bravetec.dharma.commons.util.StringUtils;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.opsware.pas.content.commons.shell.simulator.ShellSimulator;

import java.io.IOException;
import java.util.Map;

public class SSHShellChannelProcessor extends SSHChannelProcessor {

    public static final String CHANNELTYPE = "shell";
    protected ShellSimulator simulator;
    protected ChannelShell channel;
    protected long timeout;
    
    public SSHShellChannelProcessor(ShellSimulator simulator) {
        if (null == simulator) {
            throw new IllegalArgumentException(
                    "null ssh shell simulator");
        }
        this.simulator = simulator;
    }

    @Override
    public void createChannel(Session session,
            Map bindings)
            throws JSchException, IOException {
        // Opening does not connect the channel; the streams are taken here and the connect happens
        // in process.
        channel = (ChannelShell) session.openChannel(CHANNELTYPE);
        // attach the simulator to the shell channel
        simulator.setStreams(
                channel.getInputStream(),
                channel.getOutputStream());
        timeout = getSessTimeout(bindings);
    }

    @Override
    public SSHOperationResult process() throws JSchException {
        try {
            channel.connect();
            simulator.run(timeout);
        } finally {
            if (channel.isConnected()) {
                channel.disconnect();
            }
        }
        return null;
    }
    
    /**
     * A missing, blank or non-numeric "Timeout" binding gives SSHShell.OP_DEFAULT_TIMEOUT; "2000"
     * gives 2000.
     */
    private long getSessTimeout(Map<?, ?> bindings) {
        long timeout = SSHShell.OP_DEFAULT_TIMEOUT;
        String timeoutStr = (String) bindings.get("Timeout");
        if (!StringUtils.isBlank(timeoutStr)) {
            try {
                timeout = Long.parseLong(timeoutStr);
            } catch (NumberFormatException ignore) {
                timeout = SSHShell.OP_DEFAULT_TIMEOUT;
            }
        }
        return timeout;
    }
}
