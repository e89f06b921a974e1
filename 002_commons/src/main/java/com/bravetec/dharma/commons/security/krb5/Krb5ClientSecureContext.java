/*
 * Client half of a Kerberos 5 handshake, run as a PrivilegedAction through the base class's
 * establishSecureContext so it executes as the logged-in Subject. run obtains initiate-only
 * credentials for the client name, builds a context aimed at the service name, and loops
 * initSecContext over the shared data streams until the context is established. It then checks the
 * requested mutual authentication and confidentiality, letting the vetoer reject a context that
 * lacks them.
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
 * Establishes a Kerberos 5 secure context from the client side.
 */
public class Krb5ClientSecureContext extends Krb5SecureContextBase
{

  /*###############################################################
  Members
  #############################################################*/
  protected String clientName;
  protected String serviceName;
  /**
   * Read only inside run, so setMutualAuth must be called before establishSecureContext to have
   * any effect.
   */
  protected boolean mutualAuth = false;


  /*###############################################################
  Construction
  #############################################################*/
  public Krb5ClientSecureContext(
      String clientName, String serviceName, 
      InputStream in, OutputStream out, boolean requestConf)
  {
    super(in, out, requestConf);

    if(clientName == null || clientName.length() == 0)
    {
      throw new IllegalArgumentException(
          Dharma.msg("Dharma.security.krb5.Krb5ClientSecureContext.EmptyClientNameError"));
    }

    if(serviceName == null || serviceName.length() == 0)
    {
      throw new IllegalArgumentException(
          Dharma.msg("Dharma.security.krb5.Krb5ClientSecureContext.EmptyServiceNameError"));
    }

    this.clientName = clientName;
    this.serviceName = serviceName;
  }


  /*###############################################################
   Methods
  #############################################################*/
  public void setMutualAuth(boolean mutualAuth)
  {
    this.mutualAuth = mutualAuth;
  }

  public Object run()
  {
    GSSManager manager = GSSManager.getInstance();

    try
    {
      // Set the security mechanism
      Oid kerberosOid = new Oid("1.2.840.113554.1.2.2");

      // Determine the client and service names
      GSSName clientPeerName = manager.createName(clientName, GSSName.NT_USER_NAME);
      GSSName servicePeerName = manager.createName(serviceName, GSSName.NT_USER_NAME);

      // Obtain the credentials and create context
      GSSCredential peerCredentials =
          manager.createCredential(clientPeerName, GSSCredential.DEFAULT_LIFETIME,
              kerberosOid, GSSCredential.INITIATE_ONLY);

      GSSContext clientContext =
          manager.createContext(servicePeerName, kerberosOid, peerCredentials,
              GSSContext.DEFAULT_LIFETIME);

      clientContext.requestMutualAuth(mutualAuth);
      clientContext.requestConf(requestConf);

      // Establish the context
      while(!(clientContext.isEstablished()))
      {
        // Each pass writes the next token to outStream and reads any reply token from inStream;
        // the flush pushes the token out so the service, blocked in its own accept loop, can
        // answer.
        clientContext.initSecContext(inStream, outStream);
        outStream.flush();
      }

      // Handle the result
      if(mutualAuth)
      {
        boolean isMutualAuthenticated = clientContext.getMutualAuthState();
        // A missing mutual authentication fails only when a vetoer exists and votes against it;
        // the base class's default vetoer returns false here, so by default the context is still
        // returned.
        if(!isMutualAuthenticated && vetoer != null && vetoer.mutualAuthVeto())
        {
          clientContext.dispose();
          throw new DharmaException(Dharma
              .msg("Dharma.security.krb5.Krb5ClientSecureContext.MutualAuthError"));
        }
      }

      // Handle the result
      if(requestConf)
      {
        // Unlike mutual authentication, the default vetoer rejects a context lacking
        // confidentiality, so its absence is fatal unless the vetoer is replaced.
        boolean isConfidential = clientContext.getConfState();
        if(!isConfidential && vetoer != null && vetoer.confidentialityVeto())
        {
          clientContext.dispose();
          throw new DharmaException(Dharma
              .msg("Dharma.security.krb5.Krb5ClientSecureContext.ConfidentalRequestError"));
        }
      }


      return clientContext;
    }
    catch(GSSException e)
    {
      // Both failure kinds are logged and wrapped in DharmaException, which must be unchecked
      // since run declares no exceptions; it propagates out of Subject.doAs to the caller of
      // establishSecureContext.
      String errMsg = Dharma
          .msg("Dharma.security.krb5.Krb5ClientSecureContext.SecureContextError");
      _log.error(errMsg, e);
      throw new DharmaException(errMsg, e);
    }
    catch(IOException e)
    {
      String errMsg = Dharma
          .msg("Dharma.security.krb5.Krb5ClientSecureContext.SecureContextError");
      _log.error(errMsg, e);
      throw new DharmaException(errMsg, e);
    }
  }
}
