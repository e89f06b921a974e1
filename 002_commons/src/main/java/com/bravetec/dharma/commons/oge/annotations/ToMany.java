package com.bravetec.dharma.commons.oge.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * this means that the field is an entity reference to a one-to-many relationship.
 * the entity to many (the collection elements) is a shallow class on the client, 
 * and can be managed by reference.
 * @see ToOne for more details.
 * @see EntityAttribute javadoc for more details.
 * 
 */
@Target(value = { ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ToMany
{

	// tells the runtime whether to copy fields related the to annotated one.
	String copyType() default "shallow";
}
