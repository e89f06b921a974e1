package com.bravetec.dharma.commons.security.axis;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseDeserializerFactory;

/**
 * Factory for the <code>SecurityTokenDeserializer</code> serializer used by
 * Axis to serialize/deserialization objects during web service calls.
 */
public class SecurityTokenDeserializerFactory extends BaseDeserializerFactory
{

  /*################################################################
   Constants
   ################################################################*/
  private static final long serialVersionUID = 1153534018129594977L;

  /*################################################################
   Construction
   ################################################################*/
  public SecurityTokenDeserializerFactory(Class javaType, QName xmlType)
  {
    // The base class takes the deserializer class first, then xmlType, then javaType, which is not
    // the order of this constructor.
    super(SecurityTokenDeserializer.class, xmlType, javaType);
  }

}
