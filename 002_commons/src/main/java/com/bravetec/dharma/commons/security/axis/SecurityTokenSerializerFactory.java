package com.bravetec.dharma.commons.security.axis;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

/**
 * Factory for the <code>SecurityTokenSerializer</code> serializer used by Axis
 * to serialize/deserialization objects during web service calls.
 */
public class SecurityTokenSerializerFactory extends BaseSerializerFactory
{

  /*################################################################
   Constants
   ################################################################*/
  private static final long serialVersionUID = 104903377664655081L;

  /*################################################################
   Construction
   ################################################################*/
  public SecurityTokenSerializerFactory(Class javaType, QName xmlType)
  {
    // The base class takes the serializer class first, then xmlType, then javaType, which is not
    // the order of this constructor.
    super(SecurityTokenSerializer.class, xmlType, javaType);
  }

}
