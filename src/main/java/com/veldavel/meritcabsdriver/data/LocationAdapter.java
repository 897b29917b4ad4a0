package com.veldavel.meritcabsdriver.data;

import com.raizlabs.android.dbflow.e.a.n;
import com.raizlabs.android.dbflow.e.a.o;
import com.raizlabs.android.dbflow.e.a.p;
import com.raizlabs.android.dbflow.f.a.g;
import com.raizlabs.android.dbflow.f.a.i;
import com.raizlabs.android.dbflow.f.f;

/**
 * Maps Location2 to the `TWLocation` table. Here lat and lng are REAL and are read and written as
 * doubles, unlike the TEXT table handled by Location2Adapter.
 */
public final class LocationAdapter extends f {
   public static final com.raizlabs.android.dbflow.e.a.a.b_2<Integer> ID = new com.raizlabs.android.dbflow.e.a.a.b_2<>(Location2.class, "id");
   public static final com.raizlabs.android.dbflow.e.a.a.b_2<Double> LAT = new com.raizlabs.android.dbflow.e.a.a.b_2<>(Location2.class, "lat");
   public static final com.raizlabs.android.dbflow.e.a.a.b_2<Double> LNG = new com.raizlabs.android.dbflow.e.a.a.b_2<>(Location2.class, "lng");
   public static final com.raizlabs.android.dbflow.e.a.a.a_2[] ALL_COLUMN_PROPERTIES;

   public LocationAdapter(com.raizlabs.android.dbflow.config.b_2 database) {
      super(database);
   }

   /**
    * Slot 1 holds id, and the lat/lng binder starts at offset 1. This fills slots 2 and 3 of the
    * three-placeholder INSERT.
    */
   public final void bindAllValues(g statement, Location2 model) {
      statement.a(1, model.id);
      this.bindLocationValues(statement, model, 1);
   }

   /**
    * Slots are start+1 and start+2. For example, with start 1 lat goes to 2 and lng to 3.
    */
   public final void bindLocationValues(g statement, Location2 model, int start) {
      statement.a(start + 1, model.lat);
      statement.a(start + 2, model.lng);
   }

   public final void loadFromCursor(com.raizlabs.android.dbflow.f.a.j cursor, Location2 model) {
      model.id = cursor.b("id");
      model.lat = cursor.c("lat");
      model.lng = cursor.c("lng");
   }

   public final Number getId(Location2 model) {
      return model.id;
   }

   /**
    * intValue keeps only the low 32 bits of a larger Number, so very large row ids wrap negative.
    */
   public final void setId(Location2 model, Number id) {
      model.id = id.intValue();
   }

   /**
    * Ids of zero or less are treated as never saved, so the lookup query is skipped for them.
    */
   public final boolean existsInDatabase(Location2 model, i wrapper) {
      return model.id > 0 && p.b().a(Location2.class)
              .a(new o[]{this.getPrimaryConditionClause(model)}).c(wrapper);
   }

   public final com.raizlabs.android.dbflow.e.a.n getPrimaryConditionClause(Location2 model) {
      com.raizlabs.android.dbflow.e.a.n clause = n.h();
      clause.a(ID.a(model.id));
      return clause;
   }

   public final void bindPrimaryKey(g statement, Location2 model) {
      statement.a(1, model.id);
   }

   /**
    * Slots 1 to 3 fill the SET list and slot 4 fills WHERE `id`=?. Adding a column shifts the
    * WHERE slot.
    */
   public final void bindUpdateValues(g statement, Location2 model) {
      statement.a(1, model.id);
      statement.a(2, model.lat);
      statement.a(3, model.lng);
      statement.a(4, model.id);
   }

   @Override
   public final String b() {
      return "`TWLocation`";
   }

   @Override
   public final String d() {
      return "INSERT INTO `TWLocation`(`id`,`lat`,`lng`) VALUES (?,?,?)";
   }

   @Override
   public final String e() {
      return "UPDATE `TWLocation` SET `id`=?,`lat`=?,`lng`=? WHERE `id`=?";
   }

   @Override
   public final String f() {
      return "DELETE FROM `TWLocation` WHERE `id`=?";
   }

   @Override
   public final String g() {
      // REAL columns here must agree with the double reads in loadFromCursor and the double binds
      // above.
      return "CREATE TABLE IF NOT EXISTS `TWLocation`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `lat` REAL, `lng` REAL)";
   }

   @Override
   public final com.raizlabs.android.dbflow.e.d.b_2<Location2> i() {
      return new com.raizlabs.android.dbflow.e.d.a_2<>();
   }

   public final Location2 newInstance() {
      return new Location2();
   }

   @Override
   public Object h() {
      return this.newInstance();
   }

   @Override
   public final Class<Location2> a() {
      return Location2.class;
   }

   @Override
   public final String j() {
      // id is omitted, so the row id comes from AUTOINCREMENT.
      return "INSERT INTO `TWLocation`(`lat`,`lng`) VALUES (?,?)";
   }

   @Override
   public void c(g statement, Object model) {
      this.bindAllValues(statement, (Location2)model);
   }

   @Override
   public void b(g statement, Object model) {
      this.bindUpdateValues(statement, (Location2)model);
   }

   @Override
   public Number b(Object model) {
      return this.getId((Location2)model);
   }

   @Override
   public void a(g statement, Object model) {
      this.bindPrimaryKey(statement, (Location2)model);
   }

   @Override
   public boolean a(Object model, i wrapper) {
      return this.existsInDatabase((Location2)model, wrapper);
   }

   @Override
   public void a(com.raizlabs.android.dbflow.f.a.j cursor, Object model) {
      this.loadFromCursor(cursor, (Location2)model);
   }

   @Override
   public void a(g statement, Object model, int start) {
      this.bindLocationValues(statement, (Location2)model, start);
   }

   @Override
   public void a(Object model, Number id) {
      this.setId((Location2)model, id);
   }

   @Override
   public n a(Object model) {
      return this.getPrimaryConditionClause((Location2)model);
   }

   static {
      // Keep this order in step with the table columns: id, lat, lng.
      com.raizlabs.android.dbflow.e.a.a.a_2[] columns = new com.raizlabs.android.dbflow.e.a.a.a_2[3];
      columns[0] = ID;
      columns[1] = LAT;
      columns[2] = LNG;
      ALL_COLUMN_PROPERTIES = columns;
   }
}
