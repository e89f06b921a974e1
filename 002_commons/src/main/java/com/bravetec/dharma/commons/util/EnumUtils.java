package com.bravetec.dharma.commons.util;

/**
 * Conversions from text keys and ordinal values to Enum constants.
 * 
 */
public class EnumUtils {

   /**
    * Look up an enum element by its ordinal value. Return null if not found.
    * 
    * @param enumType
    * @param ordinal
    * @return
    */
   public static <T extends Enum<T>> T valueOf(final Class<T> enumType, final int ordinal) {
      // enumType must not be null. An ordinal outside 0..length-1 gives null.
      final T[] elements = enumType.getEnumConstants();

      if ((elements != null) && (ordinal >= 0) && (ordinal < elements.length)) {
         return elements[ordinal];
      }

      return null;
   }

   /**
    * Look up an enum element by name. The name is trimmed and upper-cased before matching. Return null if not found.
    * 
    * @param enumType
    * @param name
    * @return
    */
   public static <T extends Enum<T>> T valueOf(final Class<T> enumType, final String name) {
      if ((name == null) || (enumType == null)) {
         return null;
      }

      final T[] elements = enumType.getEnumConstants();
      if (elements == null) {
         return null;
      }

      // Matching is case-insensitive only for constants declared in upper case; for example, " red
      // " finds RED.
      final String searchFor = name.trim().toUpperCase();
      if (searchFor.length() == 0) {
         return null;
      }

      // A blank name gives null rather than an error.
      for (final T value : elements) {
         if (value.name().equals(searchFor)) {
            return value;
         }
      }
      return null;
   }

}
