package com.bravetec.dharma.commons.security.krb5;

/**
 * Allows determination as to whether a constructed Kerberos 5 secure context
 * provides the qualities of service desired.
 * 
 */
public interface Krb5SecureContextVetoer
{
  /**
   * If mutual authentication was not successful, this method determines whether
   * or not the failure should prevent the secure context from being used to
   * communicate with the server.
   * 
   * @return true to prevent use of the security context, false otherwise.
   */
  boolean mutualAuthVeto();

  /**
   * If confidential communications between the client and server is requested,
   * this method allows verifying that such confidentiality was generated in the
   * secure context.
   * 
   * @return true to prevent use of the security context, false otherwise.
   */
  boolean confidentialityVeto();
}
