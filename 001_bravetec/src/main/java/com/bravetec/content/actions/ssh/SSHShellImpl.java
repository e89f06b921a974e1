/*
 * Turns an action request into the property map an SSH shell operation is bound with. The two
 * public constructors pick the session creator and channel processor: either a new default
 * session, or the session of an already open channel wrapper being reused. Both then store the
 * request. bindOperation reads command, timeout, host and port, user, password, key file and
 * Kerberos tickets from that request. It throws DharmaException when the command, host or user is
 * missing.
 */
package com.bravetec.content.actions.ssh;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.security.ssh.DefaultSSHSessionCreator;
import com.bravetec.dharma.commons.security.ssh.SSHChannelProcessor;
import com.bravetec.dharma.commons.security.ssh.SSHOperation;
import com.bravetec.dharma.commons.security.ssh.SSHSessionCreator;
import com.bravetec.dharma.commons.util.CollectionUtils;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.util.ActionRequestUtils;
import com.jcraft.jsch.JSchException;
import com.opsware.pas.content.commons.shell.simulator.ShellSimulator;
import com.opsware.pas.content.commons.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.kerberos.KerberosTicket;

/**
 * This subclass of {@link SSHOperation} encapsulates behavior
 * common to all shell implementations.
 */
public class SSHShellImpl
extends SSHOperation<SSHSessionCreator,SSHChannelProcessor> {
    /**
     * Only the public constructors assign this; a subclass using the protected constructor must
     * set it before bindOperation runs.
     */
    protected ActionRequest actionRequest;
	
    public SSHShellImpl(ShellSimulator shellSimulator,ActionRequest actionRequest) {
        this(new DefaultSSHSessionCreator(),new SSHShellChannelProcessor(shellSimulator));
        // The null check has to follow this(...), so the session creator and channel processor
        // already exist when it throws.
        if ( null == actionRequest ) throw new IllegalArgumentException("no action request");
        this.actionRequest = actionRequest;
    }
    
    public SSHShellImpl(ShellSimulator shellSimulator,ActionRequest actionRequest,ChannelShellWrapper channelWrap)
    throws JSchException {
        // Reuses the wrapped channel's existing session; getSession() is what can throw
        // JSchException here.
        this(new SSHCachedSessionCreator(channelWrap.getChannel().getSession()),new SSHCachedShellChannelProcessor(shellSimulator,channelWrap));
        if ( null == actionRequest ) throw new IllegalArgumentException("no action request");
        this.actionRequest = actionRequest;
    }
	
	protected SSHShellImpl(SSHSessionCreator sessCreator, SSHChannelProcessor channelProc) {
		super(sessCreator, channelProc);
	}

	@Override
	protected Map bindOperation() {
		Map result = new HashMap();
		String cmd = StringUtils.resolve(actionRequest, "command", "");
		if(com.bravetec.dharma.commons.util.StringUtils.isBlank(cmd))
			throw new DharmaException("command not specified");
		result.put("Command", cmd);
		// build the timeout property
		long timeout = RequestUtil.getTimeout(actionRequest);
		result.put("Timeout", Long.toString(timeout));
		//build the hostname property
		String hostname = ActionRequestUtils.resolveStringParam(actionRequest, "host");
		// The host is tested with isEmpty, so a whitespace-only host passes, while command and
		// user use isBlank.
		if (com.bravetec.dharma.commons.util.StringUtils.isEmpty(hostname)) {
			throw new DharmaException("hostname not specified");
		}
		// "host:port" (or "[v6]:port") gives the port, which wins over the port input (default 22); a
		// trailing ':' is cut. A non-numeric port throws NumberFormatException.
		Pair<String, Integer> address = RequestUtil.getHostConfiguration(actionRequest, 22);
		result.put("Host", address.getFirst());
		// Port goes in as an Integer, whereas Timeout was stored as a String.
		result.put("Port", address.getSecond());

		//build the user property
		String username = ActionRequestUtils.resolveStringParam(actionRequest, "username");
		if(com.bravetec.dharma.commons.util.StringUtils.isBlank(username))
			throw new DharmaException("username not specified");
		result.put("User", username);
		//build the password property
		String password = ActionRequestUtils.resolveStringParam(actionRequest, "password");
		// Stored without any check, so it may be null or empty.
		result.put("Password", password);
		// the older parameter name "private key file" is resolved first,
		// then replaced by the value of "privateKeyFile" when that is given
		String pkfile = "";
		pkfile = com.bravetec.dharma.commons.util.StringUtils.trim(ActionRequestUtils.resolveStringParam(actionRequest,"private key file"));
		String newPkfile = com.bravetec.dharma.commons.util.StringUtils.trim(ActionRequestUtils.resolveStringParam(actionRequest,"privateKeyFile"));
		if(!com.bravetec.dharma.commons.util.StringUtils.isBlank(newPkfile)) pkfile = newPkfile;
		// Example: "private key file" = " a.pem " and "privateKeyFile" = "" gives PKFile "a.pem";
		// if both are blank, no PKFile key is added.
		if(!com.bravetec.dharma.commons.util.StringUtils.isBlank(pkfile))
			result.put("PKFile", pkfile);
		Collection<KerberosTicket> tickets = ActionRequestUtils.collectKerberosTicketsFromPassword(actionRequest);
		// The KrbTickets key is added only when at least one ticket was collected.
		if(!CollectionUtils.isEmpty(tickets)) {
			result.put("KrbTickets",tickets);
		}
		return result;
	}
}
