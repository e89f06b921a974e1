/*
 * Static helpers for reflection: they wrap the Commons BeanUtils, PropertyUtils, MethodUtils and
 * ConstructorUtils calls and java.lang.reflect. Most methods catch every Throwable and rethrow it
 * as a DharmaException whose message names the property, method, class or object involved. The
 * comparators read one named property from each element and order by it. The array helpers use
 * java.lang.reflect.Array, so one signature serves primitive and object arrays alike.
 */
package com.bravetec.dharma.commons.util;

import com.bravetec.dharma.commons.exception.DharmaException;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConstructorUtils;
import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.beanutils.PropertyUtils;

public class BeanUtils {

   /**
    * Not instantiable; every member is static.
    */
   private BeanUtils() {
      // hidden
   }

   /**
    * Orders beans by the value of one property, read through PropertyUtils on both arguments at
    * every comparison. Null values sort first, values that are equal give 0, Comparable values use
    * compareTo, and anything else falls back to toString. Example: property values 3, null, 1 sort
    * as null, 1, 3. Any read or compare failure escapes compare as a DharmaException, which aborts
    * the surrounding sort.
    */
   public static Comparator getComparator(final String propertyName) {
      return new Comparator() {
         @Override
         public int compare(final Object o1, final Object o2) {
            try {
               final Object p1 = PropertyUtils.getProperty(o1, propertyName);
               final Object p2 = PropertyUtils.getProperty(o2, propertyName);

               // Check to see if both are null
               if (p1 == null && p2 == null) {
                  return 0;
               }
               else if (p1 == null && p2 != null) {
                  return -1;
               }
               else if (p1 != null && p2 == null) {
                  return 1;
               }

               // Now check to see if they are equal objects
               if (p1.equals(p2)) {
                  return 0;
               }

               // Objects not equal, need to do some work to properly compare
               // the
               // property values.
               if (p1 instanceof Comparable) {
                  // p2 is passed to compareTo as it is, so values of mixed types can throw
                  // ClassCastException there, and the catch below wraps it.
                  return ((Comparable)p1).compareTo(p2);
               }

               // Lastly just revert to comparing string values
               return p1.toString().compareTo(p2.toString());
            } catch (final Throwable ex) {
               throw new DharmaException(ex);
            }
         }
      };
   }

   /**
    * Mirror of getComparator: null values sort last and every non-equal result is negated.
    * Example: property values 3, null, 1 sort as 3, 1, null.
    */
   public static Comparator getReverseComparator(
      final String propertyName) {
      return new Comparator() {
         @Override
         public int compare(final Object o1, final Object o2) {
            try {
               final Object p1 = PropertyUtils.getProperty(o1, propertyName);
               final Object p2 = PropertyUtils.getProperty(o2, propertyName);

               // Check to see if both are null
               if (p1 == null && p2 == null) {
                  return 0;
               }
               else if (p1 == null && p2 != null) {
                  return 1;
               }
               else if (p1 != null && p2 == null) {
                  return -1;
               }

               // Now check to see if they are equal objects
               if (p1.equals(p2)) {
                  return 0;
               }

               // Objects not equal, need to do some work to properly compare
               // the
               // property values.
               if (p1 instanceof Comparable) {
                  return -1 * ((Comparable)p1).compareTo(p2);
               }

               // Lastly just revert to comparing string values
               return -1 * p1.toString().compareTo(p2.toString());
            } catch (final Throwable ex) {
               throw new DharmaException(ex);
            }
         }
      };
   }

   /**
    * Delegates to the Commons BeanUtils describe for a map of property names to values, wrapping
    * any failure.
    */
   public static Map describe(final Object bean)
      throws DharmaException {
      try {
         return org.apache.commons.beanutils.BeanUtils.describe(bean);
      } catch (final Throwable ex) {
         throw new DharmaException(ex);
      }
   }

