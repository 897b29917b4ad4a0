package com.veldavel.meritcabsdriver.data;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.e.a.a.a_2;
import com.raizlabs.android.dbflow.e.a.a.b_2;
import com.raizlabs.android.dbflow.e.a.n;
import com.raizlabs.android.dbflow.e.a.o;
import com.raizlabs.android.dbflow.e.a.p;
import com.raizlabs.android.dbflow.f.a.g;
import com.raizlabs.android.dbflow.f.a.i;
import com.raizlabs.android.dbflow.f.a.j;
import com.raizlabs.android.dbflow.f.f;

/**
 * Maps TripResponse objects to rows of the `TripData` table named in b(). Column names, the SQL
 * text and the bind positions must stay in step: position n binds the nth column of d(), and
 * populateFromCursor reads by the same names.
 */
public final class TripDataAdapter extends f {
    /**
     * Column names must match the CREATE TABLE text exactly, including the mix of snake_case and
     * camelCase.
     */
    public static final b_2<Integer> pickupLocation = new b_2<>(TripResponse.class, "pickup_location");
    public static final b_2<Integer> dropLocation = new b_2<>(TripResponse.class, "drop_location");
    public static final b_2<Double> distance = new b_2<>(TripResponse.class, "distance");
    public static final b_2<String> specialAssistance = new b_2<>(TripResponse.class, "special_assistance");
    public static final b_2<String> flightNumber = new b_2<>(TripResponse.class, "flight_number");
    public static final b_2<Double> tripDistance = new b_2<>(TripResponse.class, "tripDistance");
    public static final b_2<Double> time = new b_2<>(TripResponse.class, "time");
    public static final b_2<String> requestId = new b_2<>(TripResponse.class, "requestId");
    public static final b_2<String> orderId = new b_2<>(TripResponse.class, "orderId");
    public static final b_2<String> phone = new b_2<>(TripResponse.class, "phone");
    public static final b_2<String> name = new b_2<>(TripResponse.class, "name");
    public static final b_2<String> tripTime = new b_2<>(TripResponse.class, "tripTime");
    public static final b_2<String> status = new b_2<>(TripResponse.class, "status");
    public static final b_2<Boolean> prebooked = new b_2<>(TripResponse.class, "prebooked");
    public static final b_2<Boolean> ongoing = new b_2<>(TripResponse.class, "ongoing");
    public static final b_2<String> addressRequestId = new b_2<>(TripResponse.class, "address_requestId");
    public static final b_2<String> extraTime = new b_2<>(TripResponse.class, "extraTime");
    public static final b_2<String> rideBill = new b_2<>(TripResponse.class, "rideBill");
    public static final b_2<String> rideFeedback = new b_2<>(TripResponse.class, "rideFeedback");
    public static final b_2<String> rating = new b_2<>(TripResponse.class, "rating");
    public static final b_2<String> outstationType = new b_2<>(TripResponse.class, "outstationType");
    public static final b_2<Boolean> isPackageBooking = new b_2<>(TripResponse.class, "is_package_booking");
    public static final b_2<String> outstationStart = new b_2<>(TripResponse.class, "outstationStart");
    public static final b_2<String> outstationEnd = new b_2<>(TripResponse.class, "outstationEnd");
    public static final b_2<String> tripOtp = new b_2<>(TripResponse.class, "tripOtp");
    public static final b_2<Integer> startLocation = new b_2<>(TripResponse.class, "start_location");
    /**
     * Same order as the column lists in d(), e() and CREATE TABLE; keep all of them aligned when
     * adding a column.
     */
    public static final a_2[] allColumns = new a_2[] { pickupLocation, dropLocation, distance, specialAssistance, flightNumber, tripDistance, time, requestId, orderId, phone, name, tripTime, status, prebooked, ongoing, addressRequestId, extraTime, rideBill, rideFeedback, rating, outstationType, isPackageBooking, outstationStart, outstationEnd, tripOtp, startLocation };

    public TripDataAdapter(com.raizlabs.android.dbflow.config.b_2 databaseDefinition) {
        super(databaseDefinition);
    }

    /**
     * requestId is the table's only primary key, so this one-column condition picks out a single
     * row.
     */
    public final n getPrimaryCondition(TripResponse model) {
        n condition = n.h();
        condition.a(requestId.a(model.requestId));
        return condition;
    }

    @Override
    public n a(Object model) {
        return getPrimaryCondition((TripResponse) model);
    }

