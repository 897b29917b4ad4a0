// Stand-in for DBFlow 4.2's Delete (DBFlow is not available here): DELETE, then from().
package com.raizlabs.android.dbflow.sql.language;

public class Delete {
    Delete() {
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>("DELETE", table);
    }
}
