package com.bravetec.dharma.commons.repo.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating that a java field should be treated as a dharma attribute.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface DharmaAttribute {
    /**
     * Returns the short name of this attribute.
     * 
     * @return short name of this attribute.
     */
    String name();

    /**
     * Returns the type of this attribute as dharma understands it, not necessarily what it is as far as java is concerned.
     * 
     * @return the type of this attribute as dharma understands it, not necessarily what it is as far as java is concerned.
     */
    Class<?> type() default Object.class;

    /**
     * If the attribute value is an element attribute.
     */
    boolean isElement() default false;

}
