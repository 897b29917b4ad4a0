// Stand-in for DBFlow 4.2's Operator (DBFlow is not available here): `column`=value, the value
// written into the SQL as DBFlow does (strings quoted and escaped, booleans 1/0, null as NULL).
package com.raizlabs.android.dbflow.sql.language;

import android.database.DatabaseUtils;

public class Operator<T> implements SQLOperator {
    private final String column;
    private final String operation;
    private final Object value;

    public Operator(String column, String operation, Object value) {
        this.column = column;
        this.operation = operation;
        this.value = value;
    }

    public static String convertValueToString(Object value) {
        if (value == null) {
            return "NULL";
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof Number) {
            return value.toString();
        }
        return DatabaseUtils.sqlEscapeString(value.toString());
    }

    @Override
    public void appendConditionToQuery(StringBuilder query) {
        query.append(column).append(operation).append(convertValueToString(value));
    }
}
