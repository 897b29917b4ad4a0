/*
 * Holds a hand-written Property for TripLeg's tripResponseId column, so that queries can filter a
 * trip's legs by its id.
 */
package com.veldavel.meritcabsdriver.data;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * Column properties of TripLeg for queries, as DBFlow's generated TripLeg_Table would hold them.
 */
public final class TripRecordQuery {
    public static final Property<String> tripResponseId = new Property<>(TripLeg.class, "tripResponseId");
}
