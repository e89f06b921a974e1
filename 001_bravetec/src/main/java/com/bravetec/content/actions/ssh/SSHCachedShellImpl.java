/*
 * Runs a shell command over an existing, cached ChannelShellWrapper. The public constructor gives
 * the wrapper's session to the session creator and the wrapper itself to the channel processor.
 * bindOperation copies the command, timeout, host, port, user, password, private key file and
 * Kerberos tickets from the ActionRequest into a string-keyed map, failing early when the command,
 * host or user is missing. The channel processor reads only the "Timeout" entry back.
 */
package com.bravetec.content.actions.ssh;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.CollectionUtils;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.util.ActionRequestUtils;
import com.jcraft.jsch.JSchException;
import com.opsware.pas.content.commons.shell.simulator.ShellSimulator;
import com.opsware.pas.content.commons.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.kerberos.KerberosTicket;

public class SSHCachedShellImpl 
extends SSHCachedOperation<SSHCachedSessionCreator, SSHCachedShellChannelProcessor> {

    protected ActionRequest actionRequest;

    public SSHCachedShellImpl(final ShellSimulator simulator,
            ActionRequest actionRequest, ChannelShellWrapper cachedChannel) throws JSchException { 
        // this() has to come first, so the collaborators are built before actionRequest is
        // checked; a null cachedChannel throws NullPointerException here.
        this(new SSHCachedSessionCreator(cachedChannel.getChannel().getSession()), 
                new SSHCachedShellChannelProcessor(simulator,
                        cachedChannel));
        
        if (null == actionRequest) {
            throw new IllegalArgumentException(
                    "no action request");
        }
        this.actionRequest = actionRequest;
    }

    /**
     * @param sessCreator
     * 
     * @param channelProc
     */
    protected SSHCachedShellImpl(SSHCachedSessionCreator sessCreator,
            SSHCachedShellChannelProcessor channelProc) {
        super(sessCreator, channelProc);
    }

    @Override
    protected Map bindOperation() {
        Map result = new HashMap();

        final String cmd = StringUtils.resolve(actionRequest, SSHShell.COMMAND, "");
        if (com.bravetec.dharma.commons.util.StringUtils.isBlank(cmd)) {
            throw new DharmaException("command not specified");
        }
        result.put("Command", cmd);
        
        // Going through RequestUtil means a negative or non-numeric timeout input throws
        // RuntimeException here. The value is stored as a string because
        // SSHCachedShellChannelProcessor casts the binding to String.
        final long timeout = RequestUtil.getTimeout(actionRequest);
        result.put("Timeout", Long.toString(timeout));
        
        String hostname = ActionRequestUtils.resolveStringParam(actionRequest, SSHShell.HOST);
        if (com.bravetec.dharma.commons.util.StringUtils.isEmpty(hostname)) {
            throw new DharmaException("hostname not specified");
        }
        // drop a trailing port separator
        if (hostname.endsWith(":")) {
            // Only one trailing colon is removed: "myhost:" becomes "myhost", while "myhost:22" is
            // left as it is.
            hostname = hostname.substring(0, hostname.length() - 1);
        }
        
        String port = ActionRequestUtils.resolveStringParam(actionRequest, SSHShell.PORT);
        // -1 stands for no port given. A non-numeric port makes Integer.parseInt throw
        // NumberFormatException. Unlike the other entries, Port is stored as an Integer.
        int integerPort = -1;
        if (port != null && !port.equalsIgnoreCase("")) {
            integerPort = Integer.parseInt(port);
        }
        
        result.put("Host", hostname);
        result.put("Port", integerPort);
        
        String username = ActionRequestUtils.resolveStringParam(actionRequest,
                SSHShell.USERNAME);
        if (com.bravetec.dharma.commons.util.StringUtils.isBlank(username)) {
            throw new DharmaException("username not specified");
        }
        result.put("User", username);

        // The password is stored as resolved, with no check, so it may be null or empty.
        String password = ActionRequestUtils.resolveStringParam(actionRequest,
                SSHShell.PASSWORD);
        result.put("Password", password);

        // The "private key file" input is overridden by SSHShell.PK_FILE when that one is
        // non-blank. PKFile is added only when the chosen value is non-blank.
        String pkfile = "";
        pkfile = com.bravetec.dharma.commons.util.StringUtils.trim(ActionRequestUtils.resolveStringParam(actionRequest,
                "private key file"));
        final String namedPkfile = com.bravetec.dharma.commons.util.StringUtils.trim(ActionRequestUtils.resolveStringParam(actionRequest,
                SSHShell.PK_FILE));
        if (!com.bravetec.dharma.commons.util.StringUtils.isBlank(namedPkfile)) {
            pkfile = namedPkfile;
        }
        if (!com.bravetec.dharma.commons.util.StringUtils.isBlank(pkfile)) {
            result.put("PKFile", pkfile);
        }

        // KrbTickets is put in the map only when tickets were found, so the key is absent
        // otherwise.
        final Collection<KerberosTicket> tickets = ActionRequestUtils
                .collectKerberosTicketsFromPassword(actionRequest);
        if (!CollectionUtils.isEmpty(tickets)) {
            // populate the Kerberos tickets
            result.put("KrbTickets", tickets);
        }

        return result;
    }
}
