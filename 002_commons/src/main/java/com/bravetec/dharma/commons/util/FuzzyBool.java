/*
 * Three-valued flag. asBoolean maps only TRUE to true, so UNKNOWN collapses to false, and
 * fromBoolean never produces UNKNOWN.
 */
package com.bravetec.dharma.commons.util;

public enum FuzzyBool {
   FALSE, TRUE, UNKNOWN;

   public boolean isTrue() {
      return this.equals(TRUE);
   }

   public boolean isFalse() {
      return this.equals(FALSE);
   }

   public boolean isUnknown() {
      return this.equals(UNKNOWN);
   }

   public boolean asBoolean() {
      switch (this) {
         case TRUE:
            return true;
         default:
            break;
      }
      return false;
   }

   public static FuzzyBool fromBoolean(final boolean b) {
      return b ? TRUE : FALSE;
   }
}
