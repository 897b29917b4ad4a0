// Stand-in for DBFlow 4.2's @PrimaryKey (DBFlow is not available here): marks a key column (a
// column even without @Column); autoincrement is for one int/long id that SQLite assigns.
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
    boolean autoincrement() default false;
}
