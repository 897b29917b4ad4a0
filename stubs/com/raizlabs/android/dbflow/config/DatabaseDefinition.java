// Stand-in for DBFlow 4.2's DatabaseDefinition (DBFlow is not available here): one SQLite database
// file, opened on first use, whose tables come from its model adapters' getCreationQuery().
package com.raizlabs.android.dbflow.config;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.AndroidDatabase;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DatabaseDefinition {
    private final Map<Class<?>, ModelAdapter> modelAdapters = new HashMap<>();
    // In registration order; it may grow while the tables are being created (see createTables).
    private final List<ModelAdapter> modelAdapterList = new ArrayList<>();
    private SQLiteOpenHelper helper;
    private DatabaseWrapper database;

    public abstract String getDatabaseName();

    public abstract int getDatabaseVersion();

    public String getDatabaseFileName() {
        return getDatabaseName() + ".db";
    }

    protected <T> void addModelAdapter(ModelAdapter<T> modelAdapter, DatabaseHolder holder) {
        holder.putDatabaseForTable(modelAdapter.getModelClass(), this);
        add(modelAdapter);
    }

    /** Adds an adapter found after init (FlowManager's reflective ones); an open database gets its table now. */
    void addLazyModelAdapter(ModelAdapter<?> modelAdapter) {
        add(modelAdapter);
        if (database != null) {
            database.execSQL(modelAdapter.getCreationQuery());
        }
    }

    private void add(ModelAdapter<?> modelAdapter) {
        modelAdapters.put(modelAdapter.getModelClass(), modelAdapter);
        modelAdapterList.add(modelAdapter);
    }

    @SuppressWarnings("unchecked")
    public <T> ModelAdapter<T> getModelAdapterForTable(Class<T> table) {
        synchronized (FlowManager.class) {
            return modelAdapters.get(table);
        }
    }

    public List<ModelAdapter> getModelAdapters() {
        synchronized (FlowManager.class) {
            return new ArrayList<>(modelAdapterList);
        }
    }

    public DatabaseWrapper getWritableDatabase() {
        synchronized (FlowManager.class) {
            if (database == null) {
                helper = new SQLiteOpenHelper(FlowManager.getContext(), getDatabaseFileName(), null, getDatabaseVersion()) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                    }

                    // Unlike DBFlow, which applies the database's migrations on an upgrade, this
                    // stub runs nothing here; onOpen creates any missing tables each time the file
                    // opens.
                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }

                    @Override
                    public void onOpen(SQLiteDatabase db) {
                        createTables(new AndroidDatabase(db));
                    }
                };
                database = new AndroidDatabase(helper.getWritableDatabase());
            }
            return database;
        }
    }

    /**
     * Runs every adapter's creation query (all are CREATE TABLE IF NOT EXISTS) each time the file is
     * opened. A creation query may ask FlowManager for another model's table name, which can add a
     * reflective adapter to the list: the index loop creates that one too.
     */
    private void createTables(DatabaseWrapper db) {
        for (int i = 0; i < modelAdapterList.size(); i++) {
            db.execSQL(modelAdapterList.get(i).getCreationQuery());
        }
    }

    public void close() {
        synchronized (FlowManager.class) {
            if (helper != null) {
                helper.close();
            }
            helper = null;
            database = null;
        }
    }
}
