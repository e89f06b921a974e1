package com.bravetec.dharma.commons.repo.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is field-level UI metadata read at runtime. For length, min and max, -1 means not set.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DharmaUI{

    /**
     * @return A string with the field usage / examples, etc.
     */
    public String help() default "";

    /**
     * @return If the field can be edited. By default true. Used for fields like uuids.
     */
    public boolean isEditable() default true;

    /**
     * @return A string with the field name that will be displayed throughout the UI.
     */
    public String label() default "";

    /**
     * Defines the format to use for the field value or for a HashMap collection type, the format for the keys.
     * 
     * @return the format to use for the field.
     */
    public String format() default "";

    /**
     * Defines the format to use for each value field in a collection type.
     * 
     * @return the format to use for the field or the collection values
     */
    public String labelFormat() default "";

    /**
     * Enables grouping of attributes.
     */
    public String group() default "";

    /**
     * If length is defined it has precedence over min and max. It's used on Text fields.
     */
    public int length() default -1;

    /**
     * Defaults to -1. A defined length takes precedence over this value.
     */
    public int min() default -1;

    /**
     * Defaults to -1. A defined length takes precedence over this value.
     */
    public int max() default -1;

}
