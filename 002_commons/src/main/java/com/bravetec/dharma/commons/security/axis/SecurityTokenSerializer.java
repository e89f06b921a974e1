package com.bravetec.dharma.commons.security.axis;

import com.bravetec.dharma.commons.security.ISecurityToken;
import com.bravetec.dharma.commons.security.SecurityTokenHelper;
import com.bravetec.dharma.commons.util.Dharma;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.Base64;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Serializes an <code>ISecurityToken</code>.
 * 
 * @see SecurityTokenSerializerFactory
 */
public class SecurityTokenSerializer implements Serializer
{

  /*################################################################
   Constants
   ################################################################*/
  private static final long serialVersionUID = 6229978074113821713L;

  /*################################################################
   Methods
   ################################################################*/
  public void serialize(QName name, Attributes attributes, Object value,
      SerializationContext context) throws IOException
  {
    // Start the element and add the data
    context.startElement(name, attributes);
    context.writeString(_getValueAsString(value, context));
    context.endElement();
  }

  /**
   * Returns the value as a string.
   */
  private String _getValueAsString(Object value, SerializationContext context) throws IOException
  {
    // Anything that is not an ISecurityToken, including null, is rejected with
    // IllegalArgumentException rather than written.
    if (!(value instanceof ISecurityToken))
      throw new IllegalArgumentException(Dharma
          .msg("Dharma.security.axis.SecurityTokenSerializer.InvalidObjectError"));

    ISecurityToken token = (ISecurityToken) value;

    // Create stream for the data
    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

    // Write the entry to the stream
    SecurityTokenHelper.writeOut(token, baos);
    // The whole token is buffered in memory before encoding; the 1024 capacity is only a starting
    // size. SecurityTokenDeserializer.makeValue expects exactly this Base64 of writeOut output.
    byte[] data = baos.toByteArray();

    // Use base 64 to encode
    return Base64.encode(data, 0, data.length);
  }

  /**
   * Does nothing, since no schemas are involved with serialized
   * <code>ISecurityToken</code>. We return <code>null</code>.
   */
  public Element writeSchema(Class javaType, Types types) throws Exception
  {
    // Nothing to write
    return null;
  }

  /**
   * Reports the Axis SAX mechanism, which matches serialize writing straight through the
   * SerializationContext.
   */
  public String getMechanismType()
  {
    return "Axis SAX Mechanism";
  }
}
