package com.veldavel.meritcabsdriver.utils;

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
 * Row mapping for ErrorLog, with time as the primary key. Date.toString() has one-second
 * resolution, so two entries logged in the same second share a key.
 */
public final class ErrorLogTable extends f {
    public final static b_2<String> timeProperty = new b_2<String>((Class<ErrorLog>) ErrorLog.class, "time");
    public final static b_2<String> phoneProperty = new b_2<String>((Class<ErrorLog>) ErrorLog.class, "phone");
    public final static b_2<String> tagProperty = new b_2<String>((Class<ErrorLog>) ErrorLog.class, "tag");
    public final static b_2<Integer> levelProperty = new b_2<Integer>((Class<ErrorLog>) ErrorLog.class, "level");
    public final static b_2<String> messageProperty = new b_2<String>((Class<ErrorLog>) ErrorLog.class, "message");
    public final static b_2<String> classNameProperty = new b_2<String>((Class<ErrorLog>) ErrorLog.class, "className");

    /**
     * The order matches the INSERT column list and the offsets in bindValuesAt.
     */
    public final static a_2[] ALL_COLUMN_PROPERTIES = {timeProperty, phoneProperty, tagProperty, levelProperty, messageProperty, classNameProperty};

    public ErrorLogTable(com.raizlabs.android.dbflow.config.b_2 database) {
        super(database);
    }

    @Override
    public final Class<ErrorLog> a() {
        return ErrorLog.class;
    }

    public final ErrorLog createEntry() {
        return new ErrorLog();
    }

    @Override
    public Object h() {
        return createEntry();
    }

    @Override
    public final String b() {
        return "`ErrorLog`";
    }

    @Override
    public final String d() {
        return "INSERT INTO `ErrorLog`(`time`,`phone`,`tag`,`level`,`message`,`className`) VALUES (?,?,?,?,?,?)";
    }

    @Override
    public final String e() {
        return "UPDATE `ErrorLog` SET `time`=?,`phone`=?,`tag`=?,`level`=?,`message`=?,`className`=? WHERE `time`=?";
    }

    @Override
    public final String f() {
        return "DELETE FROM `ErrorLog` WHERE `time`=?";
    }

    /**
     * Binds the six columns, then time again at 7 for the UPDATE's WHERE placeholder.
     */
    public final void bindValues(g statement, ErrorLog entry) {
        statement.b(1, entry.time);
        // phone comes from the static field, so every row gets the current phone.
        statement.b(2, ErrorLog.phone);
        statement.b(3, entry.tag);
        statement.a(4, entry.level);
        statement.b(5, entry.message);
        statement.b(6, entry.className);
        statement.b(7, entry.time);
    }

    @Override
    public void b(g statement, Object entry) {
        bindValues(statement, (ErrorLog) entry);
    }

    /**
     * index is the offset before the first column; with 0 the columns fill 1 to 6, as in the
     * INSERT.
     */
    public final void bindValuesAt(g statement, ErrorLog entry, int index) {
        statement.b(index + 1, entry.time);
        statement.b(index + 2, ErrorLog.phone);
        statement.b(index + 3, entry.tag);
        statement.a(index + 4, entry.level);
        statement.b(index + 5, entry.message);
        statement.b(index + 6, entry.className);
    }

    @Override
    public void a(g statement, Object entry, int index) {
        bindValuesAt(statement, (ErrorLog) entry, index);
    }

    public final void bindId(g statement, ErrorLog entry) {
        statement.b(1, entry.time);
    }

    @Override
    public void a(g statement, Object entry) {
        bindId(statement, (ErrorLog) entry);
    }

    public final void loadFromCursor(j cursor, ErrorLog entry) {
        entry.time = cursor.a("time");
        // Loading writes the static phone, so reading any row changes the phone bound for later
        // rows.
        ErrorLog.phone = cursor.a("phone");
        entry.tag = cursor.a("tag");
        entry.level = cursor.b("level");
        entry.message = cursor.a("message");
        entry.className = cursor.a("className");
    }

    @Override
    public void a(j cursor, Object entry) {
        loadFromCursor(cursor, (ErrorLog) entry);
    }

    public final boolean deleteEntry(ErrorLog entry, i wrapper) {
        return p.b().a(ErrorLog.class).a(new o[]{primaryCondition(entry)}).c(wrapper);
    }

    @Override
    public boolean a(Object entry, i wrapper) {
        return deleteEntry((ErrorLog) entry, wrapper);
    }

    /**
     * Rows are matched by time alone, the same column as the primary key.
     */
    public final n primaryCondition(ErrorLog entry) {
        n clause = n.h();
        clause.a(timeProperty.a(entry.time));
        return clause;
    }

    @Override
    public n a(Object entry) {
        return primaryCondition((ErrorLog) entry);
    }

    @Override
    public final String g() {
        return "CREATE TABLE IF NOT EXISTS `ErrorLog`(`time` TEXT, `phone` TEXT, `tag` TEXT, `level` INTEGER, `message` TEXT, `className` TEXT, PRIMARY KEY(`time`))";
    }
}
