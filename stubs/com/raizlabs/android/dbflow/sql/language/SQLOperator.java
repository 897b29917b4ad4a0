// Stand-in for DBFlow 4.2's SQLOperator (DBFlow is not available here): one condition of a WHERE
// clause.
package com.raizlabs.android.dbflow.sql.language;

public interface SQLOperator {
    void appendConditionToQuery(StringBuilder query);
}
