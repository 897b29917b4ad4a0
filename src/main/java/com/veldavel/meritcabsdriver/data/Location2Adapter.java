/*
 * Maps Coordinates objects to the SQLite table TWLocation2 for DBFlow, storing lat and lng as TEXT
 * under an autoincrement integer id. DBFlow calls the bind methods to fill the placeholders of the
 * SQL strings returned below, and calls loadFromCursor to build objects from query rows. Saving
 * goes through an autoincrement saver, which inserts without an id and hands the generated row id
 * to updateAutoIncrement. The Object-typed overrides only cast and delegate to the typed versions.
 * The static block gathers the three column properties in table order.
 */
package com.veldavel.meritcabsdriver.data;

import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLOperator;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class Location2Adapter extends ModelAdapter {
   /**
    * Each Property names one column for DBFlow query building, typed by its Java field type. ID is
    * the one used to build the primary-key WHERE clause.
    */
   public static final com.raizlabs.android.dbflow.sql.language.property.Property<Integer> ID = new com.raizlabs.android.dbflow.sql.language.property.Property<>(Coordinates.class, "id");
   public static final com.raizlabs.android.dbflow.sql.language.property.Property<String> LAT = new com.raizlabs.android.dbflow.sql.language.property.Property<>(Coordinates.class, "lat");
   public static final com.raizlabs.android.dbflow.sql.language.property.Property<String> LNG = new com.raizlabs.android.dbflow.sql.language.property.Property<>(Coordinates.class, "lng");
   public static final com.raizlabs.android.dbflow.sql.language.property.IProperty[] ALL_COLUMN_PROPERTIES;

   public Location2Adapter(com.raizlabs.android.dbflow.config.DatabaseDefinition database) {
      super(database);
   }

   /**
    * Fills all three placeholders of getCompiledStatementQuery: id at index 1, then lat and lng at
    * 2 and 3 through the delegate call with start 1.
    */
   public final void bindToStatement(DatabaseStatement statement, Coordinates model) {
      statement.bindLong(1, model.id);
      this.bindToInsertStatement(statement, model, 1);
   }

   /**
    * Placeholder indexes are offset by start. With start 0, lat and lng go to 1 and 2, which
    * matches the two-column getInsertStatementQuery. With start 1 they go to 2 and 3. A null
    * string is bound as SQL NULL.
    */
   public final void bindToInsertStatement(DatabaseStatement statement, Coordinates model, int start) {
      statement.bindStringOrNull(start + 1, model.lat);
      statement.bindStringOrNull(start + 2, model.lng);
   }

   /**
    * Columns are looked up by name, so a row from a query that left a column out gets the cursor's
    * default for that field instead of an error.
    */
   public final void loadFromCursor(com.raizlabs.android.dbflow.structure.database.FlowCursor cursor, Coordinates model) {
      model.id = cursor.getIntOrDefault("id");
      model.lat = cursor.getStringOrDefault("lat");
      model.lng = cursor.getStringOrDefault("lng");
   }

   public final Number getAutoIncrementingId(Coordinates model) {
      return model.id;
   }

   /**
    * Receives the row id generated by an insert. intValue narrows it to int, so ids above
    * Integer.MAX_VALUE would not round-trip.
    */
   public final void updateAutoIncrement(Coordinates model, Number id) {
      model.id = id.intValue();
   }

   public final boolean exists(Coordinates model, DatabaseWrapper wrapper) {
      // An id of 0 or less counts as unsaved and returns false without touching the database,
      // because the table's autoincrement ids start at 1. Otherwise it counts the rows that match
      // this id.
      return model.id > 0 && SQLite.selectCountOf().from(Coordinates.class)
              .where(new SQLOperator[]{this.getPrimaryConditionClause(model)}).hasData(wrapper);
   }

   public final com.raizlabs.android.dbflow.sql.language.OperatorGroup getPrimaryConditionClause(Coordinates model) {
      // Builds the condition `id` = model.id, which exists uses and DBFlow uses to target this
      // row.
      com.raizlabs.android.dbflow.sql.language.OperatorGroup clause = OperatorGroup.clause();
      clause.and(ID.eq(model.id));
      return clause;
   }

   public final void bindToDeleteStatement(DatabaseStatement statement, Coordinates model) {
      statement.bindLong(1, model.id);
   }

   /**
    * Binds four placeholders: the first three set id, lat and lng, and the fourth is the WHERE id.
    * For id 5, that is 5, lat, lng, 5.
    */
   public final void bindToUpdateStatement(DatabaseStatement statement, Coordinates model) {
      statement.bindLong(1, model.id);
      statement.bindStringOrNull(2, model.lat);
      statement.bindStringOrNull(3, model.lng);
      statement.bindLong(4, model.id);
   }

   @Override
   public final String getTableName() {
      return "`TWLocation2`";
   }

   @Override
   public final String getCompiledStatementQuery() {
      return "INSERT INTO `TWLocation2`(`id`,`lat`,`lng`) VALUES (?,?,?)";
   }

   @Override
   public final String getUpdateStatementQuery() {
      return "UPDATE `TWLocation2` SET `id`=?,`lat`=?,`lng`=? WHERE `id`=?";
   }

   @Override
   public final String getDeleteStatementQuery() {
      return "DELETE FROM `TWLocation2` WHERE `id`=?";
   }

   @Override
   public final String getCreationQuery() {
      // With AUTOINCREMENT, SQLite issues increasing ids and does not reuse the ids of deleted
      // rows. Because lat and lng are TEXT, coordinates come back as the exact strings that were
      // stored.
      return "CREATE TABLE IF NOT EXISTS `TWLocation2`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `lat` TEXT, `lng` TEXT)";
   }

   @Override
   public final com.raizlabs.android.dbflow.sql.saveable.ModelSaver<Coordinates> createSingleModelSaver() {
      // DBFlow's autoincrement saver inserts through getInsertStatementQuery so SQLite assigns the
      // id, then passes that id to updateAutoIncrement.
      return new com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver<>();
   }

   public final Coordinates newInstance() {
      return new Coordinates();
   }

   @Override
   public final Class<Coordinates> getModelClass() {
      return Coordinates.class;
   }

   @Override
   public final String getInsertStatementQuery() {
      // Leaves id out so SQLite picks it, unlike getCompiledStatementQuery, which inserts an
      // explicit id.
      return "INSERT INTO `TWLocation2`(`lat`,`lng`) VALUES (?,?)";
   }

   /**
    * The Object overloads exist because the raw ModelAdapter superclass calls them with Object.
    * Each one casts, so passing any other model type throws ClassCastException.
    */
   @Override
   public void bindToStatement(DatabaseStatement statement, Object model) {
      this.bindToStatement(statement, (Coordinates)model);
   }

   @Override
   public void bindToUpdateStatement(DatabaseStatement statement, Object model) {
      this.bindToUpdateStatement(statement, (Coordinates)model);
   }

   @Override
   public Number getAutoIncrementingId(Object model) {
      return this.getAutoIncrementingId((Coordinates)model);
   }

   @Override
   public void bindToDeleteStatement(DatabaseStatement statement, Object model) {
      this.bindToDeleteStatement(statement, (Coordinates)model);
   }

   @Override
   public boolean exists(Object model, DatabaseWrapper wrapper) {
      return this.exists((Coordinates)model, wrapper);
   }

   @Override
   public void loadFromCursor(com.raizlabs.android.dbflow.structure.database.FlowCursor cursor, Object model) {
      this.loadFromCursor(cursor, (Coordinates)model);
   }

   @Override
   public void bindToInsertStatement(DatabaseStatement statement, Object model, int start) {
      this.bindToInsertStatement(statement, (Coordinates)model, start);
   }

   @Override
   public void updateAutoIncrement(Object model, Number id) {
      this.updateAutoIncrement((Coordinates)model, id);
   }

   @Override
   public OperatorGroup getPrimaryConditionClause(Object model) {
      return this.getPrimaryConditionClause((Coordinates)model);
   }

   static {
      // The order id, lat, lng matches the column order in getCreationQuery.
      com.raizlabs.android.dbflow.sql.language.property.IProperty[] columns = new com.raizlabs.android.dbflow.sql.language.property.IProperty[3];
      columns[0] = ID;
      columns[1] = LAT;
      columns[2] = LNG;
      ALL_COLUMN_PROPERTIES = columns;
   }
}
