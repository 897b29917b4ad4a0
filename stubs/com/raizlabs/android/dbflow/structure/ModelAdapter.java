// Stand-in for DBFlow 4.2's ModelAdapter (DBFlow is not available here): a table's SQL, binds and
// cursor reads, written by a subclass; the ModelSaver it creates runs them on Android's SQLite.
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public abstract class ModelAdapter<T> {
    private final DatabaseDefinition databaseDefinition;
    private ModelSaver<T> modelSaver;

    public ModelAdapter(DatabaseDefinition databaseDefinition) {
        this.databaseDefinition = databaseDefinition;
    }

    public DatabaseDefinition getDatabaseDefinition() {
        return databaseDefinition;
    }

    public abstract Class<T> getModelClass();

    /** The quoted table name, e.g. `TripData`. */
    public abstract String getTableName();

    public abstract T newInstance();

    /** The INSERT of every column (with an autoincrement id, the id first). */
    public abstract String getCompiledStatementQuery();

    /** The INSERT that bindToInsertStatement fills: without an autoincrement id. */
    public String getInsertStatementQuery() {
        return getCompiledStatementQuery();
    }

    public abstract String getUpdateStatementQuery();

    public abstract String getDeleteStatementQuery();

    public abstract String getCreationQuery();

    public ModelSaver<T> createSingleModelSaver() {
        return new ModelSaver<>();
    }

    public abstract OperatorGroup getPrimaryConditionClause(T model);

    public abstract boolean exists(T model, DatabaseWrapper wrapper);

    public abstract void loadFromCursor(FlowCursor cursor, T model);

    /** Binds getDeleteStatementQuery's key placeholders. */
    public abstract void bindToDeleteStatement(DatabaseStatement statement, T model);

    /** Binds getInsertStatementQuery's columns at start+1, start+2, ... */
    public abstract void bindToInsertStatement(DatabaseStatement statement, T model, int start);

    /** Binds getUpdateStatementQuery's SET columns, then its WHERE keys. */
    public abstract void bindToUpdateStatement(DatabaseStatement statement, T model);

    public void bindToInsertStatement(DatabaseStatement statement, T model) {
        bindToInsertStatement(statement, model, 0);
    }

    /** Binds getCompiledStatementQuery (an autoincrement table's adapter binds the id first). */
    public void bindToStatement(DatabaseStatement statement, T model) {
        bindToInsertStatement(statement, model, 0);
    }

    public Number getAutoIncrementingId(T model) {
        // DBFlow's ModelAdapter throws InvalidDBConfiguration here, while this stub throws
        // IllegalStateException, so code that catches the DBFlow type will not catch this.
        throw new IllegalStateException(getModelClass() + " has no autoincrementing id");
    }

    public void updateAutoIncrement(T model, Number id) {
    }

    public boolean hasAutoIncrement(T model) {
        Number id = getAutoIncrementingId(model);
        // A null id gives false in this stub, while DBFlow's hasAutoIncrement throws
        // IllegalStateException when the autoincrementing id is null.
        return id != null && id.longValue() > 0;
    }

    /** Saves the models this one refers to, before its own row is written. */
    public void saveForeignKeys(T model, DatabaseWrapper wrapper) {
    }

    public ModelSaver<T> getModelSaver() {
        if (modelSaver == null) {
            modelSaver = createSingleModelSaver();
            modelSaver.setModelAdapter(this);
        }
        return modelSaver;
    }

    public DatabaseStatement getCompiledStatement(DatabaseWrapper wrapper) {
        return wrapper.compileStatement(getCompiledStatementQuery());
    }

    public DatabaseStatement getInsertStatement(DatabaseWrapper wrapper) {
        return wrapper.compileStatement(getInsertStatementQuery());
    }

    public DatabaseStatement getUpdateStatement(DatabaseWrapper wrapper) {
        return wrapper.compileStatement(getUpdateStatementQuery());
    }

    public DatabaseStatement getDeleteStatement(DatabaseWrapper wrapper) {
        return wrapper.compileStatement(getDeleteStatementQuery());
    }

    public boolean exists(T model) {
        return exists(model, FlowManager.getWritableDatabaseForTable(getModelClass()));
    }

    public boolean save(T model) {
        return getModelSaver().save(model);
    }

    public boolean save(T model, DatabaseWrapper wrapper) {
        return getModelSaver().save(model, wrapper);
    }

    public long insert(T model) {
        return getModelSaver().insert(model);
    }

    public boolean update(T model) {
        return getModelSaver().update(model);
    }

    public boolean delete(T model) {
        return getModelSaver().delete(model);
    }
}
