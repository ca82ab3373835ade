// Stand-in for Firebase's com.google.firebase.database.FirebaseDatabase. There is no server: what
// is written stays in memory for the process, in stored (path -> value).
package com.google.firebase.database;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /**
     * Written values by path ("a/b/c"), in the order written. Iterating needs a lock on the map.
     */
    public final Map<String, Object> stored = Collections.synchronizedMap(new LinkedHashMap<>());

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
