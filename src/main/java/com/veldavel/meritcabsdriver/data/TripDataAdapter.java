/*
 * Stores TripResponse objects in the TripData table through DBFlow and rebuilds them from it.
 * saveForeignKeys writes the linked Location2 and Coordinates rows so their ids can be bound. The
 * bind methods then fill the INSERT, UPDATE or DELETE placeholders from the model's fields, and
 * delete, update and exists all key on requestId alone. loadFromCursor copies each column back and
 * runs one extra query per non-null link to rebuild the pickup, drop, address and start objects.
 * Each Object-typed override casts to TripResponse and forwards to the typed method, so a model of
 * another class throws ClassCastException.
 */
package com.veldavel.meritcabsdriver.data;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLOperator;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Maps TripResponse objects to rows of the `TripData` table named in getTableName(). Column names, the SQL
 * text and the bind positions must stay in step: position n binds the nth column of getCompiledStatementQuery(), and
 * loadFromCursor reads by the same names.
 */
public final class TripDataAdapter extends ModelAdapter {
    /**
     * Each constant names one quoted column of TripData with the exact spelling used in the SQL
     * strings below. The type argument is the Java type compared in conditions such as
     * requestId.eq(...).
     */
    public static final Property<Integer> pickupLocation = new Property<>(TripResponse.class, "pickup_location");
    public static final Property<Integer> dropLocation = new Property<>(TripResponse.class, "drop_location");
    public static final Property<Double> distance = new Property<>(TripResponse.class, "distance");
    public static final Property<String> specialAssistance = new Property<>(TripResponse.class, "special_assistance");
    public static final Property<String> flightNumber = new Property<>(TripResponse.class, "flight_number");
    public static final Property<Double> tripDistance = new Property<>(TripResponse.class, "tripDistance");
    public static final Property<Double> time = new Property<>(TripResponse.class, "time");
    public static final Property<String> requestId = new Property<>(TripResponse.class, "requestId");
    /**
     * The same Property object as requestId, so a condition on tripId compares the requestId
     * column. It has no column of its own and is not listed in allColumns.
     */
    public static final Property<String> tripId = requestId;
    public static final Property<String> orderId = new Property<>(TripResponse.class, "orderId");
    public static final Property<String> phone = new Property<>(TripResponse.class, "phone");
    public static final Property<String> name = new Property<>(TripResponse.class, "name");
    public static final Property<String> tripTime = new Property<>(TripResponse.class, "tripTime");
    public static final Property<String> status = new Property<>(TripResponse.class, "status");
    public static final Property<Boolean> prebooked = new Property<>(TripResponse.class, "prebooked");
    public static final Property<Boolean> ongoing = new Property<>(TripResponse.class, "ongoing");
    /**
     * Holds the linked Address2's requestId as TEXT, bound at position 16, rather than a numeric
     * id like the location columns.
     */
    public static final Property<String> addressRequestId = new Property<>(TripResponse.class, "address_requestId");
    public static final Property<String> extraTime = new Property<>(TripResponse.class, "extraTime");
    public static final Property<String> rideBill = new Property<>(TripResponse.class, "rideBill");
    public static final Property<String> rideFeedback = new Property<>(TripResponse.class, "rideFeedback");
    public static final Property<String> rating = new Property<>(TripResponse.class, "rating");
    public static final Property<String> outstationType = new Property<>(TripResponse.class, "outstationType");
    public static final Property<Boolean> isPackageBooking = new Property<>(TripResponse.class, "is_package_booking");
    public static final Property<String> outstationStart = new Property<>(TripResponse.class, "outstationStart");
    public static final Property<String> outstationEnd = new Property<>(TripResponse.class, "outstationEnd");
    public static final Property<String> tripOtp = new Property<>(TripResponse.class, "tripOtp");
    /**
     * Integer id of the Coordinates object from getStartLocation(); CREATE TABLE ties it to that
     * table's id column.
     */
    public static final Property<Integer> startLocation = new Property<>(TripResponse.class, "start_location");
    /**
     * Same order as the column lists in getCompiledStatementQuery(), getUpdateStatementQuery() and CREATE TABLE; keep all of them aligned when
     * adding a column.
     */
    public static final IProperty[] allColumns = new IProperty[] { pickupLocation, dropLocation, distance, specialAssistance, flightNumber, tripDistance, time, requestId, orderId, phone, name, tripTime, status, prebooked, ongoing, addressRequestId, extraTime, rideBill, rideFeedback, rating, outstationType, isPackageBooking, outstationStart, outstationEnd, tripOtp, startLocation };

