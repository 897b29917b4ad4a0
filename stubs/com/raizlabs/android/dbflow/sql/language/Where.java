// Stand-in for DBFlow 4.2's Where (DBFlow is not available here): a From with conditions joined by
// AND (none: no WHERE).
package com.raizlabs.android.dbflow.sql.language;

public class Where<T> extends BaseModelQueriable<T> {
    private final From<T> from;
    private final OperatorGroup conditions = OperatorGroup.nonGroupingClause();

    Where(From<T> from, SQLOperator... conditions) {
        super(from.getTable());
        this.from = from;
        for (SQLOperator condition : conditions) {
            this.conditions.and(condition);
        }
    }

    public Where<T> and(SQLOperator condition) {
        conditions.and(condition);
        return this;
    }

    @Override
    public String getQuery() {
        String where = conditions.getQuery();
        return from.getQuery() + (where.isEmpty() ? "" : " WHERE " + where);
    }
}
