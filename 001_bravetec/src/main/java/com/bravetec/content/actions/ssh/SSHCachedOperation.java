/*
 * Runs an SSH operation over a session and channel handed over by its collaborators instead of
 * opening new ones. exec builds the bindings map with the subclass's bindOperation, asks the
 * session creator for a session, then has the channel processor attach to that session and process
 * it. It returns whatever the processor returns.
 */
package com.bravetec.content.actions.ssh;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.security.ssh.SSHChannelProcessor;
import com.bravetec.dharma.commons.security.ssh.SSHOperation;
import com.bravetec.dharma.commons.security.ssh.SSHOperationResult;
import com.bravetec.dharma.commons.security.ssh.SSHSessionCreator;
import com.bravetec.dharma.commons.util.Dharma;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.util.Map;

public abstract class SSHCachedOperation<
            SessCreatorT extends SSHSessionCreator, 
            ChannelProcessorT extends SSHChannelProcessor> 
extends SSHOperation {

    public SSHCachedOperation(SSHSessionCreator sessCreator,
            SSHChannelProcessor channelProc) {
        super(sessCreator, channelProc);
    }

    @Override
    public SSHOperationResult exec() throws JSchException, IOException {
        Map bindings = bindOperation();
        final Session session = sessCreator.createSession(bindings);
        // A null session fails with a DharmaException, with a message looked up by key, before any
        // channel work starts.
        if (null == session) {
            throw new DharmaException(
                    Dharma.msg("Dharma.security.ssh.SSHOperation.CreationError"));
        }
        
        // the cached session and channel stay open after the operation
        SSHOperationResult res = null;
        // createChannel must run before process, because the processor takes its streams and
        // timeout from the bindings in that call.
        channelProc.createChannel(session, bindings);
        res = channelProc.process();
        return res;
    }

}
