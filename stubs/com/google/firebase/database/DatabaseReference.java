package com.google.firebase.database;

import java.util.Map;

/**
 * Stand-in for Firebase's DatabaseReference (see FirebaseDatabase): reads and writes at a path.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString));
    }

    /** Null removes; a map or an object (by its public fields) replaces the whole node. */
    public void setValue(Object value) {
        database.write(path, value);
    }

    /** Sets each given child (a key or a relative path) and leaves the other children. */
    public void updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> e : update.entrySet()) {
            database.write(FirebaseDatabase.join(path, e.getKey()), e.getValue());
        }
    }

    public void removeValue() {
        database.write(path, null);
    }
}
