/*
 * Service half of the Kerberos 5 handshake, run through establishSecureContext as the service's
 * logged-in Subject. run gets accept-only credentials for the service name with indefinite
 * lifetime, creates an acceptor context from them, and loops acceptSecContext over the shared
 * streams until the client's tokens complete the exchange, then returns the established context.
 */
package com.bravetec.dharma.commons.security.krb5;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.Dharma;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Establishes a Kerberos 5 secure context from the service side.
 * 
 */
public class Krb5ServiceSecureContext extends Krb5SecureContextBase
{
  /*###############################################################
  Members
  #############################################################*/
  protected String serviceName;


  /*###############################################################
   Construction
   #############################################################*/
  public Krb5ServiceSecureContext(
      String serviceName, InputStream in, OutputStream out)
  {
    // requestConf is fixed to false here, so sendMessage and receiveMessage on this side use a
    // MessageProp with privacy off.
    super(in, out, false);

    if(serviceName == null || serviceName.length() == 0)
    {
      throw new IllegalArgumentException(
          Dharma.msg("Dharma.security.krb5.Krb5ServiceSecureContext.EmptyServiceNameError"));
    }

    this.serviceName = serviceName;
  }


  /*###############################################################
  Methods
  #############################################################*/
  public Object run()
  {
    GSSManager manager = GSSManager.getInstance();

    try
    {
      // Set the security mechanism
      Oid kerberosOid = new Oid("1.2.840.113554.1.2.2");

      // Set up the GSS credentials
      GSSName serviceGSSName = manager.createName(serviceName, null);
      // The name was created with a null name type, leaving the interpretation of serviceName to
      // the GSS provider's default.
      GSSCredential serviceGSSCreds =
          manager.createCredential(serviceGSSName, GSSCredential.INDEFINITE_LIFETIME,
              kerberosOid, GSSCredential.ACCEPT_ONLY);

      // Create the context
      GSSContext serviceContext = manager.createContext(serviceGSSCreds);

      // Establish the context
      while(!(serviceContext.isEstablished()))
      {
        // Each pass reads the client's next token from inStream and writes any reply to outStream;
        // the flush is needed so the client, waiting in its initSecContext loop, receives the
        // reply.
        serviceContext.acceptSecContext(inStream, outStream);
        outStream.flush();
      }

      return serviceContext;
    }
    catch(GSSException e)
    {
      // These messages are fixed text rather than Dharma.msg lookups, and they differ by exception
      // type so the log shows whether GSS or the stream failed.
      String errMsg = "Krb5SecureContextAcceptor failed to establish secure context";
      _log.error(errMsg, e);
      throw new DharmaException(errMsg, e);
    }
    catch(IOException e)
    {
      String errMsg = "Krb5SecureContextInitiator failed to establish secure context";
      _log.error(errMsg, e);
      throw new DharmaException(errMsg, e);
    }
  }
}
