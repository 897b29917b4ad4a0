// Stand-in for DBFlow 4.2's DatabaseStatement (DBFlow is not available here): a compiled statement
// whose ? placeholders are bound by position, starting at 1.
package com.raizlabs.android.dbflow.structure.database;

/**
 * Has fewer binders than DBFlow's interface: there is no bindBlob, bindLongOrNull or
 * bindDoubleOrNull.
 */
public interface DatabaseStatement {
    long executeUpdateDelete();

    void execute();

    void close();

    long simpleQueryForLong();

    long executeInsert();

    void bindString(int index, String value);

    /** Binds NULL when value is null. */
    void bindStringOrNull(int index, String value);

    void bindNull(int index);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);
}
