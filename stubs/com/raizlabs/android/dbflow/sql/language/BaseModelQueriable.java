// Stand-in for DBFlow 4.2's BaseModelQueriable (DBFlow is not available here): runs a statement
// and loads its rows through the table's ModelAdapter.
package com.raizlabs.android.dbflow.sql.language;

import android.database.sqlite.SQLiteDoneException;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseModelQueriable<T> {
    private final Class<T> table;

    BaseModelQueriable(Class<T> table) {
        this.table = table;
    }

    public Class<T> getTable() {
        return table;
    }

    public abstract String getQuery();

    private DatabaseWrapper database() {
        return FlowManager.getWritableDatabaseForTable(table);
    }

    /** The first row as a model, or null. */
    public T querySingle() {
        return querySingle(database());
    }

    public T querySingle(DatabaseWrapper wrapper) {
        List<T> models = load(wrapper, true);
        return models.isEmpty() ? null : models.get(0);
    }

    /** Every row as a model; empty when there is none. */
    public List<T> queryList() {
        return load(database(), false);
    }

    private List<T> load(DatabaseWrapper wrapper, boolean single) {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        List<T> models = new ArrayList<>();
        FlowCursor cursor = wrapper.rawQuery(getQuery(), null);
        try {
            while (!(single && models.size() == 1) && cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    public void execute() {
        database().execSQL(getQuery());
    }

    /** The number in the first column of the first row (the count of a selectCountOf). */
    public long longValue(DatabaseWrapper wrapper) {
        DatabaseStatement statement = wrapper.compileStatement(getQuery());
        try {
            return statement.simpleQueryForLong();
        } catch (SQLiteDoneException noRows) {
            return 0;
        } finally {
            statement.close();
        }
    }

    public boolean hasData() {
        return hasData(database());
    }

    public boolean hasData(DatabaseWrapper wrapper) {
        return longValue(wrapper) > 0;
    }

    @Override
    public String toString() {
        return getQuery();
    }
}
