package com.bravetec.dharma.commons.repo;

import org.dom4j.Element;

/**
 * This interface allows an object to be serialized.
 * 
 */
public interface IDharmaXMLSerializable {

    /**
     * Read from the given xml element all the fields that this object needs.
     * 
     * @param serializer the serializer to use to deserialize.
     * @param root the starting XML element for this object.
     */
    public void readObject(IDharmaSerializer serializer, Element root);

    /**
     * Write object state to the given XML element.
     * 
     * @param serializer the serializer to use during serialization.
     * @param objectNode the element wherein to add objects.
     */
    public void writeObject(IDharmaSerializer serializer, Element objectNode);

}
