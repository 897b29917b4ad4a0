// Stand-in for DBFlow 4.2's BaseModel (DBFlow is not available here): a model that saves itself
// through its class's ModelAdapter (FlowManager.getModelAdapter). It has no fields, for Gson's sake.
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

@SuppressWarnings("unchecked")
public class BaseModel {
    public ModelAdapter getModelAdapter() {
        return FlowManager.getModelAdapter(getClass());
    }

    /** Updates the row when exists() finds it, else inserts it. */
    public boolean save() {
        return getModelAdapter().save(this);
    }

    public boolean save(DatabaseWrapper wrapper) {
        return getModelAdapter().save(this, wrapper);
    }

    public boolean delete() {
        return getModelAdapter().delete(this);
    }

    public boolean update() {
        return getModelAdapter().update(this);
    }

    public long insert() {
        return getModelAdapter().insert(this);
    }

    public boolean exists() {
        return getModelAdapter().exists(this);
    }
}
