package com.bravetec.dharma.commons.repo;

/**
 * This is the interface to a factory object that produces dharma objects. A factory is used when importing
 * objects of a class that should be created using a factory instead of using a default constructor.
 *
 */
public interface IDharmaFactory {
    
    /**
     * This method creates a Dharma object of the given type.
     * 
     * @param type the type of object to create.
     * @return the newly instantiated object.
     */
    public IDharmaXMLSerializable create(Class<?> type);
    
    /**
     * This method creates a Dharma object of the given type using the given constructor arguments.
     * 
     * @param type the type of class to instantiate.
     * @param args the list of objects to use corresponding to the constructor's arguments.
     * @return the new Dharma object that was instantiated.
     */
    public IDharmaXMLSerializable create(Class<?> type, Object[] args);
}
