package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Storage (com.google.firebase.storage): files as bytes by path, in
 * memory for as long as the application runs (getInstance from another Application, a new
 * process or a new Robolectric test, starts with none). Results come as play-services Tasks,
 * whose listeners run on the main looper.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final Application app;
    final Map<String, byte[]> files = new HashMap<>();

    private FirebaseStorage(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseStorage getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) instance = new FirebaseStorage(app);
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
