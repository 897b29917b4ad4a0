// Stand-in for DBFlow 4.2's OperatorGroup (DBFlow is not available here): conditions joined by
// AND; clause() puts them in parentheses when nested in a WHERE.
package com.raizlabs.android.dbflow.sql.language;

import java.util.ArrayList;
import java.util.List;

public class OperatorGroup implements SQLOperator {
    private final List<SQLOperator> conditions = new ArrayList<>();
    private final boolean useParenthesis;

    private OperatorGroup(boolean useParenthesis) {
        this.useParenthesis = useParenthesis;
    }

    public static OperatorGroup clause() {
        return new OperatorGroup(true);
    }

    public static OperatorGroup nonGroupingClause() {
        return new OperatorGroup(false);
    }

    public OperatorGroup and(SQLOperator condition) {
        conditions.add(condition);
        return this;
    }

    public String getQuery() {
        StringBuilder query = new StringBuilder();
        for (SQLOperator condition : conditions) {
            StringBuilder part = new StringBuilder();
            condition.appendConditionToQuery(part);
            if (part.length() > 0) {
                // Conditions are joined only by AND; DBFlow's OperatorGroup also offers or(),
                // which this stub lacks.
                query.append(query.length() > 0 ? " AND " : "").append(part);
            }
        }
        return query.toString();
    }

    @Override
    public void appendConditionToQuery(StringBuilder query) {
        String conditions = getQuery();
        if (!conditions.isEmpty()) {
            query.append(useParenthesis ? "(" + conditions + ")" : conditions);
        }
    }
}
