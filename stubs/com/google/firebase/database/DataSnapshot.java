/*
 * Lists a read value's children, sorted by a query's child key when one is set.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase's DataSnapshot (see FirebaseDatabase): the value at a path when it was
 * read. Children come in key order, or in the order of the query's child key: missing first,
 * then false, true, numbers, strings, nodes; ties by key.
 */
public class DataSnapshot {
    private final Object value;
    private final String orderBy;

    DataSnapshot(Object value, String orderBy) {
        this.value = value;
        this.orderBy = orderBy;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (value instanceof Map) {
            // Without a child key, children keep the map's order, which is plain string order for
            // the database's maps ("10" before "2"); Firebase puts integer-like keys first, in
            // numeric order.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) entries.add(Map.entry((String) e.getKey(), e.getValue()));
        }
        if (orderBy != null) {
            entries.sort((a, b) -> {
                Object va = childOf(a.getValue()), vb = childOf(b.getValue());
                int c = Integer.compare(rank(va), rank(vb));
                if (c == 0 && va instanceof Number) c = Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue());
                if (c == 0 && va instanceof String) c = ((String) va).compareTo((String) vb);
                return c != 0 ? c : a.getKey().compareTo(b.getKey());
            });
        }
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : entries) children.add(new DataSnapshot(e.getValue(), null));
        return children;
    }

    private Object childOf(Object node) {
        return node instanceof Map ? ((Map<?, ?>) node).get(orderBy) : null;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }

    /** Null when nothing is there; a node fills an object's public fields by name. */
    public <T> T getValue(Class<T> valueType) {
        @SuppressWarnings("unchecked")
        T result = (T) convert(value, valueType);
        return result;
    }

    private static Object convert(Object v, Class<?> type) {
        if (v == null || type.isInstance(v)) return v;
        if (v instanceof Number) {
            if (type == int.class || type == Integer.class) return ((Number) v).intValue();
            if (type == long.class || type == Long.class) return ((Number) v).longValue();
            if (type == double.class || type == Double.class) return ((Number) v).doubleValue();
        }
        if (v instanceof Boolean && type == boolean.class) return v;
        if (!(v instanceof Map) || type.isPrimitive() || type.getName().startsWith("java.")) {
            throw new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + type.getName());
        }
        try {
            Object o = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Field f;
                try {
                    // Only public fields are filled, whereas Firebase also uses setters.
                    f = type.getField((String) e.getKey());
                } catch (NoSuchFieldException unknown) {
                    continue;
                }
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.set(o, convert(e.getValue(), f.getType()));
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName() + " could not be filled: " + e);
        }
    }
}
