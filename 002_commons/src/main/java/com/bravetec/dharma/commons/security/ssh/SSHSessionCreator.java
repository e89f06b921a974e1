package com.bravetec.dharma.commons.security.ssh;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.Map;

/**
 * This interface is used to create the jsch library Session used
 * to setup SSH connections and operations to a host.  
 */
public interface SSHSessionCreator {
	
    /**
     * Method used to create a SSH Session.
     * 
     * @param bindings used to configure the session
     * @return Session
     * @throws JSchException 
     */
    public Session createSession(Map bindings) throws JSchException;
}
