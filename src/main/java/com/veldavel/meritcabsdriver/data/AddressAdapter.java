/*
 * The string must equal Address2's field name requestId; renaming that field without changing this
 * string breaks the lookup by trip id.
 */
package com.veldavel.meritcabsdriver.data;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * Column property of Address2's key, used by TripDataAdapter to load a trip's address. Address2
 * itself is stored by the generic adapter from its annotations, so nothing else is needed here.
 */
public final class AddressAdapter {
   public static final Property<String> ID = new Property<>(Address2.class, "requestId");
}
