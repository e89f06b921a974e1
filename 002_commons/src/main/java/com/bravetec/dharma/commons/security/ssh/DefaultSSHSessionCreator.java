/*
 * Builds and connects a JSch session from a bindings map, adding a key file when one is given.
 * When Kerberos tickets are bound, the connect runs under a JAAS Subject that holds them. The
 * returned session is already connected, and closing it is left to the caller.
 */
package com.bravetec.dharma.commons.security.ssh;

import com.bravetec.dharma.commons.util.NumberUtils;
import com.bravetec.dharma.commons.util.StringUtils;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * Connects a session from the bindings "Host", "Port" (-1 for 22), "User", "Password", "PKFile"
 * (a private key file), "KrbTickets" (Kerberos tickets for gssapi-with-mic) and "Timeout" (ms,
 * bounding the connect; none or 0 for no bound). The host's key must be in ~/.ssh/known_hosts.
 */
public class DefaultSSHSessionCreator implements SSHSessionCreator {

    public Session createSession(Map bindings) throws JSchException {
        JSch jsch = new JSch();
        String pkFile = (String) bindings.get("PKFile");
        if (!StringUtils.isBlank(pkFile)) {
            jsch.addIdentity(pkFile);
        }
        Integer port = (Integer) bindings.get("Port");
        final Session session = jsch.getSession((String) bindings.get("User"), (String) bindings.get("Host"),
                port == null || port.intValue() == -1 ? 22 : port.intValue());
        session.setPassword((String) bindings.get("Password"));
        jsch.setKnownHosts("~/.ssh/known_hosts");
        // NumberUtils.extractLong reads Timeout as a long, with 0 as its second argument, and the
        // result is narrowed to the int that connect takes.
        final int timeout = (int) NumberUtils.extractLong(bindings.get("Timeout"), 0);
        Collection<?> tickets = (Collection<?>) bindings.get("KrbTickets");
        if (tickets == null) {
            session.connect(timeout);
            return session;
        }
        Subject subject = new Subject();
        // The tickets go into the Subject's private credentials so that the Kerberos login inside
        // connect, run through Subject.doAs, finds them in the current access context.
        subject.getPrivateCredentials().addAll(tickets);
        try {
            Subject.doAs(subject, new PrivilegedExceptionAction<Object>() {
                public Object run() throws JSchException {
                    session.connect(timeout);
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            // run throws only JSchException, so the wrapped cause can be rethrown as one.
            throw (JSchException) e.getException();
        }
        return session;
    }
}
