// Stand-in for Firebase's com.google.firebase.database.DatabaseReference: a path in the
// in-memory FirebaseDatabase.
package com.google.firebase.database;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference {

    private static final AtomicLong pushCount = new AtomicLong();

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    /**
     * A child with a new unique key; keys made later sort after earlier ones.
     */
    public DatabaseReference push() {
        String key = String.format(Locale.US, "%013d%07d", System.currentTimeMillis(), pushCount.incrementAndGet());
        return child(key);
    }

    /**
     * The last segment of the path.
     */
    public String getKey() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public void setValue(Object value) {
        database.stored.put(path, value);
    }
}
