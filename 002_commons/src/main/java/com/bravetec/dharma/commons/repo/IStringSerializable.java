package com.bravetec.dharma.commons.repo;

/**
 * This interface allows an object to serialize itself to and from a String.
 * 
 *
 */
public interface IStringSerializable {

     public String toString();
     
     /**
      * Should accept what toString produced and restore the same state.
      */
     public void fromString(String value);
}
