/*
 * Maps Location2 objects to the SQLite table TWLocation for DBFlow, storing lat and lng as REAL
 * under an autoincrement integer id. The bind methods fill placeholders in the SQL strings
 * returned further down, and loadFromCursor rebuilds objects from query rows. Inserts go through
 * an autoincrement saver that leaves id out and writes the id SQLite generates back through
 * updateAutoIncrement. The Object-typed overrides cast and forward to the typed methods. The
 * static block lists the three column properties in table order.
 */
package com.veldavel.meritcabsdriver.data;

import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLOperator;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class LocationAdapter extends ModelAdapter {
   /**
    * Column handles for building DBFlow queries, with generic types following the Java fields. ID
    * forms the primary-key condition.
    */
   public static final com.raizlabs.android.dbflow.sql.language.property.Property<Integer> ID = new com.raizlabs.android.dbflow.sql.language.property.Property<>(Location2.class, "id");
   public static final com.raizlabs.android.dbflow.sql.language.property.Property<Double> LAT = new com.raizlabs.android.dbflow.sql.language.property.Property<>(Location2.class, "lat");
   public static final com.raizlabs.android.dbflow.sql.language.property.Property<Double> LNG = new com.raizlabs.android.dbflow.sql.language.property.Property<>(Location2.class, "lng");
   public static final com.raizlabs.android.dbflow.sql.language.property.IProperty[] ALL_COLUMN_PROPERTIES;

   public LocationAdapter(com.raizlabs.android.dbflow.config.DatabaseDefinition database) {
      super(database);
   }

   /**
    * Binds id to placeholder 1 of the three-column compiled insert, then delegates with start 1 so
    * lat and lng fill placeholders 2 and 3.
    */
   public final void bindToStatement(DatabaseStatement statement, Location2 model) {
      statement.bindLong(1, model.id);
      this.bindToInsertStatement(statement, model, 1);
   }

   /**
    * Indexes are start+1 and start+2: start 0 fills the two-placeholder getInsertStatementQuery,
    * and start 1 follows an id already bound at index 1.
    */
   public final void bindToInsertStatement(DatabaseStatement statement, Location2 model, int start) {
      statement.bindDouble(start + 1, model.lat);
      statement.bindDouble(start + 2, model.lng);
   }

   /**
    * Reads by column name, so a column missing from the query's result leaves the field at the
    * cursor's default instead of failing.
    */
   public final void loadFromCursor(com.raizlabs.android.dbflow.structure.database.FlowCursor cursor, Location2 model) {
      model.id = cursor.getIntOrDefault("id");
      model.lat = cursor.getDoubleOrDefault("lat");
      model.lng = cursor.getDoubleOrDefault("lng");
   }

   public final Number getAutoIncrementingId(Location2 model) {
      return model.id;
   }

   /**
    * Stores the generated row id. intValue narrows it, so ids past Integer.MAX_VALUE would not be
    * kept intact.
    */
   public final void updateAutoIncrement(Location2 model, Number id) {
      model.id = id.intValue();
   }

   public final boolean exists(Location2 model, DatabaseWrapper wrapper) {
      // Short-circuits to false for id 0 or below, since autoincrement ids begin at 1. Only a
      // positive id runs a count query for a matching row.
      return model.id > 0 && SQLite.selectCountOf().from(Location2.class)
              .where(new SQLOperator[]{this.getPrimaryConditionClause(model)}).hasData(wrapper);
   }

   /**
    * Produces the WHERE condition `id` = model.id, shared by exists and by DBFlow's row targeting
    * for this model.
    */
   public final com.raizlabs.android.dbflow.sql.language.OperatorGroup getPrimaryConditionClause(Location2 model) {
      com.raizlabs.android.dbflow.sql.language.OperatorGroup clause = OperatorGroup.clause();
      clause.and(ID.eq(model.id));
      return clause;
   }

   public final void bindToDeleteStatement(DatabaseStatement statement, Location2 model) {
      statement.bindLong(1, model.id);
   }

   /**
    * Order is id, lat, lng for the SET list and id again for the WHERE. A model with id 7 binds 7,
    * lat, lng, 7.
    */
   public final void bindToUpdateStatement(DatabaseStatement statement, Location2 model) {
      statement.bindLong(1, model.id);
      statement.bindDouble(2, model.lat);
      statement.bindDouble(3, model.lng);
      statement.bindLong(4, model.id);
   }

   @Override
   public final String getTableName() {
      return "`TWLocation`";
   }

   @Override
   public final String getCompiledStatementQuery() {
      return "INSERT INTO `TWLocation`(`id`,`lat`,`lng`) VALUES (?,?,?)";
   }

   @Override
   public final String getUpdateStatementQuery() {
      return "UPDATE `TWLocation` SET `id`=?,`lat`=?,`lng`=? WHERE `id`=?";
   }

   @Override
   public final String getDeleteStatementQuery() {
      return "DELETE FROM `TWLocation` WHERE `id`=?";
   }

   @Override
   public final String getCreationQuery() {
      // REAL columns hold the coordinates as floating-point numbers. AUTOINCREMENT keeps SQLite
      // from handing out the id of a deleted row again.
      return "CREATE TABLE IF NOT EXISTS `TWLocation`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `lat` REAL, `lng` REAL)";
   }

   @Override
   public final com.raizlabs.android.dbflow.sql.saveable.ModelSaver<Location2> createSingleModelSaver() {
      // DBFlow's autoincrement saver inserts through getInsertStatementQuery and then passes the
      // new id to updateAutoIncrement.
      return new com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver<>();
   }

   public final Location2 newInstance() {
      return new Location2();
   }

   @Override
   public final Class<Location2> getModelClass() {
      return Location2.class;
   }

   @Override
   public final String getInsertStatementQuery() {
      // No id column here: SQLite assigns it, whereas getCompiledStatementQuery inserts a
      // caller-supplied id.
      return "INSERT INTO `TWLocation`(`lat`,`lng`) VALUES (?,?)";
   }

   /**
    * The raw ModelAdapter base calls these Object overloads. Each one casts to Location2, so a
    * different model type throws ClassCastException.
    */
   @Override
   public void bindToStatement(DatabaseStatement statement, Object model) {
      this.bindToStatement(statement, (Location2)model);
   }

   @Override
   public void bindToUpdateStatement(DatabaseStatement statement, Object model) {
      this.bindToUpdateStatement(statement, (Location2)model);
   }

   @Override
   public Number getAutoIncrementingId(Object model) {
      return this.getAutoIncrementingId((Location2)model);
   }

   @Override
   public void bindToDeleteStatement(DatabaseStatement statement, Object model) {
      this.bindToDeleteStatement(statement, (Location2)model);
   }

   @Override
   public boolean exists(Object model, DatabaseWrapper wrapper) {
      return this.exists((Location2)model, wrapper);
   }

   @Override
   public void loadFromCursor(com.raizlabs.android.dbflow.structure.database.FlowCursor cursor, Object model) {
      this.loadFromCursor(cursor, (Location2)model);
   }

   @Override
   public void bindToInsertStatement(DatabaseStatement statement, Object model, int start) {
      this.bindToInsertStatement(statement, (Location2)model, start);
   }

   @Override
   public void updateAutoIncrement(Object model, Number id) {
      this.updateAutoIncrement((Location2)model, id);
   }

   @Override
   public OperatorGroup getPrimaryConditionClause(Object model) {
      return this.getPrimaryConditionClause((Location2)model);
   }

   static {
      // Kept in the same id, lat, lng order as the table definition.
      com.raizlabs.android.dbflow.sql.language.property.IProperty[] columns = new com.raizlabs.android.dbflow.sql.language.property.IProperty[3];
      columns[0] = ID;
      columns[1] = LAT;
      columns[2] = LNG;
      ALL_COLUMN_PROPERTIES = columns;
   }
}
