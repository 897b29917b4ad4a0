// Stand-in for DBFlow 4.2's FlowManager (DBFlow is not available here): loads the databases of the
// DatabaseHolders given to init and finds each model's adapter and database; runs on Android SQLite.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.ReflectiveModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public final class FlowManager {
    private static Context context;
    private static final List<DatabaseDefinition> databases = new ArrayList<>();

    private FlowManager() {
    }

    /**
     * Call once from Application.onCreate. A second call (a new Application in each test) first
     * closes what the previous one opened. The database files themselves are opened on first use.
     */
    public static synchronized void init(FlowConfig flowConfig) {
        destroy();
        context = flowConfig.getContext();
        for (Class<? extends DatabaseHolder> holderClass : flowConfig.databaseHolders()) {
            try {
                databases.addAll(holderClass.newInstance().getDatabaseDefinitions());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("Cannot create " + holderClass.getName(), e);
            }
        }
    }

    public static synchronized void destroy() {
        for (DatabaseDefinition database : databases) {
            database.close();
        }
        databases.clear();
        context = null;
    }

    public static synchronized Context getContext() {
        if (context == null) {
            throw new IllegalStateException("The database is not initialized. Call FlowManager.init() first.");
        }
        return context;
    }

    public static synchronized DatabaseDefinition getDatabaseForTable(Class<?> table) {
        getContext();
        for (DatabaseDefinition database : databases) {
            if (database.getModelAdapterForTable(table) != null) {
                return database;
            }
        }
        // Unlike DBFlow, which throws InvalidDBConfiguration for a model with no registered
        // adapter, this stub registers one through getModelAdapter and looks again.
        getModelAdapter(table);
        return getDatabaseForTable(table);
    }

    public static DatabaseWrapper getWritableDatabaseForTable(Class<?> table) {
        return getDatabaseForTable(table).getWritableDatabase();
    }

    public static String getTableName(Class<?> table) {
        return getModelAdapter(table).getTableName();
    }

    /**
     * The registered adapter of the model; a model without one (annotated with @Table, or a
     * BaseModel) gets a ReflectiveModelAdapter in the database its @Table names, or the only one.
     */
    public static synchronized <T> ModelAdapter<T> getModelAdapter(Class<T> modelClass) {
        getContext();
        for (DatabaseDefinition database : databases) {
            ModelAdapter<T> adapter = database.getModelAdapterForTable(modelClass);
            if (adapter != null) {
                return adapter;
            }
        }
        Table table = modelClass.getAnnotation(Table.class);
        // DBFlow throws InvalidDBConfiguration for an unregistered model; this stub throws
        // IllegalArgumentException, and only when the class is neither @Table nor a BaseModel.
        if (table == null && !BaseModel.class.isAssignableFrom(modelClass)) {
            throw new IllegalArgumentException("Model object: " + modelClass.getName()
                    + " is not registered with a Database. Did you forget an annotation?");
        }
        DatabaseDefinition target = null;
        for (DatabaseDefinition database : databases) {
            if (table != null && table.database() != Object.class && table.database().isInstance(database)) {
                target = database;
            }
        }
        if (target == null && databases.size() == 1) {
            target = databases.get(0);
        }
        if (target == null) {
            throw new IllegalArgumentException("No database for " + modelClass.getName());
        }
        ModelAdapter<T> adapter = new ReflectiveModelAdapter<>(modelClass, target);
        target.addLazyModelAdapter(adapter);
        return adapter;
    }
}
