package com.bravetec.dharma.commons.util;

import java.lang.reflect.Field;

/**
 * Various utility methods that have to do with reflection in Java.
 * 
 */
public class ReflectionUtils {
    /**
     * This method is a utility used to set the value of the named field in the specified objet.
     * <p>
     * Similar to <code>PropertyUtils.forceSetProperty</code>, but uses the <i>field name</i>
     * directly instead of trying to find the corresponding <i>bean</i> property name.
     * 
     * @return <i>true</i> if the field set was successfully <i>false</i> otherwise.
     */
    public static final boolean forceFieldSet(Object containingObject, String fieldName, Object newValue) {
        if (containingObject == null || fieldName == null || fieldName.trim().length() == 0) {
            return false;
        }
        try {
        	// getDeclaredField searches only the object's own class, so a field declared in a
        	// superclass gives false. Any failure, such as a type mismatch, also gives false
        	// rather than throwing.
        	Field field = containingObject.getClass().getDeclaredField(fieldName);
        	boolean accessible = field.isAccessible();
        	field.setAccessible(true);
        	field.set(containingObject, newValue);
        	field.setAccessible(accessible);
        	return true;
        } catch(Throwable t) {
        	return false;
        }
    }
}
