// Stand-in for DBFlow 4.2's DatabaseWrapper (DBFlow is not available here): the database that
// adapters and queries run on; AndroidDatabase wraps Android's SQLiteDatabase.
package com.raizlabs.android.dbflow.structure.database;

/**
 * Lacks DBFlow's transaction methods and getVersion.
 */
public interface DatabaseWrapper {
    void execSQL(String query);

    DatabaseStatement compileStatement(String rawQuery);

    FlowCursor rawQuery(String query, String[] selectionArgs);
}
