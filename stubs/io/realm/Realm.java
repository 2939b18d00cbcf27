package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm (io.realm), whose native library cannot load on a JVM: an in-memory object
 * store that lives as long as the application. Realm.init with another Application (a new
 * process, or a new Robolectric test) starts an empty store. Managed objects are the stored
 * instances themselves, so field writes made on them stick.
 */
public class Realm {
    private static Context initApp;
    private static Realm defaultInstance;

    private final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    private boolean inTransaction;

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != initApp) {
            initApp = app;
            defaultInstance = null;
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration config) {
    }

    public static synchronized Realm getDefaultInstance() {
        if (initApp == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        if (defaultInstance == null) defaultInstance = new Realm();
        return defaultInstance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
    }

    // The store is shared and lasts as long as the application, so closing an instance frees
    // nothing here.
    public void close() {
    }

    public synchronized <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        if (object.owner != this) {
            store.computeIfAbsent(object.getClass(), k -> new ArrayList<>()).add(object);
            object.owner = this;
        }
        return object;
    }

    synchronized List<RealmObject> all(Class<?> clazz) {
        List<RealmObject> list = store.get(clazz);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    synchronized void remove(RealmObject object) {
        checkInTransaction();
        List<RealmObject> list = store.get(object.getClass());
        if (object.owner != this || list == null || !list.removeIf(o -> o == object)) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        object.owner = null;
    }

    private void checkInTransaction() {
        if (!inTransaction) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }
}
