package com.bravetec.dharma.commons.util;

import java.math.BigDecimal;

public class NumberUtils {

    public static final int BIG_DECIMAL_SCALE = 15;
    
     /**
     * Method makeBigDecimal creates a bigdecimal from a String
     *
     * @param input 
     * @return BigDecimal
     */
    public static BigDecimal makeBigDecimal(String input) {
        return makeBigDecimal(input, BIG_DECIMAL_SCALE);
    }
    
    /**
     * Method makeBigDecimal creates a bigdecimal from a String with the
     * specified scale
     *
     * @param input 
     * @return BigDecimal
     */
    private static BigDecimal makeBigDecimal(String input, int bigDecimalScale) 
    {
        BigDecimal bd = new BigDecimal(input);
        // With no rounding mode, setScale throws ArithmeticException when the input has more than
        // 15 fractional digits. Example: "1.5" becomes 1.500000000000000.
        bd = bd.setScale(bigDecimalScale);
        return bd;
    }
    
    public static long extractLong(Object object) {
        return extractLong(object,0);
    }
    
    /**
     * Numbers are truncated by longValue, so 2.9 gives 2. Other objects are parsed from their
     * string form, and unparsable text gives defaultValue.
     */
    public static long extractLong(Object object, long defaultValue) {
        if(object == null) return defaultValue;
        if(object instanceof Number) {
            return ((Number)object).longValue();
        }
        try {
            return Long.parseLong(StringUtils.valueOf(object,"0"));
        } catch (NumberFormatException e) {
            return defaultValue;
        }

    }
}
