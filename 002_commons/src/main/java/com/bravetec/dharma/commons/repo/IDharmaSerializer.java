package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.io.IOException;

import org.dom4j.Element;

/**
 * This interface defines a serializer used to import and export dharma objects.
 * 
 */
public interface IDharmaSerializer {

    /**
     * Write to the given xml element all the fields that need to be stored for the object to represent its state.
     * 
     * @param object
     *            the object to be exported.
     * @param entryElement
     *            the dom4j element to be used to store the object's state.
     */
    public void exportToXML(IDharmaXMLSerializable object, Element entryElement);

    /**
     * Read the object from the given xml element.
     * 
     * @param entryElement
     *            the element used to export the object.
     * @return the new object.
     * @throws IOException if an error occurs during deserialization.
     */
    public IDharmaXMLSerializable importFromXML(Element entryElement) throws IOException;

    /**
     * Write an object to the given store.
     * 
     * @param object
     *            the object to write.
     * @param os
     *            the store to write to.
     * @param newID
     *            true if a new UUID should be assigned to the object.
     * @throws IOException if writing the object results in an error.
     */
    public void write(IDharmaObject object, XMLStore os, boolean newID) throws IOException;

    /**
     * Read an object from the given store.
     * 
     * @param is
     *            the store to read from.
     * @return the new object.
     * @throws IOException if an error occurs during deserialization.
     */
    public IDharmaObject read(XMLStore is) throws IOException;

}
