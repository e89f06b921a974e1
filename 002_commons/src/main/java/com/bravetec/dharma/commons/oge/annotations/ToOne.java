package com.bravetec.dharma.commons.oge.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * assumes a one-to-many or a many-to-many.
 * <p>
 * if there is a copyType option like
 * <p>
 * "deep" means, when the attribute(s) change, you want to actual attribute itself,
 * and not just the reference.
 * "shallow" tells the runtime to just copy the reference (and neglect a deep inspection).
 * </p>
 * </p>
 * @see EntityAttribute javadoc for some important notes about usage and implementation.
 *
 */
@Target(value = { ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ToOne
{

	// tells the runtime whether to copy fields related the to annotated one.
	String copyType() default "shallow";
}
