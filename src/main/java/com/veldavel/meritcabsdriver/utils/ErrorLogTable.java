/*
 * Maps ErrorLog entries to the SQLite table `ErrorLog` for DBFlow. It supplies the table name and
 * the SQL to create, insert, update and delete, binds entry fields to those statements in column
 * order, and reads rows back into entries. Update, delete and exists all find rows by the time
 * column through the same condition. Each Object override casts its argument and forwards to the
 * typed method.
 */
package com.veldavel.meritcabsdriver.utils;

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
 * Row mapping for ErrorLog. Rows are keyed by SQLite's rowid, not by time: Date.toString() has
 * one-second resolution, so two entries logged in the same second share a time.
 */
public final class ErrorLogTable extends ModelAdapter {
    /**
     * These column names must match those in getCreationQuery and the SQL strings below. phone has
     * a column but no instance field on the entry.
     */
    public final static Property<String> timeProperty = new Property<String>((Class<ErrorLog>) ErrorLog.class, "time");
    public final static Property<String> phoneProperty = new Property<String>((Class<ErrorLog>) ErrorLog.class, "phone");
    public final static Property<String> tagProperty = new Property<String>((Class<ErrorLog>) ErrorLog.class, "tag");
    public final static Property<Integer> levelProperty = new Property<Integer>((Class<ErrorLog>) ErrorLog.class, "level");
    public final static Property<String> messageProperty = new Property<String>((Class<ErrorLog>) ErrorLog.class, "message");
    public final static Property<String> classNameProperty = new Property<String>((Class<ErrorLog>) ErrorLog.class, "className");

    /**
     * The order matches the INSERT column list and the offsets in bindToInsertStatement.
     */
    public final static IProperty[] ALL_COLUMN_PROPERTIES = {timeProperty, phoneProperty, tagProperty, levelProperty, messageProperty, classNameProperty};

    public ErrorLogTable(com.raizlabs.android.dbflow.config.DatabaseDefinition database) {
        super(database);
    }

    @Override
    public final Class<ErrorLog> getModelClass() {
        return ErrorLog.class;
    }

    /**
     * Returns an empty entry, which loadFromCursor then fills for each row read.
     */
    public final ErrorLog createEntry() {
        return new ErrorLog();
    }

    @Override
    public Object newInstance() {
        return createEntry();
    }

    @Override
    public final String getTableName() {
        return "`ErrorLog`";
    }

    /**
     * OR IGNORE: a table made before rows were keyed by rowid still has PRIMARY KEY(`time`), where
     * a second row in the same second is dropped instead of throwing from the insert.
     */
    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT OR IGNORE INTO `ErrorLog`(`time`,`phone`,`tag`,`level`,`message`,`className`) VALUES (?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // The seventh placeholder is the WHERE time, which bindToUpdateStatement fills from the
        // same entry's time. An update therefore rewrites every row that shares that time string.
        return "UPDATE `ErrorLog` SET `time`=?,`phone`=?,`tag`=?,`level`=?,`message`=?,`className`=? WHERE `time`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        // Removes every row whose time string equals the entry's, including other entries logged
        // in that same second.
        return "DELETE FROM `ErrorLog` WHERE `time`=?";
    }

    public final void bindToUpdateStatement(DatabaseStatement statement, ErrorLog entry) {
        statement.bindStringOrNull(1, entry.time);
        // The phone is bound from the static ErrorLog.phone at bind time, not from the entry.
        statement.bindStringOrNull(2, ErrorLog.phone);
        statement.bindStringOrNull(3, entry.tag);
        statement.bindLong(4, entry.level);
        statement.bindStringOrNull(5, entry.message);
        statement.bindStringOrNull(6, entry.className);
        statement.bindStringOrNull(7, entry.time);
    }

    @Override
    public void bindToUpdateStatement(DatabaseStatement statement, Object entry) {
        bindToUpdateStatement(statement, (ErrorLog) entry);
    }

    /**
     * index is added to each placeholder number. With index 0, the six values fill placeholders 1
     * to 6 in the INSERT's column order.
     */
    public final void bindToInsertStatement(DatabaseStatement statement, ErrorLog entry, int index) {
        statement.bindStringOrNull(index + 1, entry.time);
        statement.bindStringOrNull(index + 2, ErrorLog.phone);
        statement.bindStringOrNull(index + 3, entry.tag);
        statement.bindLong(index + 4, entry.level);
        statement.bindStringOrNull(index + 5, entry.message);
        statement.bindStringOrNull(index + 6, entry.className);
    }

    @Override
    public void bindToInsertStatement(DatabaseStatement statement, Object entry, int index) {
        bindToInsertStatement(statement, (ErrorLog) entry, index);
    }

    public final void bindToDeleteStatement(DatabaseStatement statement, ErrorLog entry) {
        statement.bindStringOrNull(1, entry.time);
    }

    @Override
    public void bindToDeleteStatement(DatabaseStatement statement, Object entry) {
        bindToDeleteStatement(statement, (ErrorLog) entry);
    }

    /**
     * The phone column is not read back, and absent or null columns fall back to the cursor's
     * defaults.
     */
    public final void loadFromCursor(FlowCursor cursor, ErrorLog entry) {
        entry.time = cursor.getStringOrDefault("time");
        entry.tag = cursor.getStringOrDefault("tag");
        entry.level = cursor.getIntOrDefault("level");
        entry.message = cursor.getStringOrDefault("message");
        entry.className = cursor.getStringOrDefault("className");
    }

    @Override
    public void loadFromCursor(FlowCursor cursor, Object entry) {
        loadFromCursor(cursor, (ErrorLog) entry);
    }

    public final boolean exists(ErrorLog entry, DatabaseWrapper wrapper) {
        // Looks for rows with this entry's time, using the same clause as update and delete.
        return SQLite.selectCountOf().from(ErrorLog.class).where(new SQLOperator[]{getPrimaryConditionClause(entry)}).hasData(wrapper);
    }

    @Override
    public boolean exists(Object entry, DatabaseWrapper wrapper) {
        return exists((ErrorLog) entry, wrapper);
    }

    /**
     * Rows are matched by time alone, which entries logged in the same second share.
     */
    public final OperatorGroup getPrimaryConditionClause(ErrorLog entry) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(timeProperty.eq(entry.time));
        return clause;
    }

    @Override
    public OperatorGroup getPrimaryConditionClause(Object entry) {
        return getPrimaryConditionClause((ErrorLog) entry);
    }

    @Override
    public final String getCreationQuery() {
        // No PRIMARY KEY is declared, so duplicate times are allowed. IF NOT EXISTS leaves an
        // existing table's definition unchanged.
        return "CREATE TABLE IF NOT EXISTS `ErrorLog`(`time` TEXT, `phone` TEXT, `tag` TEXT, `level` INTEGER, `message` TEXT, `className` TEXT)";
    }
}
