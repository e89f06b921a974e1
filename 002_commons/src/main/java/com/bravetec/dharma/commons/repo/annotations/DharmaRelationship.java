package com.bravetec.dharma.commons.repo.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating that a java field should be treated as a dharma relationship.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface DharmaRelationship {
    // These are the values for refType(). A relationship that does not set refType uses ID.
    public static enum REF_TYPE {
        ID, PATH
    };

    /**
     * Returns the short name of this attribute.
     * 
     * @return short name of this attribute.
     */
    String name() default "";

    // This is empty by default. Version.revisions sets only name, isOrdered and type, so this and
    // the other members keep their defaults.
    String entryName() default "";

    /**
     * @return the run time class of the attribute value.
     */
    Class<?> type();

    /**
     * @return true if the contributionValue is required.
     */
    boolean required() default false;

    /**
     * @return true if the contributionValue is an ordered list.
     */
    boolean isOrdered() default false;

    /**
     * @return -1 if there is no limit. This is only used for collections.
     */
    int maxOccurrence() default -1;

    /**
     * @return indication that this field should not be null
     */
    boolean isRequired() default false;

    /**
     * @return true indicates that the relationship is an intra or external reference to one of the other collected members of this step.
     *         For non ref relationships, the associated object is a child that is logically bound to the parent.
     */
    boolean isRef() default false;

    /**
     * @return if the relationship points outside the parent's runtime context.
     */
    boolean isExternalRef() default false;

    /**
     * @return true if the relationship is the parent.
     */
    boolean isParent() default false;

    /**
     * @return true if the values of this relationship are to be persisted as well.
     */
    boolean persist() default true;

    /**
     * @return If the object reference is by an id.
     */
    REF_TYPE refType() default REF_TYPE.ID;

}
