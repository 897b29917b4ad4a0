// Stand-in for DBFlow 4.2's IProperty (DBFlow is not available here): a column named in a SELECT.
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty {
    /** The quoted column name, e.g. `id`. */
    String getQuery();
}
