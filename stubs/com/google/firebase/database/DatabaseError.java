package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseError (see FirebaseDatabase). The in-memory tree grants every
 * read, so no read is ever cancelled with one.
 */
public class DatabaseError {
    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error");
    }
}
