/*
 * Obtains Kerberos service tickets for a named service. The token path reads the token's
 * "krb5tickets" value, parses it into tickets, takes one as the TGT and trades it for a service
 * ticket through the JDK's internal Krb5Util and Credentials classes. getServiceTicketAsBytes
 * instead builds a GSS-API context with default credentials and returns its first token. Kerberos
 * failures are logged and rethrown as DharmaException.
 */
package com.bravetec.dharma.commons.security.krb5;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.security.DharmaSecurityToken;
import com.bravetec.dharma.commons.security.SecurityTokenHelper;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;

import java.util.Set;

import javax.security.auth.kerberos.KerberosTicket;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

import sun.security.jgss.krb5.Krb5Util;
import sun.security.krb5.Credentials;

@SuppressWarnings("restriction")
public class Krb5ServiceTicketRetriever 
{
	protected static final Logger _log = Logger.getLogger( Krb5ServiceTicketRetriever.class );
	
	public static KerberosTicket getServiceTicket( DharmaSecurityToken token, String serviceName )
	{
		if( null == token )
		{
			throw new IllegalArgumentException( Dharma.msg("Dharma.security.krb5.Krb5ServiceTicketRetriever.NullTokenError") );
		}

		Set<KerberosTicket> tickets = getTickets( token );
		// A missing or empty ticket value is not an error: it returns null, while a null token
		// throws.
		if( null == tickets || tickets.size() == 0 )
		{
			_log.debug( "security token contained no Kerberos TGT" );
			return null;
		}
		
		// Only the first ticket the iterator yields is used as the TGT; any others are ignored.
		KerberosTicket tgt = tickets.iterator().next();
		return getServiceTicket( tgt, serviceName );
	}

	public static KerberosTicket getServiceTicket( KerberosTicket tgt, String serviceName )
	{
		if( null == tgt )
		{
			throw new IllegalArgumentException( Dharma.msg("Dharma.security.krb5.Krb5ServiceTicketRetriever.NullTGTError") );
		}
		
		try
		{
			Credentials credentials = Krb5Util.ticketToCreds( tgt );
			
			// The TGT is converted to internal credentials, used to request the service's
			// credentials, then converted back to a KerberosTicket.
			return Krb5Util.credsToTicket( Credentials.acquireServiceCreds( serviceName, credentials ) );
		}
		catch( Exception e )
		{
			String errMsg = Dharma.msg("Dharma.security.krb5.Krb5ServiceTicketRetriever.ServiceTicketRetrievalError");
			_log.error( errMsg, e );
			throw new DharmaException( errMsg, e );
		}
	}

	public static byte[] getServiceTicketAsBytes( String serviceName )
	{
		if( StringUtils.isBlank( serviceName ) )
		{
			throw new IllegalArgumentException( "<blank> kerberos service name" );
		}
		
		try
		{
			Oid krb5Oid = new Oid("1.2.840.113554.1.2.2");
			GSSManager manager = GSSManager.getInstance();
			GSSName serverName = manager.createName(serviceName, null);
			// A null credential makes GSS use the caller's default credentials, since no token is
			// supplied here.
			GSSContext context = manager.createContext(serverName, krb5Oid, null, GSSContext.DEFAULT_LIFETIME);
			context.requestMutualAuth(true);  // Mutual authentication
			context.requestCredDeleg(true);  // Request credential delegation
			byte[] token = new byte[0];
			// Starting with empty input produces the first context token; no later exchange rounds
			// are run.
			token = context.initSecContext(token, 0, token.length);
			return token;
		}
		catch( Exception e )
		{
			String errMsg = Dharma.msg("Dharma.security.krb5.Krb5ServiceTicketRetriever.ServiceTicketRetrievalError");
			_log.error( errMsg, e );
			throw new DharmaException( errMsg, e );
		}
	}

	private static Set<KerberosTicket> getTickets( DharmaSecurityToken token )
	{
		String ticketsStr = SecurityTokenHelper.getSecurityValue( token, "krb5tickets" );
		// A null return here makes getServiceTicket return null rather than throw.
		if( null == ticketsStr || ticketsStr.length() == 0 )
		{
			return null;
		}
		
		try
		{
			return Krb5Utils.parseKerberosTickets( ticketsStr );
		}
		catch( Exception e )
		{
			String errMsg = Dharma.msg("Dharma.security.krb5.Krb5ServiceTicketRetriever.GetTicketsError");
			_log.error( errMsg, e );
			throw new DharmaException( errMsg, e );
		}
	}
}
