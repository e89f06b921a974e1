package com.bravetec.content.actions.ssh;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/*
 * Wrapper around a ChannelShell, used in conjunction with SSHShell.
 * It allows the ChannelShell to be cleaned up and disconnects both
 * the Channel and its Session. The calling program is responsible
 * for unbinding the ChannelShellWrapper from the session context and
 * destroying it.
 */
public class ChannelShellWrapper {

    private ChannelShell channel;

    public ChannelShellWrapper(ChannelShell channel) {
        this.channel = channel;
    }

    public ChannelShell getChannel() {
        return this.channel;
    }

    /*
     * Disconnects session and the channel
     */
    public void destroy() throws JSchException {
        // The channel is disconnected before its session. Each step is skipped if that part is
        // already down, so a second destroy call does nothing more.
        Session sessionToClose = channel.getSession();
        if (channel.isConnected()) {
            channel.disconnect();
        }

        if (sessionToClose.isConnected()) {
            sessionToClose.disconnect();
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Runs when the garbage collector finalizes an unreferenced wrapper, which closes the
        // channel and session even if destroy was never called.
        this.destroy();
        super.finalize();
    }
}
