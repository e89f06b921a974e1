package com.bravetec.dharma.commons.oge.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * an EntityAttribute is a regular non-graph (not an association) attribute.
 * primitive types are automatically singular (they are an implied EntityAttribute). 
 * however, in the case of String and the wrapped types, 
 * we need to know that it is an EntityAttribute as opposed to a copy-by-reference field, or a ToMany singular reference
 */

@Target(value = { ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface EntityAttribute {

}
