package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database (com.google.firebase.database): one JSON-like tree
 * in memory for as long as the application runs (getInstance from another Application, a new
 * process or a new Robolectric test, starts with an empty tree). Nodes are maps by key, leaves
 * String, Long, Double or Boolean; an empty node does not exist. Value events are posted to the
 * main looper: the first right after registration, then after each write at, above or below the
 * listened path that changed its value.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Application app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;
    private boolean referenced;

    private FirebaseDatabase(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) instance = new FirebaseDatabase(app);
        return instance;
    }

    /** The tree is in memory only, so there is nothing to persist; the ordering rule stays. */
    public void setPersistenceEnabled(boolean enabled) {
        if (referenced) throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
    }

    public DatabaseReference getReference(String path) {
        referenced = true;
        return new DatabaseReference(this, join("", path));
    }

    static String join(String path, String child) {
        List<String> parts = new ArrayList<>(split(path));
        parts.addAll(split(child));
        return String.join("/", parts);
    }

    private static List<String> split(String path) {
        List<String> parts = new ArrayList<>(Arrays.asList(path.split("/")));
        parts.removeIf(String::isEmpty);
        return parts;
    }

    /** A copy of the value at path, so later writes do not change what was read. */
    synchronized Object read(String path) {
        Object node = root;
        for (String key : split(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    synchronized void write(String path, Object value) {
        root = put(root, split(path), 0, toData(value));
        for (Registration r : new ArrayList<>(registrations)) {
            if (!r.single && (r.query.path.isEmpty() || path.isEmpty() || r.query.path.equals(path)
                    || r.query.path.startsWith(path + "/") || path.startsWith(r.query.path + "/"))) {
                post(r);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> keys, int i, Object value) {
        if (i == keys.size()) return value;
        TreeMap<String, Object> map = node instanceof Map ? (TreeMap<String, Object>) node : new TreeMap<>();
        Object child = put(map.get(keys.get(i)), keys, i + 1, value);
        if (child == null) map.remove(keys.get(i));
        else map.put(keys.get(i), child);
        return map.isEmpty() ? null : map;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> out = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }

    /** Maps and objects (by their public fields) become nodes; whole numbers become Long. */
    private static Object toData(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float) return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : d;
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> node = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toData(e.getValue());
                if (child != null) node.put(String.valueOf(e.getKey()), child);
            }
        } else {
            try {
                for (Field f : value.getClass().getFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                    Object child = toData(f.get(value));
                    if (child != null) node.put(f.getName(), child);
                }
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Could not serialize object: " + e.getMessage());
            }
        }
        return node.isEmpty() ? null : node;
    }

    synchronized void add(Query query, ValueEventListener listener, boolean single) {
        Registration r = new Registration(query, listener, single);
        registrations.add(r);
        post(r);
    }

    synchronized void remove(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.path.equals(query.path));
    }

    private void post(final Registration r) {
        main.post(() -> deliver(r));
    }

    private void deliver(Registration r) {
        Object value;
        synchronized (this) {
            if (!registrations.contains(r)) return;
            value = read(r.query.path);
            if (r.delivered && Objects.equals(value, r.last)) return;
            r.delivered = true;
            r.last = value;
            if (r.single) registrations.remove(r);
        }
        r.listener.onDataChange(new DataSnapshot(value, r.query.orderBy));
    }

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean single;
        boolean delivered;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }
}
