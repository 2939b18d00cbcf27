package com.google.firebase.database;

/**
 * Stand-in for Firebase's Query (see FirebaseDatabase): a path, and the child key that orders the
 * children a snapshot gives.
 */
public class Query {
    final FirebaseDatabase database;
    final String path;
    final String orderBy;

    Query(FirebaseDatabase database, String path, String orderBy) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.add(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.add(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.remove(this, listener);
    }

    /** Everything is local already, so there is nothing to keep in sync. */
    public void keepSynced(boolean keepSynced) {
    }
}
