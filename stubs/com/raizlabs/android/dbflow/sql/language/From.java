// Stand-in for DBFlow 4.2's From (DBFlow is not available here): "... FROM `table`", runnable as
// it is or narrowed by where().
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

public class From<T> extends BaseModelQueriable<T> {
    private final String statement;

    From(String statement, Class<T> table) {
        super(table);
        this.statement = statement;
    }

    public Where<T> where(SQLOperator... conditions) {
        return new Where<>(this, conditions);
    }

    @Override
    public String getQuery() {
        return statement + " FROM " + FlowManager.getTableName(getTable());
    }
}
