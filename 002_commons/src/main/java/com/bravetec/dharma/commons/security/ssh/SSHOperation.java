/*
 * Runs one SSH operation in a fixed order: the subclass builds a bindings map, the session creator
 * connects with it, and the channel processor opens its channel on that session and produces the
 * result. The same map reaches both steps.
 */
package com.bravetec.dharma.commons.security.ssh;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.Dharma;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.util.Map;

/**
 * One SSH operation: binds its settings, opens a session, runs a channel on it and disconnects.
 */
public abstract class SSHOperation<S extends SSHSessionCreator, C extends SSHChannelProcessor> {

    protected S sessCreator;
    protected C channelProc;

    public SSHOperation(S sessCreator, C channelProc) {
        this.sessCreator = sessCreator;
        this.channelProc = channelProc;
    }

    protected abstract Map bindOperation();

    public SSHOperationResult exec() throws JSchException, IOException {
        Map bindings = bindOperation();
        Session session = sessCreator.createSession(bindings);
        if (null == session) {
            throw new DharmaException(Dharma.msg("Dharma.security.ssh.SSHOperation.CreationError"));
        }
        try {
            channelProc.createChannel(session, bindings);
            return channelProc.process();
        } finally {
            // Placed in finally so the session is disconnected whether opening the channel and
            // processing succeed or fail.
            session.disconnect();
        }
    }
}