   /**
    * Searches only the public fields that Class.getFields reports, inherited ones included, and
    * takes the first static field whose name matches exactly. A null class or no match gives null,
    * not an exception.
    */
   public static Field getStaticAccessibleField(
      final Class<?> clazz, final String fieldName) {
      if (clazz == null)
         return null;
      try {
         Field[] fields = clazz.getFields();
         for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (Modifier.isStatic(f.getModifiers()) && f.getName().equals(fieldName))
               return f;
         }
         return null;
      } catch (Throwable t) {
         throw new DharmaException("error fetching field: " + fieldName, t);
      }
   }

   /**
    * Return a Map with the String name as key and the Field as value. Never returns <code>null</code>
    * 
    * @param clazz The Class to introspect for it's public fields
    * @return the LinkedHashMap containing all fields keyed by the field name.
    */
   public static Map<String, Field> getFields(final Class<?> clazz) {
      // The empty result is Collections.emptyMap and cannot be modified, whereas a non-empty
      // result is a modifiable LinkedHashMap.
      if (clazz == null) {
         return Collections.emptyMap();
      }
      final Field[] flds = clazz.getFields();
      if (ArrayUtils.isEmpty(flds)) {
         return Collections.emptyMap();
      }
      final Map<String, Field> result = new LinkedHashMap<String, Field>(flds.length);
      // If two public fields share a name, for example one inherited and one redeclared, the later
      // one in the reflection array replaces the earlier one under that key.
      for (final Field fld : flds) {
         result.put(fld.getName(), fld);
      }
      return result;
   }

   /**
    * The value is read through the Commons BeanUtils getProperty and written with its
    * copyProperty, so it is converted on the way to suit the destination property's type.
    */
   public static void copyProperty(
      final Object dest, final Object source, final String propName) {
      try {
         final Object value =
            org.apache.commons.beanutils.BeanUtils.getProperty(source, propName);
         org.apache.commons.beanutils.BeanUtils.copyProperty(dest, propName, value);
      } catch (final Throwable e) {
         throw new DharmaException(
                                   "Unable to copy property " + propName + " from " + source + " to " + dest, e);
      }
   }

   /**
    * Argument order is destination first, then source, as in the Commons call it wraps. The
    * cause's message is repeated in the thrown message.
    */
   public static void copyProperties(final Object dest, final Object source) {
      try {
         org.apache.commons.beanutils.BeanUtils.copyProperties(dest, source);
      } catch (final Throwable e) {
         throw new DharmaException("Unable to copy properties from " + source + " to " + dest
            + ", reason: " + e.getMessage(), e);
      }
   }

   /**
    * A property counts as read-only when its descriptor has no write method. If the descriptor is
    * null, calling getWriteMethod throws, and that is wrapped here too.
    */
   public static boolean isPropertyReadOnly(final Object obj, final String name) {
      try {
         final PropertyDescriptor pd = getPropertyDescriptor(obj, name);
         return pd.getWriteMethod() == null;
      } catch (final Throwable e) {
         throw new DharmaException("Unable to fetch property " + name + " from " + obj, e);
      }
   }

   /**
    * Strict form: any failure to read the property throws a DharmaException.
    */
   public static Object getProperty(final Object obj, final String name) {
      return getProperty(obj, name, true);
   }

   /**
    * With throwUnresolved false, any failure, such as an unknown property or a null bean, returns
    * null. That result looks the same as a property whose value really is null.
    */
   public static Object getProperty(
      final Object obj, final String name, final boolean throwUnresolved) {
      Object value = null;
      try {
         value = PropertyUtils.getProperty(obj, name);
      } catch (final Throwable e) {
         if (throwUnresolved) {
            throw new DharmaException("Unable to fetch property " + name + " from " + obj, e);
         }
      }
      return value;
   }

   public static void setProperty(
      final Object obj, final String name, final Object value) {
      try {
         PropertyUtils.setProperty(obj, name, value);
      } catch (final Throwable e) {
         throw new DharmaException("Unable to set property " + name + " on " + obj + " to "
            + value, e);
      }
   }

   /**
    * MethodUtils chooses a method by name whose parameters fit the runtime types of args; lookup
    * failures and exceptions thrown by the method are both wrapped.
    */
   public static Object invokeMethod(
      final Object object, final String methodName, final Object[] args) {
      try {
         return MethodUtils.invokeMethod(object, methodName, args);
      } catch (final Throwable e) {
         throw new DharmaException(
                                   "Unable to invoke method " + methodName + " on " + object, e);
      }
   }

   /**
    * Passing null as the argument array selects the no-argument constructor.
    */
   public static Object invokeConstructor(final Class<?> clazz) {
      try {
         return ConstructorUtils.invokeConstructor(clazz, null);
      } catch (final Throwable e) {
         throw new DharmaException("Unable to invoke constructor on class " + clazz, e);
      }
   }

   public static Object invokeConstructor(
      final Class<?> clazz, final Object[] args) {
      try {
         return ConstructorUtils.invokeConstructor(clazz, args);
      } catch (final Throwable e) {
         throw new DharmaException("Unable to invoke constructor on class " + clazz, e);
      }
   }

   public static PropertyDescriptor getPropertyDescriptor(
      final Object obj, final String propName) {
      try {
         return PropertyUtils.getPropertyDescriptor(obj, propName);
      } catch (final Throwable e) {
         throw new DharmaException("Uable to fetch PropertyDescriptor:" + propName + " from "
            + obj, e);
      }
   }

   /**
    * Passes straight through to MethodUtils; unlike its neighbours it catches and wraps nothing.
    */
   public static Method getAccessibleMethod(
      final Class<?> o, final String methodName, final Class<?>[] parameterTypes) {
      return MethodUtils.getAccessibleMethod(o, methodName, parameterTypes);
   }

   /**
    * Creates the copy through the Commons BeanUtils cloneBean; any failure becomes a
    * DharmaException.
    */
   public static Object cloneBean(final Object o) {
      try {
         return org.apache.commons.beanutils.BeanUtils.cloneBean(o);
      } catch (Throwable t) {
         throw new DharmaException("error cloning bean", t);
      }
   }

   /**
    * MethodUtils.getPrimitiveType maps a wrapper class to its primitive class and gives null for
    * other classes. Example: an Integer 5 maps to int.class and comes back as a new Integer 5, a
    * distinct object. A null argument throws NullPointerException from getClass before any check.
    */
   public static Object copyPrimitive(final Object o) {
      final Class<?> type = MethodUtils.getPrimitiveType(o.getClass());
      if (type == null) {
         throw new DharmaException("called copyPrimitive with non-primitive argument:  " + o);
      }
      if (type == boolean.class) {
         return new Boolean(((Boolean)o).booleanValue());
      }
      if (type == char.class) {
         return new Character(((Character)o).charValue());
      }
      if (type == byte.class) {
         return new Byte(((Byte)o).byteValue());
      }
      if (type == short.class) {
         return new Short(((Short)o).shortValue());
      }
      if (type == int.class) {
         return new Integer(((Integer)o).intValue());
      }
      if (type == long.class) {
         return new Long(((Long)o).longValue());
      }
      if (type == float.class) {
         return new Float(((Float)o).floatValue());
      }
      if (type == double.class) {
         return new Double(((Double)o).doubleValue());
      }
      if (type == void.class) {
         return o;
      }
      throw new DharmaException("copyPrimitive cannot copy " + o);
   }

   /**
    * Allocates an empty array with the same component type and length as the given one, leaving
    * elements at their defaults. Example: int[]{1,2,3} yields int[]{0,0,0}; a String[2] yields
    * {null,null}.
    */
   public static Object allocateArray(final Object originalArray) {
      if (!originalArray.getClass().isArray()) {
         throw new DharmaException("called createArrayCopy with non-array argument: "
            + originalArray);
      }
      try {
         return Array.newInstance(
                                  originalArray.getClass().getComponentType(), Array.getLength(originalArray));
      } catch (Throwable t) {
         throw new DharmaException("error cloning array", t);
      }
   }

   /**
    * For object arrays the copy shares its element objects with the source, because
    * System.arraycopy copies references.
    */
   public static Object copyPrimitiveArray(final Object array) {
      Object copy = allocateArray(array);

      arrayCopy(array, copy);

      return copy;
   }

   /**
    * Both arrays must have exactly the same runtime class, so int[] into long[] or String[] into
    * Object[] is refused. The destination may be longer: with a source of length 2 and a
    * destination of length 5, slots 0 and 1 are overwritten and slots 2 to 4 keep their values.
    */
   public static void arrayCopy(final Object src, final Object dest) {
      if (!(src.getClass().isArray() && src.getClass() == dest.getClass())) {
         throw new DharmaException("arrays are incompatible");
      }

      int srclength = Array.getLength(src);
      int destlength = Array.getLength(dest);
      if (destlength < srclength) {
         throw new DharmaException("destination array and src array are different lengths");
      }
      try {
         System.arraycopy(src, 0, dest, 0, srclength);
      } catch (Throwable t) {
         throw new DharmaException(t);
      }
   }

   /**
    * Works for any array type; any other object, even a collection, is refused with a
    * DharmaException.
    */
   public static int getArrayLength(final Object array) {
      if (array.getClass().isArray()) {
         return Array.getLength(array);
      }
      throw new DharmaException("object is not an array: " + array);
   }

   /**
    * Array.get boxes primitive elements, so an int[] element comes back as an Integer. An index
    * out of range throws the unwrapped ArrayIndexOutOfBoundsException.
    */
   public static Object getArrayElement(final Object array, final int idx) {
      if (array.getClass().isArray()) {
         return Array.get(array, idx);
      }
      throw new DharmaException("object is not an array: " + array);
   }

   /**
    * Array.set unboxes the element for a primitive array, and a wrong element type or index is
    * thrown as is, not wrapped.
    */
   public static void setArrayElement(
      final Object array, final int idx, final Object element) {
      if (array.getClass().isArray()) {
         Array.set(array, idx, element);
         return;
      }
      throw new DharmaException("object is not an array: " + array);
   }
}
