/*
 * Turns the text content of an Axis XML element back into a security token. makeValue
 * base64-decodes the string, wraps the bytes in a stream and has SecurityTokenHelper read them
 * into a new DharmaSecurityToken. It mirrors the axis SecurityTokenSerializer, which writes with
 * SecurityTokenHelper.writeOut and base64-encodes, so the two must agree on the byte layout.
 */
package com.bravetec.dharma.commons.security.axis;

import com.bravetec.dharma.commons.security.DharmaSecurityToken;
import com.bravetec.dharma.commons.security.ISecurityToken;
import com.bravetec.dharma.commons.security.SecurityTokenHelper;

import java.io.ByteArrayInputStream;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.Base64;
import org.apache.axis.encoding.ser.SimpleDeserializer;

/**
 * Deserializes an <code>ISecurityToken</code>.
 */
public class SecurityTokenDeserializer extends SimpleDeserializer
{

  /*################################################################
   Constants
   ################################################################*/
  private static final long serialVersionUID = 6729118888579575062L;


  /*################################################################
   Construction
   ################################################################*/
  public SecurityTokenDeserializer(Class javaType, QName xmlType)
  {
    super(javaType, xmlType);
  }


  /*################################################################
   Methods
   ################################################################*/
  public Object makeValue(String source) throws Exception
  {
    // Use base 64 to decode
    byte[] data = Base64.decode(source);

    // Create the token to read into
    ISecurityToken token = new DharmaSecurityToken();

    // Create stream from the data
    ByteArrayInputStream bais = new ByteArrayInputStream(data);

    // Read the entry
    SecurityTokenHelper.readIn(token, bais);
    // The result is always a DharmaSecurityToken, whatever javaType the factory was built with.
    return token;
  }
}
