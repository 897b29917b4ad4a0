// Stand-in for DBFlow 4.2's @Column (DBFlow is not available here): marks a field that the
// stand-in's ReflectiveModelAdapter stores; a field of a non-simple type is stored as Gson JSON text.
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /** The column name; empty means the field's name. */
    String name() default "";
}