    /**
     * Receives the owning database definition; TripDatabase passes itself when it registers this
     * adapter.
     */
    public TripDataAdapter(com.raizlabs.android.dbflow.config.DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    /**
     * Builds the WHERE part that locates this model's row: one equality on requestId, the primary
     * key, so two models with the same requestId address the same row.
     */
    public final OperatorGroup getPrimaryConditionClause(TripResponse model) {
        OperatorGroup condition = OperatorGroup.clause();
        condition.and(requestId.eq(model.requestId));
        return condition;
    }

    @Override
    public OperatorGroup getPrimaryConditionClause(Object model) {
        return getPrimaryConditionClause((TripResponse) model);
    }

    @Override
    public final Class<TripResponse> getModelClass() {
        return TripResponse.class;
    }

    /**
     * Saves each non-null pickup, drop and start object through its own save, so the ids bound at
     * positions 1, 2 and 26 refer to stored rows. A null link is skipped and later bound as NULL.
     * The Address2 behind addressRequestId is not saved here; it is only referenced by its
     * requestId.
     */
    public final void saveForeignKeys(TripResponse model, DatabaseWrapper databaseWrapper) {
        if (model.pickupLocation != null) {
            model.pickupLocation.save(databaseWrapper);
        }

        if (model.dropLocation != null) {
            model.dropLocation.save(databaseWrapper);
        }

        if (model.getStartLocation() != null) {
            model.getStartLocation().save(databaseWrapper);
        }

    }

    /**
     * Positions 1–26 follow the column order of getCompiledStatementQuery(). Position 27 lines up with the last
     * placeholder of getUpdateStatementQuery(), WHERE `requestId`=?; getCompiledStatementQuery() itself has only 26.
     */
    public final void bindToUpdateStatement(DatabaseStatement statement, TripResponse model) {
        // A missing link binds NULL instead of an id, and loadFromCursor reads that back as a null
        // object.
        if (model.pickupLocation != null) {
            statement.bindLong(1, model.pickupLocation.id);
        } else {
            statement.bindNull(1);
        }

        if (model.dropLocation != null) {
            statement.bindLong(2, model.dropLocation.id);
        } else {
            statement.bindNull(2);
        }

        // Doubles are bound directly, with no NULL branch like the link columns have.
        statement.bindDouble(3, model.distance);
        statement.bindStringOrNull(4, model.getSpecialAssistance());
        statement.bindStringOrNull(5, model.getFlightNumber());
        statement.bindDouble(6, model.tripDistance);
        statement.bindDouble(7, model.time);
        statement.bindStringOrNull(8, model.requestId);
        statement.bindStringOrNull(9, model.orderId);
        statement.bindStringOrNull(10, model.phone);
        statement.bindStringOrNull(11, model.name);
        statement.bindStringOrNull(12, model.tripTime);
        statement.bindStringOrNull(13, model.status);
        // Booleans go into INTEGER columns as 1 or 0. loadFromCursor turns them back with
        // getBoolean and maps NULL to false.
        boolean prebooked = model.prebooked;
        // This local only supplies the 0 for a false is_package_booking at position 22; position
        // 15 reads model.ongoing directly.
        long ongoing = 0L;
        statement.bindLong(14, prebooked ? 1L : 0L);
        statement.bindLong(15, model.ongoing ? 1L : 0L);
        if (model.addressRequestId != null) {
            // Binds the linked Address2's requestId, the column that the address_requestId foreign
            // key points at.
            statement.bindStringOrNull(16, model.addressRequestId.requestId);
        } else {
            statement.bindNull(16);
        }

        statement.bindStringOrNull(17, model.extraTime);
        statement.bindStringOrNull(18, model.getRideBill());
        statement.bindStringOrNull(19, model.getRideFeedback());
        statement.bindStringOrNull(20, model.getRating());
        statement.bindStringOrNull(21, model.getOutstationType());
        statement.bindLong(22, model.isPackageBooking ? 1L : ongoing);
        statement.bindStringOrNull(23, model.getOutstationStart());
        statement.bindStringOrNull(24, model.getOutstationEnd());
        statement.bindStringOrNull(25, model.tripOtp);
        if (model.getStartLocation() != null) {
            statement.bindLong(26, model.getStartLocation().id);
        } else {
            statement.bindNull(26);
        }

        statement.bindStringOrNull(27, model.requestId);
    }

    /**
     * Binds the same 26 values as bindToUpdateStatement, shifted by offset and without the
     * trailing requestId. With offset 0 they take positions 1–26; with offset 26, pickup_location
     * takes 27.
     */
    public final void bindToInsertStatement(DatabaseStatement statement, TripResponse model, int offset) {
        if (model.pickupLocation != null) {
            statement.bindLong(offset + 1, model.pickupLocation.id);
        } else {
            statement.bindNull(offset + 1);
        }

        if (model.dropLocation != null) {
            statement.bindLong(offset + 2, model.dropLocation.id);
        } else {
            statement.bindNull(offset + 2);
        }

        statement.bindDouble(offset + 3, model.distance);
        statement.bindStringOrNull(offset + 4, model.getSpecialAssistance());
        statement.bindStringOrNull(offset + 5, model.getFlightNumber());
        statement.bindDouble(offset + 6, model.tripDistance);
        statement.bindDouble(offset + 7, model.time);
        statement.bindStringOrNull(offset + 8, model.requestId);
        statement.bindStringOrNull(offset + 9, model.orderId);
        statement.bindStringOrNull(offset + 10, model.phone);
        statement.bindStringOrNull(offset + 11, model.name);
        statement.bindStringOrNull(offset + 12, model.tripTime);
        statement.bindStringOrNull(offset + 13, model.status);
        boolean prebooked = model.prebooked;
        long ongoing = 0L;
        // Uses the same 1/0 encoding as bindToUpdateStatement. For example, prebooked true and
        // ongoing false bind 1 at offset + 14 and 0 at offset + 15.
        statement.bindLong(offset + 14, prebooked ? 1L : 0L);
        statement.bindLong(offset + 15, model.ongoing ? 1L : 0L);
        if (model.addressRequestId != null) {
            statement.bindStringOrNull(offset + 16, model.addressRequestId.requestId);
        } else {
            statement.bindNull(offset + 16);
        }

        statement.bindStringOrNull(offset + 17, model.extraTime);
        statement.bindStringOrNull(offset + 18, model.getRideBill());
        statement.bindStringOrNull(offset + 19, model.getRideFeedback());
        statement.bindStringOrNull(offset + 20, model.getRating());
        statement.bindStringOrNull(offset + 21, model.getOutstationType());
        statement.bindLong(offset + 22, model.isPackageBooking ? 1L : ongoing);
        statement.bindStringOrNull(offset + 23, model.getOutstationStart());
        statement.bindStringOrNull(offset + 24, model.getOutstationEnd());
        statement.bindStringOrNull(offset + 25, model.tripOtp);
        if (model.getStartLocation() != null) {
            statement.bindLong(offset + 26, model.getStartLocation().id);
        } else {
            statement.bindNull(offset + 26);
        }

    }

    /**
     * Untyped entry points used by DBFlow; each casts and forwards to the TripResponse overload of
     * the same name.
     */
    @Override
    public void bindToDeleteStatement(DatabaseStatement statement, Object model) {
        bindToDeleteStatement(statement, (TripResponse) model);
    }

    @Override
    public void bindToInsertStatement(DatabaseStatement statement, Object model, int offset) {
        bindToInsertStatement(statement, (TripResponse) model, offset);
    }

    public final void loadFromCursor(FlowCursor cursor, TripResponse model) {
        // getColumnIndex gives -1 when the cursor lacks the column, for example from a select that
        // names fewer columns. Both that case and SQL NULL leave the link null.
        int index_pickupLocation = cursor.getColumnIndex("pickup_location");
        if (index_pickupLocation != -1 && !cursor.isNull(index_pickupLocation)) {
            // Rebuilds the pickup object with a separate single-row select on Location2, matched
            // through LocationAdapter.ID. Each loaded row that has a pickup therefore costs one
            // extra query.
            model.pickupLocation = (Location2)SQLite.select(new IProperty[0]).from(Location2.class).where(new SQLOperator[0]).and(LocationAdapter.ID.eq(cursor.getInt(index_pickupLocation))).querySingle();
        } else {
            model.pickupLocation = null;
        }

        int index_dropLocation = cursor.getColumnIndex("drop_location");
        if (index_dropLocation != -1 && !cursor.isNull(index_dropLocation)) {
            // Same lookup as the pickup, keyed by the drop_location value.
            model.dropLocation = (Location2)SQLite.select(new IProperty[0]).from(Location2.class).where(new SQLOperator[0]).and(LocationAdapter.ID.eq(cursor.getInt(index_dropLocation))).querySingle();
        } else {
            model.dropLocation = null;
        }

        // The OrDefault reads look the column up by name and fall back to the cursor's default
        // when it is missing or NULL, so absent numbers and strings do not throw.
        model.distance = cursor.getDoubleOrDefault("distance");
        model.setSpecialAssistance(cursor.getStringOrDefault("special_assistance"));
        model.setFlightNumber(cursor.getStringOrDefault("flight_number"));
        model.tripDistance = cursor.getDoubleOrDefault("tripDistance");
        model.time = cursor.getDoubleOrDefault("time");
        // requestId is read like any other text column, so a row loaded here keeps the key that
        // update, delete and exists match on.
        model.requestId = cursor.getStringOrDefault("requestId");
        model.orderId = cursor.getStringOrDefault("orderId");
        model.phone = cursor.getStringOrDefault("phone");
        model.name = cursor.getStringOrDefault("name");
        model.tripTime = cursor.getStringOrDefault("tripTime");
        model.status = cursor.getStringOrDefault("status");
        // A NULL or missing column means false, the same value that a false field writes as 0.
        int index_prebooked = cursor.getColumnIndex("prebooked");
        if (index_prebooked != -1 && !cursor.isNull(index_prebooked)) {
            model.prebooked = cursor.getBoolean(index_prebooked);
        } else {
            model.prebooked = false;
        }

        int index_ongoing = cursor.getColumnIndex("ongoing");
        if (index_ongoing != -1 && !cursor.isNull(index_ongoing)) {
            model.ongoing = cursor.getBoolean(index_ongoing);
        } else {
            model.ongoing = false;
        }

        int index_addressRequestId = cursor.getColumnIndex("address_requestId");
        if (index_addressRequestId != -1 && !cursor.isNull(index_addressRequestId)) {
            // The address link is read as a string to match its TEXT column and looked up in
            // Address2 by AddressAdapter.ID.
            model.addressRequestId = (Address2)SQLite.select(new IProperty[0]).from(Address2.class).where(new SQLOperator[0]).and(AddressAdapter.ID.eq(cursor.getString(index_addressRequestId))).querySingle();
        } else {
            model.addressRequestId = null;
        }

        model.extraTime = cursor.getStringOrDefault("extraTime");
        model.setRideBill(cursor.getStringOrDefault("rideBill"));
        model.setRideFeedback(cursor.getStringOrDefault("rideFeedback"));
        model.setRating(cursor.getStringOrDefault("rating"));
        model.setOutstationType(cursor.getStringOrDefault("outstationType"));
        int index_isPackageBooking = cursor.getColumnIndex("is_package_booking");
        if (index_isPackageBooking != -1 && !cursor.isNull(index_isPackageBooking)) {
            model.isPackageBooking = cursor.getBoolean(index_isPackageBooking);
        } else {
            model.isPackageBooking = false;
        }

        model.setOutstationStart(cursor.getStringOrDefault("outstationStart"));
        model.setOutstationEnd(cursor.getStringOrDefault("outstationEnd"));
        model.tripOtp = cursor.getStringOrDefault("tripOtp");
        int index_startLocation = cursor.getColumnIndex("start_location");
        if (index_startLocation != -1 && !cursor.isNull(index_startLocation)) {
            // The start location is looked up in Coordinates using Location2Adapter.ID and the
            // stored integer id.
            model.setStartLocation((Coordinates)SQLite.select(new IProperty[0]).from(Coordinates.class).where(new SQLOperator[0]).and(Location2Adapter.ID.eq(cursor.getInt(index_startLocation))).querySingle());
        } else {
            model.setStartLocation((Coordinates)null);
        }

    }

    @Override
    public void loadFromCursor(FlowCursor cursor, Object model) {
        loadFromCursor(cursor, (TripResponse) model);
    }

    @Override
    public boolean exists(Object model, DatabaseWrapper databaseWrapper) {
        return exists((TripResponse) model, databaseWrapper);
    }

    @Override
    public final String getTableName() {
        // Backticks quote the name, and the same quoted form appears in every SQL string here, so
        // a rename must change all of them.
        return "`TripData`";
    }

    /**
     * Binds only position 1, the single placeholder in getDeleteStatementQuery(), WHERE `requestId`=?.
     */
    public final void bindToDeleteStatement(DatabaseStatement statement, TripResponse model) {
        statement.bindStringOrNull(1, model.requestId);
    }

    @Override
    public void bindToUpdateStatement(DatabaseStatement statement, Object model) {
        bindToUpdateStatement(statement, (TripResponse) model);
    }

    @Override
    public void saveForeignKeys(Object model, DatabaseWrapper databaseWrapper) {
        saveForeignKeys((TripResponse) model, databaseWrapper);
    }

    /**
     * Matches on getPrimaryConditionClause, so only requestId decides whether the row counts as present.
     */
    public final boolean exists(TripResponse model, DatabaseWrapper databaseWrapper) {
        return SQLite.selectCountOf().from(TripResponse.class).where(new SQLOperator[]{this.getPrimaryConditionClause(model)}).hasData(databaseWrapper);
    }

    public final TripResponse newModel() {
        // Returns an empty TripResponse that loadFromCursor then fills column by column.
        return new TripResponse();
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Names 26 columns with 26 placeholders in allColumns order; bindToInsertStatement with
        // offset 0 fills them as positions 1 to 26.
        return "INSERT INTO `TripData`(`pickup_location`,`drop_location`,`distance`,`special_assistance`,`flight_number`,`tripDistance`,`time`,`requestId`,`orderId`,`phone`,`name`,`tripTime`,`status`,`prebooked`,`ongoing`,`address_requestId`,`extraTime`,`rideBill`,`rideFeedback`,`rating`,`outstationType`,`is_package_booking`,`outstationStart`,`outstationEnd`,`tripOtp`,`start_location`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // Sets all 26 columns, requestId included, then matches on the requestId bound at position
        // 27. Both places take model.requestId, so this statement rewrites the key with its own
        // value and never moves a row to a new key.
        return "UPDATE `TripData` SET `pickup_location`=?,`drop_location`=?,`distance`=?,`special_assistance`=?,`flight_number`=?,`tripDistance`=?,`time`=?,`requestId`=?,`orderId`=?,`phone`=?,`name`=?,`tripTime`=?,`status`=?,`prebooked`=?,`ongoing`=?,`address_requestId`=?,`extraTime`=?,`rideBill`=?,`rideFeedback`=?,`rating`=?,`outstationType`=?,`is_package_booking`=?,`outstationStart`=?,`outstationEnd`=?,`tripOtp`=?,`start_location`=? WHERE `requestId`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        // Matches at most one row, because requestId is the primary key.
        return "DELETE FROM `TripData` WHERE `requestId`=?";
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS makes this a no-op on an existing table, so a column added here does not
        // reach tables already on a device. requestId is the primary key; booleans and location
        // ids are INTEGER, and address_requestId is TEXT. Referenced table names come from
        // FlowManager when the string is built. With NO ACTION, SQLite takes no cascading step on
        // this table when a referenced row changes or is deleted.
        return "CREATE TABLE IF NOT EXISTS `TripData`(`pickup_location` INTEGER, `drop_location` INTEGER, `distance` REAL, `special_assistance` TEXT, `flight_number` TEXT, `tripDistance` REAL, `time` REAL, `requestId` TEXT, `orderId` TEXT, `phone` TEXT, `name` TEXT, `tripTime` TEXT, `status` TEXT, `prebooked` INTEGER, `ongoing` INTEGER, `address_requestId` TEXT, `extraTime` TEXT, `rideBill` TEXT, `rideFeedback` TEXT, `rating` TEXT, `outstationType` TEXT, `is_package_booking` INTEGER, `outstationStart` TEXT, `outstationEnd` TEXT, `tripOtp` TEXT, `start_location` INTEGER, PRIMARY KEY(`requestId`), FOREIGN KEY(`pickup_location`) REFERENCES " + FlowManager.getTableName(Location2.class) + "(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION, " + "FOREIGN KEY(`drop_location`) REFERENCES " + FlowManager.getTableName(Location2.class) + "(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION, " + "FOREIGN KEY(`address_requestId`) REFERENCES " + FlowManager.getTableName(Address2.class) + "(`requestId`) ON UPDATE NO ACTION ON DELETE NO ACTION, " + "FOREIGN KEY(`start_location`) REFERENCES " + FlowManager.getTableName(Coordinates.class) + "(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION" + ");";
    }

    @Override
    public Object newInstance() {
        // DBFlow's untyped factory; it delegates to newModel, so both return a fresh TripResponse.
        return newModel();
    }
}
