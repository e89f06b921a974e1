/*
 * Static reflection helpers for object graph editing: they read and write fields while ignoring
 * access checks, and wrap any failure in DharmaException. They also collect each instance field in
 * a class hierarchy with the annotation that governs it, match map entries and collection members
 * between clones and originals, and create empty containers of a type matching an existing one.
 * setFieldValue keeps an existing collection or map instance in the field and replaces its
 * contents, rather than swapping the reference. describeRef builds the reference text used in
 * OGEDebug's log lines and follows the same DIFFABLE_DEBUG switch.
 */
package com.bravetec.dharma.commons.oge;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.oge.annotations.EntityAttribute;
import com.bravetec.dharma.commons.oge.annotations.Identity;
import com.bravetec.dharma.commons.oge.annotations.SuppressCopy;
import com.bravetec.dharma.commons.oge.annotations.ToMany;
import com.bravetec.dharma.commons.oge.annotations.ToOne;
import com.bravetec.dharma.commons.util.BeanUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class OGEUtilities 
{
	private static final Logger _log = Logger.getLogger(OGEUtilities.class);
	
	/**
     * Default annotation.  Used as a default if an annotation is missing from a field.
     */
    public static final Annotation DEFAULT_ANNOTATION = new Annotation(){
    	// Returns null, so code that inspects the type of this default must handle null.
    	public Class<? extends Annotation> annotationType(){
    		return null;
    	}
    };
	
    /**
     * <p>Retrieves a value from an object's attribute, doing the necessary exception handling in the process.</p>
     */
    public static Object getFieldValue(Field f, Object o){
        try{
	        boolean tf = f.isAccessible();
	        // Access checks are turned off for the read and the previous flag is restored
	        // afterwards.
	        f.setAccessible(true);
	        Object result = f.get(o);
	        f.setAccessible(tf);
	        return result;
        }catch (Throwable t){
            // Any failure, such as passing an object of the wrong class, is rethrown as an
            // unchecked DharmaException that wraps the cause.
            throw new DharmaException(t);
        }
    }

    /**
     * <p>Sets a value against an object's attribute.  Handles the necessary exception handling and accessibility overrides
     * for you!</p>
     */
    public static void setFieldValue(Field f, Object o, Object v) {
        try{
            boolean tf = f.isAccessible();
            f.setAccessible(true);

            Object oldValue = f.get(o);
            // Skipping the same reference also avoids clearing a collection and then copying from
            // that now-empty collection.
            if(oldValue == v){
                //just do nothing...
                return;
            }
            // The existing collection stays in the field and is refilled, so other holders of that
            // instance see the new contents; a null v leaves it empty, and a v that is not a
            // Collection fails and is wrapped in DharmaException.
            if(oldValue instanceof Collection<?>){
                Collection<Object> oldColl = (Collection<Object>)oldValue;
                oldColl.clear();
                if(v != null){
                    oldColl.addAll((Collection<Object>)v);
                }
            }else if(oldValue instanceof Map<?,?>){
                // Maps are handled the same way: cleared, then filled entry by entry from v.
                Map<Object,Object> oldMap = (Map<Object,Object>)oldValue;
                oldMap.clear();
                if(v != null){
                    Iterator<Map.Entry<Object,Object>> i = getEntries((Map<Object,Object>)v).iterator();
                    Map.Entry<Object,Object> entry = null;
                    while(i.hasNext()){
                        entry = i.next();
                        oldMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }else{
                // All other values, including a field that is currently null, are assigned
                // directly; e.g. a null list field receives v itself.
                f.set(o, v);
            }
            f.setAccessible(tf);
        }catch (Throwable t){
            throw new DharmaException(t);
        }
    }

    public static boolean nullSafeEquals(Object a, Object b){
        // Returns true when both are null; when only a is null, the result depends on
        // b.equals(null).
        if(a != null){
            return a.equals(b);
        }else if(b != null){
            return b.equals(a);
        }else{
            return (a == b);
        }
    }

    public static Object getOriginalFromCollection(Object clone, Collection<?> originalCollection, CloneMap cloneMap){
        if(clone == null){
            return null;
        }
        
        Object origin = null;
        // Strings stand for themselves; other values are mapped back to their originals through
        // cloneMap.
        if(clone.getClass().isPrimitive() || (clone instanceof String)){
            origin = clone;
        }else{
            origin = cloneMap.getOriginal(clone);
        }
        // Membership is decided by the collection's own contains; when the original is not found,
        // null is returned.
        if(originalCollection.contains(origin))
            return origin;
        return null;
    }

    public static String describeRef(Object o){
    	if(OGEDebug.DIFFABLE_DEBUG){
    		// A null reference prints as "?reference"; otherwise the text is the class's toString
    		// plus either a fixed note or the hash code, e.g. "class com.x.Foo(12345)".
    		return o == null ? "?reference" : o.getClass() + "(hashcode repressed)";
    	}else{
    		return o == null ? "?reference" : o.getClass() + "(" + o.hashCode() + ")";
    	}
    }

    /**
     * <p>Returns a map that includes the Field objects from this object and all of its superclasses.  For any field in a class
     * that is flagged as static or final, the field shall not be included in the returned Map.  Classes whose name contains
     * "EnhancedByCGLIB" are skipped.</p>
     * <p>The Map returned has keys as Fields, and values as attribute annotations linked to the key field.  In effect, this is
     * the metadata on each of these object.  Fields annotated with one of the following annotations are included; any other
     * field is mapped to the given default annotation, or disregarded if that is null:</p>
     * <ul>
     * <li>SuppressCopy</li>
     * <li>Identity</li>
     * <li>EntityAttribute</li>
     * <li>ToOne</li>
     * <li>ToMany</li>
     * </ul>
     */
    @SuppressWarnings("unchecked")
    public static Map<Field, Annotation> getInstanceFieldAnnotations(Object source, Annotation defaultAnno){
        Map<Field, Annotation> result = new HashMap<Field, Annotation>();
        // A null source yields an empty map, but a reflection failure below yields null, so
        // callers must handle both.
        if(source == null){
        	return result;
        }
        try{
	        Class<?> clazz = source.getClass();
	        Field[] fields = null;
	        Field field = null;
	        Annotation info = null;
	        int missingAnnotation = 0;
	        int i = 0;
	
	        // Walks from the runtime class up through each superclass and stops before Object; a
	        // field hidden by a same-named subclass field is a separate Field key, so both are
	        // kept.
	        while (clazz != Object.class){
	        	 // Only the skipped class's own fields are left out; clazz still advances below,
	        	 // so its superclasses are scanned.
	        	 if(clazz.getName().indexOf("EnhancedByCGLIB") < 0){
		            fields = clazz.getDeclaredFields();
		            missingAnnotation = 0;
		
		            for (i = 0; i < fields.length; i++) {
		                field = fields[i];
		                // Static and final fields are never included, whatever their annotations.
		                if((!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()))){
		                    // The order of checks sets precedence: a field carrying both Identity
		                    // and ToOne is mapped to Identity, and SuppressCopy outranks all the
		                    // others.
		                    if (field.isAnnotationPresent(SuppressCopy.class)) {
		                        info = field.getAnnotation(SuppressCopy.class);
		                        result.put(field, info);
		                    }else if (field.isAnnotationPresent(Identity.class)) {
		                        info = field.getAnnotation(Identity.class);
		                        result.put(field, info);
		                    }else if (field.isAnnotationPresent(EntityAttribute.class)) {
		                        info = field.getAnnotation(EntityAttribute.class);
		                        result.put(field, info);
		                    }else if (field.isAnnotationPresent(ToOne.class)) {
		                        info = field.getAnnotation(ToOne.class);
		                        result.put(field, info);
		                    }else if (field.isAnnotationPresent(ToMany.class)) {
		                        info = field.getAnnotation(ToMany.class);
		                        result.put(field, info);
		                    }else if (defaultAnno != null){
		                        result.put(field, defaultAnno);
		                        missingAnnotation++;
		                    }
		                }
		            }
	        	}else {
	        		_log.warn("WARNING! skipped class " + clazz + " as it is EnhancedByCGLIB");
	        	}
	        	clazz = clazz.getSuperclass();
	        }
	        return result;
        }catch (Exception e){
            _log.warn(
                "Unable to fetch field annotation map: from object "
                + source
                , e
            );
            return null;
        }
    }

    public static boolean isPrimitiveOrBoxed(Object o){
        // Null is false; String counts as boxed here.
        if(o == null) return false;
        return o.getClass().isPrimitive()
        || ((o instanceof String)
        || (o instanceof Boolean)
        || (o instanceof Character)
        || (o instanceof Byte)
        || (o instanceof Short) 
        || (o instanceof Integer)
        || (o instanceof Long)
        || (o instanceof Float)
        || (o instanceof Double));
    }

    public static Set<Map.Entry<Object,Object>> getEntries(Map<Object,Object> m){
        // A null map yields a new empty set so callers can iterate safely; otherwise the map's
        // live entry set is returned.
        if(m == null)
            return new HashSet<Map.Entry<Object,Object>>();
        else
            return m.entrySet();
    }

    public static void setEntry(Map<Object,Object> m, Object k, Object value){
        m.put(k, value);
    }

    public static Map.Entry<Object, Object> getEntry(Map<Object, Object> m, Object k, Object v){
        // Linear scan that returns the first entry matching in iteration order, or null if none
        // matches.
        Iterator<Map.Entry<Object, Object>> i = m.entrySet().iterator();
        while(i.hasNext()){
            Map.Entry<Object, Object> entry = i.next();
            // Keys match by equals when k is a String or boxed value, otherwise by identity; a
            // null k matches a null key.
            if((isPrimitiveOrBoxed(k) && k.equals(entry.getKey())) || (k == entry.getKey())){
                return entry;
            }else if((!isPrimitiveOrBoxed(v)) && entry.getValue() == v){
                return entry;
            }
        }
        return null;
    }

    public static Object createArrayFromArray(Object o){
        Object result = null;
        // The assert runs only when assertions are enabled; a null o fails at getClass either way.
        assert o.getClass().isArray();
        // Arrays of primitives and arrays of objects are passed to different BeanUtils helpers.
        if(o.getClass().getComponentType().isPrimitive()){
            result = BeanUtils.copyPrimitiveArray(o);
        }else{
            result = BeanUtils.allocateArray(o);
        }
        return result;
    }

    public static Collection<Object> createCollectionFromCollection(Collection<Object> c){
        Collection<Object> result = null;
        // A List gives an ArrayList and a Set gives an insertion-ordered LinkedHashSet; any other
        // collection, such as a Queue, gives null.
        if(c instanceof List){
            result = new ArrayList<Object>();
        }else if(c instanceof Set){
            result = new LinkedHashSet<Object>();
        }
        return result;
    }

    public static Map<Object,Object> createMapFromMap(Map<Object,Object> m){
        // LinkedHashMap and its subclasses keep insertion order; every other map, including a
        // sorted map and null, gets a plain HashMap, so ordering is not carried over.
        if(m instanceof LinkedHashMap)
            return new LinkedHashMap<Object,Object>();
        else
            return new HashMap<Object,Object>();
    }
}
