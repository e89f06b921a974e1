package com.bravetec.dharma.commons.oge.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SuppressCopy annotation is to ignore a field when copying.
 *<p>
 * there are some situations where we don't want fields to be copied.
 * </p>
 */

@Target(value = { ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface SuppressCopy {

}
