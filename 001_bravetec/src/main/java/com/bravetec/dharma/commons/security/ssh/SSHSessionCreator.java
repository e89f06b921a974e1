package com.bravetec.dharma.commons.security.ssh;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.Map;

/**
 * Creates an SSH session from a map of properties.
 */
public interface SSHSessionCreator {

    /**
     * Implementations signal a session that cannot be built from the given properties with
     * JSchException.
     */
    Session createSession(@SuppressWarnings("rawtypes") Map properties)
        throws JSchException;

}
