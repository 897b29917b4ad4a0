package com.veldavel.meritcabsdriver.data;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.veldavel.meritcabsdriver.utils.ErrorLogTable;

/**
 * The app's DBFlow database, file TripDatabase.db. It registers the hand-written adapters with
 * their models; any other model (a BaseModel or @Table class) gets a reflective adapter here on
 * first use. Application start: FlowManager.init(new FlowConfig.Builder(this)
 * .addDatabaseHolder(TripDatabase.Holder.class).build()).
 */
public class TripDatabase extends DatabaseDefinition {
    public static final String NAME = "TripDatabase";
    public static final int VERSION = 1;

    public TripDatabase(DatabaseHolder holder) {
        addModelAdapter(new LocationAdapter(this), holder);
        addModelAdapter(new Location2Adapter(this), holder);
        addModelAdapter(new TripDataAdapter(this), holder);
        addModelAdapter(new ErrorLogTable(this), holder);
    }

    @Override
    public String getDatabaseName() {
        return NAME;
    }

    @Override
    public int getDatabaseVersion() {
        return VERSION;
    }

    /**
     * What DBFlow's annotation processor would generate: the holder that creates this database.
     */
    public static class Holder extends DatabaseHolder {
        public Holder() {
            new TripDatabase(this);
        }
    }
}