    @Override
    public final Class<TripResponse> a() {
        return TripResponse.class;
    }

    /**
     * Each non-null reference is passed the wrapper; a null pickup, drop or start location is
     * skipped.
     */
    public final void saveForeignKeys(TripResponse model, i databaseWrapper) {
        if (model.pickupLocation != null) {
            model.pickupLocation.a(databaseWrapper);
        }

        if (model.dropLocation != null) {
            model.dropLocation.a(databaseWrapper);
        }

        if (model.getStartLocation() != null) {
            model.getStartLocation().a(databaseWrapper);
        }

    }

    /**
     * Positions 1–26 follow the column order of d(). Position 27 lines up with the last
     * placeholder of e(), WHERE `requestId`=?; d() itself has only 26.
     */
    public final void bindToInsertStatement(g statement, TripResponse model) {
        if (model.pickupLocation != null) {
            // A reference is stored as the referenced object's id; an absent reference takes the
            // one-argument form at the same position.
            statement.a(1, model.pickupLocation.id);
        } else {
            statement.a(1);
        }

        if (model.dropLocation != null) {
            statement.a(2, model.dropLocation.id);
        } else {
            statement.a(2);
        }

        statement.a(3, model.distance);
        statement.b(4, model.getSpecialAssistance());
        statement.b(5, model.getFlightNumber());
        statement.a(6, model.tripDistance);
        statement.a(7, model.time);
        statement.b(8, model.requestId);
        statement.b(9, model.orderId);
        statement.b(10, model.phone);
        statement.b(11, model.name);
        statement.b(12, model.tripTime);
        statement.b(13, model.status);
        // Booleans go to INTEGER columns as 1 or 0. The local ongoing is always 0L and only serves
        // as the false value at position 22; it is unrelated to model.ongoing.
        boolean prebooked = model.prebooked;
        long ongoing = 0L;
        statement.a(14, prebooked ? 1L : 0L);
        statement.a(15, model.ongoing ? 1L : 0L);
        // Stores the address's requestId, matching the TEXT foreign key to Address2's `requestId`.
        if (model.addressRequestId != null) {
            statement.b(16, model.addressRequestId.requestId);
        } else {
            statement.a(16);
        }

        statement.b(17, model.extraTime);
        statement.b(18, model.getRideBill());
        statement.b(19, model.getRideFeedback());
        statement.b(20, model.getRating());
        statement.b(21, model.getOutstationType());
        statement.a(22, model.isPackageBooking ? 1L : ongoing);
        statement.b(23, model.getOutstationStart());
        statement.b(24, model.getOutstationEnd());
        statement.b(25, model.tripOtp);
        if (model.getStartLocation() != null) {
            statement.a(26, model.getStartLocation().id);
        } else {
            statement.a(26);
        }

        statement.b(27, model.requestId);
    }

    /**
     * Binds the same 26 values as bindToInsertStatement, shifted by offset and without the
     * trailing requestId. With offset 0 they take positions 1–26; with offset 26, pickup_location
     * takes 27.
     */
    public final void bindToStatementWithOffset(g statement, TripResponse model, int offset) {
        if (model.pickupLocation != null) {
            statement.a(offset + 1, model.pickupLocation.id);
        } else {
            statement.a(offset + 1);
        }

        if (model.dropLocation != null) {
            statement.a(offset + 2, model.dropLocation.id);
        } else {
            statement.a(offset + 2);
        }

        statement.a(offset + 3, model.distance);
        statement.b(offset + 4, model.getSpecialAssistance());
        statement.b(offset + 5, model.getFlightNumber());
        statement.a(offset + 6, model.tripDistance);
        statement.a(offset + 7, model.time);
        statement.b(offset + 8, model.requestId);
        statement.b(offset + 9, model.orderId);
        statement.b(offset + 10, model.phone);
        statement.b(offset + 11, model.name);
        statement.b(offset + 12, model.tripTime);
        statement.b(offset + 13, model.status);
        boolean prebooked = model.prebooked;
        long ongoing = 0L;
        statement.a(offset + 14, prebooked ? 1L : 0L);
        statement.a(offset + 15, model.ongoing ? 1L : 0L);
        if (model.addressRequestId != null) {
            statement.b(offset + 16, model.addressRequestId.requestId);
        } else {
            statement.a(offset + 16);
        }

        statement.b(offset + 17, model.extraTime);
        statement.b(offset + 18, model.getRideBill());
        statement.b(offset + 19, model.getRideFeedback());
        statement.b(offset + 20, model.getRating());
        statement.b(offset + 21, model.getOutstationType());
        statement.a(offset + 22, model.isPackageBooking ? 1L : ongoing);
        statement.b(offset + 23, model.getOutstationStart());
        statement.b(offset + 24, model.getOutstationEnd());
        statement.b(offset + 25, model.tripOtp);
        if (model.getStartLocation() != null) {
            statement.a(offset + 26, model.getStartLocation().id);
        } else {
            statement.a(offset + 26);
        }

    }

