package com.veldavel.meritcabsdriver.data;

import com.raizlabs.android.dbflow.e.a.n;
import com.raizlabs.android.dbflow.e.a.o;
import com.raizlabs.android.dbflow.e.a.p;
import com.raizlabs.android.dbflow.f.a.g;
import com.raizlabs.android.dbflow.f.a.i;
import com.raizlabs.android.dbflow.f.f;

/**
 * Maps Coordinates to the `TWLocation2` table, where lat and lng are TEXT columns. Every index
 * used below assumes the column order id, lat, lng from the SQL strings.
 */
public final class Location2Adapter extends f {
   public static final com.raizlabs.android.dbflow.e.a.a.b_2<Integer> ID = new com.raizlabs.android.dbflow.e.a.a.b_2<>(Coordinates.class, "id");
   public static final com.raizlabs.android.dbflow.e.a.a.b_2<String> LAT = new com.raizlabs.android.dbflow.e.a.a.b_2<>(Coordinates.class, "lat");
   public static final com.raizlabs.android.dbflow.e.a.a.b_2<String> LNG = new com.raizlabs.android.dbflow.e.a.a.b_2<>(Coordinates.class, "lng");
   public static final com.raizlabs.android.dbflow.e.a.a.a_2[] ALL_COLUMN_PROPERTIES;

   public Location2Adapter(com.raizlabs.android.dbflow.config.b_2 database) {
      super(database);
   }

   /**
    * id takes slot 1, so lat and lng are bound from offset 1 and land in slots 2 and 3, matching
    * the three-column INSERT.
    */
   public final void bindAllValues(g statement, Coordinates model) {
      statement.a(1, model.id);
      this.bindLocationValues(statement, model, 1);
   }

   /**
    * lat goes to start+1 and lng to start+2. For example, start 1 binds slots 2 and 3. Both are
    * bound as strings because the columns are TEXT.
    */
   public final void bindLocationValues(g statement, Coordinates model, int start) {
      statement.b(start + 1, model.lat);
      statement.b(start + 2, model.lng);
   }

   public final void loadFromCursor(com.raizlabs.android.dbflow.f.a.j cursor, Coordinates model) {
      model.id = cursor.b("id");
      model.lat = cursor.a("lat");
      model.lng = cursor.a("lng");
   }

   public final Number getId(Coordinates model) {
      return model.id;
   }

   /**
    * Narrowed with intValue, so a Number beyond int range wraps. For example, a long of 2147483648
    * becomes -2147483648.
    */
   public final void setId(Coordinates model, Number id) {
      model.id = id.intValue();
   }

   /**
    * An id of zero or below counts as not stored, and no query runs. Otherwise a select on the
    * primary key decides.
    */
   public final boolean existsInDatabase(Coordinates model, i wrapper) {
      return model.id > 0 && p.b().a(Coordinates.class)
              .a(new o[]{this.getPrimaryConditionClause(model)}).c(wrapper);
   }

   public final com.raizlabs.android.dbflow.e.a.n getPrimaryConditionClause(Coordinates model) {
      com.raizlabs.android.dbflow.e.a.n clause = n.h();
      clause.a(ID.a(model.id));
      return clause;
   }

   public final void bindPrimaryKey(g statement, Coordinates model) {
      statement.a(1, model.id);
   }

   /**
    * Four slots match the UPDATE: three SET values, then the WHERE id. That is why id is bound
    * twice. Change these indexes if the column list changes.
    */
   public final void bindUpdateValues(g statement, Coordinates model) {
      statement.a(1, model.id);
      statement.b(2, model.lat);
      statement.b(3, model.lng);
      statement.a(4, model.id);
   }

   @Override
   public final String b() {
      return "`TWLocation2`";
   }

   @Override
   public final String d() {
      return "INSERT INTO `TWLocation2`(`id`,`lat`,`lng`) VALUES (?,?,?)";
   }

   @Override
   public final String e() {
      return "UPDATE `TWLocation2` SET `id`=?,`lat`=?,`lng`=? WHERE `id`=?";
   }

   @Override
   public final String f() {
      return "DELETE FROM `TWLocation2` WHERE `id`=?";
   }

   @Override
   public final String g() {
      return "CREATE TABLE IF NOT EXISTS `TWLocation2`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `lat` TEXT, `lng` TEXT)";
   }

   @Override
   public final com.raizlabs.android.dbflow.e.d.b_2<Coordinates> i() {
      return new com.raizlabs.android.dbflow.e.d.a_2<>();
   }

   public final Coordinates newInstance() {
      return new Coordinates();
   }

   @Override
   public Object h() {
      return this.newInstance();
   }

   @Override
   public final Class<Coordinates> a() {
      return Coordinates.class;
   }

   @Override
   public final String j() {
      // This insert leaves out id, so the database assigns it through AUTOINCREMENT.
      return "INSERT INTO `TWLocation2`(`lat`,`lng`) VALUES (?,?)";
   }

   @Override
   public void c(g statement, Object model) {
      this.bindAllValues(statement, (Coordinates)model);
   }

   @Override
   public void b(g statement, Object model) {
      this.bindUpdateValues(statement, (Coordinates)model);
   }

   @Override
   public Number b(Object model) {
      return this.getId((Coordinates)model);
   }

   @Override
   public void a(g statement, Object model) {
      this.bindPrimaryKey(statement, (Coordinates)model);
   }

   @Override
   public boolean a(Object model, i wrapper) {
      return this.existsInDatabase((Coordinates)model, wrapper);
   }

   @Override
   public void a(com.raizlabs.android.dbflow.f.a.j cursor, Object model) {
      this.loadFromCursor(cursor, (Coordinates)model);
   }

   @Override
   public void a(g statement, Object model, int start) {
      this.bindLocationValues(statement, (Coordinates)model, start);
   }

   @Override
   public void a(Object model, Number id) {
      this.setId((Coordinates)model, id);
   }

   @Override
   public n a(Object model) {
      return this.getPrimaryConditionClause((Coordinates)model);
   }

   static {
      // The order must stay id, lat, lng, the same as the table columns.
      com.raizlabs.android.dbflow.e.a.a.a_2[] columns = new com.raizlabs.android.dbflow.e.a.a.a_2[3];
      columns[0] = ID;
      columns[1] = LAT;
      columns[2] = LNG;
      ALL_COLUMN_PROPERTIES = columns;
   }
}
