/*
 * Returns the one Session given at construction for every call and ignores the bindings, so all
 * operations using this creator share that Session object.
 */
package com.bravetec.content.actions.ssh;

import com.bravetec.dharma.commons.security.ssh.SSHSessionCreator;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.Map;

public class SSHCachedSessionCreator implements SSHSessionCreator {

    protected Session session;
    
    public SSHCachedSessionCreator(Session session) {
        this.session = session;
    }

    @Override
    public Session createSession(Map bindings) throws JSchException {
        return session;
    }
}