    @Override
    public void a(g statement, Object model) {
        bindPrimaryKey(statement, (TripResponse) model);
    }

    @Override
    public void a(g statement, Object model, int offset) {
        bindToStatementWithOffset(statement, (TripResponse) model, offset);
    }

    /**
     * A column missing from the cursor (index -1) or holding NULL leaves a reference null and a
     * boolean false. Each present reference is loaded by its own query on the stored key, so a row
     * with all four set costs four extra queries.
     */
    public final void populateFromCursor(j cursor, TripResponse model) {
        int index_pickupLocation = cursor.getColumnIndex("pickup_location");
        if (index_pickupLocation != -1 && !cursor.isNull(index_pickupLocation)) {
            model.pickupLocation = (Location2)p.a(new a_2[0]).a(Location2.class).a(new o[0]).a(LocationAdapter.ID.a(cursor.getInt(index_pickupLocation))).d();
        } else {
            model.pickupLocation = null;
        }

        int index_dropLocation = cursor.getColumnIndex("drop_location");
        if (index_dropLocation != -1 && !cursor.isNull(index_dropLocation)) {
            model.dropLocation = (Location2)p.a(new a_2[0]).a(Location2.class).a(new o[0]).a(LocationAdapter.ID.a(cursor.getInt(index_dropLocation))).d();
        } else {
            model.dropLocation = null;
        }

        model.distance = cursor.c("distance");
        model.setSpecialAssistance(cursor.a("special_assistance"));
        model.setFlightNumber(cursor.a("flight_number"));
        model.tripDistance = cursor.c("tripDistance");
        model.time = cursor.c("time");
        model.requestId = cursor.a("requestId");
        model.orderId = cursor.a("orderId");
        model.phone = cursor.a("phone");
        model.name = cursor.a("name");
        model.tripTime = cursor.a("tripTime");
        model.status = cursor.a("status");
        int index_prebooked = cursor.getColumnIndex("prebooked");
        if (index_prebooked != -1 && !cursor.isNull(index_prebooked)) {
            model.prebooked = cursor.e(index_prebooked);
        } else {
            model.prebooked = false;
        }

        int index_ongoing = cursor.getColumnIndex("ongoing");
        if (index_ongoing != -1 && !cursor.isNull(index_ongoing)) {
            model.ongoing = cursor.e(index_ongoing);
        } else {
            model.ongoing = false;
        }

        int index_addressRequestId = cursor.getColumnIndex("address_requestId");
        // The address key is TEXT, so it is read with getString, unlike the integer location keys.
        if (index_addressRequestId != -1 && !cursor.isNull(index_addressRequestId)) {
            model.addressRequestId = (Address2)p.a(new a_2[0]).a(Address2.class).a(new o[0]).a(AddressAdapter.ID.a(cursor.getString(index_addressRequestId))).d();
        } else {
            model.addressRequestId = null;
        }

        model.extraTime = cursor.a("extraTime");
        model.setRideBill(cursor.a("rideBill"));
        model.setRideFeedback(cursor.a("rideFeedback"));
        model.setRating(cursor.a("rating"));
        model.setOutstationType(cursor.a("outstationType"));
        int index_isPackageBooking = cursor.getColumnIndex("is_package_booking");
        if (index_isPackageBooking != -1 && !cursor.isNull(index_isPackageBooking)) {
            model.isPackageBooking = cursor.e(index_isPackageBooking);
        } else {
            model.isPackageBooking = false;
        }

        model.setOutstationStart(cursor.a("outstationStart"));
        model.setOutstationEnd(cursor.a("outstationEnd"));
        model.tripOtp = cursor.a("tripOtp");
        int index_startLocation = cursor.getColumnIndex("start_location");
        if (index_startLocation != -1 && !cursor.isNull(index_startLocation)) {
            model.setStartLocation((Coordinates)p.a(new a_2[0]).a(Coordinates.class).a(new o[0]).a(Location2Adapter.ID.a(cursor.getInt(index_startLocation))).d());
        } else {
            model.setStartLocation((Coordinates)null);
        }

    }

