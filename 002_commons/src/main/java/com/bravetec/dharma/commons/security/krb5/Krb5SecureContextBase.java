/*
 * Shared plumbing for both ends of a Kerberos 5 connection. The constructor wraps the caller's
 * streams, establishSecureContext runs the subclass's run under the LoginContext's Subject and
 * keeps the GSSContext it returns, and sendMessage and receiveMessage then wrap and unwrap
 * application messages through that context. Each message travels as a 4-byte length followed by
 * the wrapped bytes. The message methods need an established context; dispose releases it.
 */
package com.bravetec.dharma.commons.security.krb5;

import com.bravetec.dharma.commons.util.Dharma;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Provides basic functionality for Kerberos 5 secure contexts.
 */
public abstract class Krb5SecureContextBase implements PrivilegedAction
{

  /*###############################################################
  Members
  #############################################################*/
  protected DataInputStream inStream;
  protected DataOutputStream outStream;
  protected GSSContext secureContext;
  protected final boolean requestConf;
  /**
   * By default a context without mutual authentication is accepted but one lacking requested
   * confidentiality is rejected; setVetoer must replace this before establishSecureContext.
   */
  Krb5SecureContextVetoer vetoer = new Krb5SecureContextVetoer()
  {
    public boolean mutualAuthVeto()
    {
      return false;
    }

    public boolean confidentialityVeto()
    {
      return true;
    }
  };
  protected final Logger _log = Logger.getLogger(getClass());


  /*###############################################################
  Construction
  #############################################################*/
  public Krb5SecureContextBase(InputStream in, OutputStream out,
      boolean requestConf)
  {
    super();
    if(in == null)
    {
      throw new IllegalArgumentException(Dharma
          .msg("Dharma.security.krb5.Krb5SecureContextBase.NullInputStreamError"));
    }

    if(out == null)
    {
      throw new IllegalArgumentException(Dharma
          .msg("Dharma.security.krb5.Krb5SecureContextBase.NullOutputStreamError"));
    }

    inStream = new DataInputStream(in);
    outStream = new DataOutputStream(out);
    this.requestConf = requestConf;
  }

  /*###############################################################
  Methods
  #############################################################*/
  public void setVetoer(Krb5SecureContextVetoer vetoer)
  {
    this.vetoer = vetoer;
  }

  public void establishSecureContext(LoginContext loginContext)
  {
    if(loginContext == null)
    {
      throw new IllegalArgumentException(Dharma
          .msg("Dharma.security.krb5.Krb5SecureContextBase.NullLoginContextError"));
    }

    Subject subject = loginContext.getSubject();
    // Subject.doAs calls this object's run with the Subject's Kerberos credentials available; the
    // subclasses return their established GSSContext.
    secureContext = (GSSContext) Subject.doAs(subject, this);
  }

  public void dispose()
  {
    if(secureContext == null)
    {
      return;
    }

    try
    {
      secureContext.dispose();
    }
    catch(GSSException e)
    {
      _log.error("failed to dispose the secure context", e);
    }
    finally
    {
      // Cleared even when disposal fails, so a later call returns at once.
      secureContext = null;
    }
  }

  public void sendMessage(byte[] msg) throws GSSException, IOException
  {
    if(msg == null)
    {
      return;
    }

    // QOP 0 requests the default protection; privacy follows requestConf, which the service side
    // always sets to false.
    MessageProp msgProp = new MessageProp(0, requestConf);
    byte[] message = null;
    message = secureContext.wrap(msg, 0, msg.length, msgProp);
    // Example: a 100-byte wrapped token goes out as the int 100 in 4 bytes, then the 100 bytes,
    // 104 in total, which receiveMessage reads back.
    outStream.writeInt(message.length);
    outStream.write(message);
    outStream.flush();
  }

  public byte[] receiveMessage() throws IOException, GSSException
  {
    MessageProp msgProp = new MessageProp(0, requestConf);
    byte[] msg = null;
    int length = inStream.readInt();
    if(length < 0)
    {
      throw new IOException("invalid message length: " + length);
    }
    byte[] message = _readMessageBytes(length);
    msg = secureContext.unwrap(message, 0, message.length, msgProp);
    return msg;
  }

  /**
   * Reads the given number of bytes, growing the buffer only as data arrives.
   */
  private byte[] _readMessageBytes(int length) throws IOException
  {
    // Memory grows only as bytes arrive, so a bogus huge length costs nothing up front; length
    // 20000 is read in chunks of at most 8192, 8192 and 3616, with short reads looping.
    int chunkSize = Math.min(length, 8192);
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = length;
    while(remaining > 0)
    {
      int count = inStream.read(chunk, 0, Math.min(chunk.length, remaining));
      if(count < 0)
      {
        // A stream that ends before the declared length fails instead of yielding a short message.
        throw new EOFException();
      }
      buffer.write(chunk, 0, count);
      remaining -= count;
    }
    return buffer.toByteArray();
  }
}
