package com.bravetec.dharma.commons.repo.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The goal of this annotation is to indicate whether a java class should be persisted behind the scenes as a DharmaObject.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface DharmaClass {
    /**
     * common registered name to be used. maps to DharmaClass field name.
     * 
     * @return xsi type registered name
     */
    String registeredName() default "";

    /**
     * A common java doc to describe the class to the end user.
     * 
     * @return a common java doc to describe the class to the end user.
     */
    String description() default "";

    /**
     * if the widget is displaying this type as a row, we need context for what column items we have.
     * This is a CSV list for columns
     */
    String columnFormat() default "";

    /**
     * if the widget is displaying this type as a row, we need a format to display the objects in that row.
     */
    String rowFormat() default "";

    // This is off unless a type sets it. Version and Revision leave it false.
    boolean isFolder() default false;

    // This is on unless a type opts out. Version and Revision keep the default of true.
    boolean isSynchronizable() default true;

    /**
     * true if this object would like to be tracked in some sort of database as well as in XML.
     */
    boolean saveSummary() default true;
    
    /**
     * false if you do not want instances of this type to be stored in the project workspace.
     */
    boolean canBeInWorkspace() default true;
}
