/*
 * Drives a ShellSimulator over the shell channel held in a ChannelShellWrapper, and never connects
 * or disconnects that channel itself. createChannel ignores the session it is given, points the
 * simulator at the wrapped channel's streams and reads the timeout from the bindings. process then
 * runs the simulator for that timeout and returns null.
 */
package com.bravetec.content.actions.ssh;

import com.bravetec.dharma.commons.security.ssh.SSHChannelProcessor;
import com.bravetec.dharma.commons.security.ssh.SSHOperationResult;
import com.bravetec.dharma.commons.util.StringUtils;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.opsware.pas.content.commons.shell.simulator.ShellSimulator;

import java.io.IOException;
import java.util.Map;

public class SSHCachedShellChannelProcessor extends SSHChannelProcessor {

    protected ShellSimulator simulator;
    protected ChannelShellWrapper channelWrap;
    /**
     * Set only in createChannel, so process must be called after it.
     */
    protected long timeout;
    
    public SSHCachedShellChannelProcessor(
            ShellSimulator simulator,
            ChannelShellWrapper channelWrap) {
        if (null == simulator) {
            throw new IllegalArgumentException(
                    "null ssh shell simulator");
        }
        this.simulator = simulator;

        if (null == channelWrap) {
            throw new IllegalArgumentException(
                    "null ssh shell channel");
        }
        this.channelWrap = channelWrap;
    }

    @Override
    public void createChannel(Session session,
            Map bindings)
            throws JSchException, IOException {
        // attach the simulator to the cached shell channel
        simulator.setStreams(
                channelWrap.getChannel().getInputStream(),
                channelWrap.getChannel().getOutputStream());
        timeout = getSessTimeout(bindings);
    }

    @Override
    public SSHOperationResult process() throws JSchException {
        simulator.run(timeout);
        return null;
    }
    
    /**
     * Reads the "Timeout" string binding written by SSHCachedShellImpl.bindOperation. A missing or
     * blank value, or one that is not a whole number, falls back to SSHShell.OP_DEFAULT_TIMEOUT.
     * For example, "5000" gives 5000 and "5s" gives the default.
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
