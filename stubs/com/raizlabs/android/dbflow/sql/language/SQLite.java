// Stand-in for DBFlow 4.2's SQLite query builder (DBFlow is not available here): SELECT, SELECT
// COUNT and DELETE statements, run on Android's SQLite.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class SQLite {
    public static Select select(IProperty... properties) {
        return new Select(columns(properties));
    }

    public static Select selectCountOf(IProperty... properties) {
        return new Select("COUNT(" + columns(properties) + ")");
    }

    public static Delete delete() {
        return new Delete();
    }

    private static String columns(IProperty... properties) {
        StringBuilder columns = new StringBuilder();
        for (IProperty property : properties) {
            columns.append(columns.length() > 0 ? "," : "").append(property.getQuery());
        }
        return columns.length() > 0 ? columns.toString() : "*";
    }
}
