// Stand-in for DBFlow 4.2's @Table (DBFlow is not available here). A model without a hand-written
// adapter is persisted by the stand-in's ReflectiveModelAdapter; the table is the class's simple name.
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /** The table name; empty means the class's simple name. */
    String name() default "";

    /** The database class (a DatabaseDefinition); Object.class means the app's only database. */
    Class<?> database() default Object.class;

    /** When true every non-static, non-transient field is a column, annotated or not. */
    boolean allFields() default false;
}
