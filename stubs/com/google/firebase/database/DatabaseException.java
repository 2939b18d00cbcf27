package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseException (see FirebaseDatabase): a value that cannot be read
 * or written as asked.
 */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