    @Override
    public void a(j cursor, Object model) {
        populateFromCursor(cursor, (TripResponse) model);
    }

    @Override
    public boolean a(Object model, i databaseWrapper) {
        return existsInDatabase((TripResponse) model, databaseWrapper);
    }

    @Override
    public final String b() {
        return "`TripData`";
    }

    /**
     * Binds only position 1, the single placeholder in f(), WHERE `requestId`=?.
     */
    public final void bindPrimaryKey(g statement, TripResponse model) {
        statement.b(1, model.requestId);
    }

    @Override
    public void b(g statement, Object model) {
        bindToInsertStatement(statement, (TripResponse) model);
    }

    @Override
    public void b(Object model, i databaseWrapper) {
        saveForeignKeys((TripResponse) model, databaseWrapper);
    }

    /**
     * Matches on getPrimaryCondition, so only requestId decides whether the row counts as present.
     */
    public final boolean existsInDatabase(TripResponse model, i databaseWrapper) {
        return p.b().a(TripResponse.class).a(new o[]{this.getPrimaryCondition(model)}).c(databaseWrapper);
    }

    public final TripResponse newModel() {
        return new TripResponse();
    }

    @Override
    public final String d() {
        // 26 placeholders, one per column, in allColumns order.
        return "INSERT INTO `TripData`(`pickup_location`,`drop_location`,`distance`,`special_assistance`,`flight_number`,`tripDistance`,`time`,`requestId`,`orderId`,`phone`,`name`,`tripTime`,`status`,`prebooked`,`ongoing`,`address_requestId`,`extraTime`,`rideBill`,`rideFeedback`,`rating`,`outstationType`,`is_package_booking`,`outstationStart`,`outstationEnd`,`tripOtp`,`start_location`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String e() {
        // 27 placeholders: the 26 SET values, then requestId for the WHERE clause.
        return "UPDATE `TripData` SET `pickup_location`=?,`drop_location`=?,`distance`=?,`special_assistance`=?,`flight_number`=?,`tripDistance`=?,`time`=?,`requestId`=?,`orderId`=?,`phone`=?,`name`=?,`tripTime`=?,`status`=?,`prebooked`=?,`ongoing`=?,`address_requestId`=?,`extraTime`=?,`rideBill`=?,`rideFeedback`=?,`rating`=?,`outstationType`=?,`is_package_booking`=?,`outstationStart`=?,`outstationEnd`=?,`tripOtp`=?,`start_location`=? WHERE `requestId`=?";
    }

    @Override
    public final String f() {
        return "DELETE FROM `TripData` WHERE `requestId`=?";
    }

    @Override
    public final String g() {
        // IF NOT EXISTS leaves an existing table as it is, so new columns here are not added to
        // it. Referenced table names come from FlowManager at runtime. All foreign keys use NO
        // ACTION, so deleting a location or address does not cascade to trips.
        return "CREATE TABLE IF NOT EXISTS `TripData`(`pickup_location` INTEGER, `drop_location` INTEGER, `distance` REAL, `special_assistance` TEXT, `flight_number` TEXT, `tripDistance` REAL, `time` REAL, `requestId` TEXT, `orderId` TEXT, `phone` TEXT, `name` TEXT, `tripTime` TEXT, `status` TEXT, `prebooked` INTEGER, `ongoing` INTEGER, `address_requestId` TEXT, `extraTime` TEXT, `rideBill` TEXT, `rideFeedback` TEXT, `rating` TEXT, `outstationType` TEXT, `is_package_booking` INTEGER, `outstationStart` TEXT, `outstationEnd` TEXT, `tripOtp` TEXT, `start_location` INTEGER, PRIMARY KEY(`requestId`), FOREIGN KEY(`pickup_location`) REFERENCES " + FlowManager.a(Location2.class) + "(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION, " + "FOREIGN KEY(`drop_location`) REFERENCES " + FlowManager.a(Location2.class) + "(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION, " + "FOREIGN KEY(`address_requestId`) REFERENCES " + FlowManager.a(Address2.class) + "(`requestId`) ON UPDATE NO ACTION ON DELETE NO ACTION, " + "FOREIGN KEY(`start_location`) REFERENCES " + FlowManager.a(Coordinates.class) + "(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION" + ");";
    }

    @Override
    public Object h() {
        return newModel();
    }
}
