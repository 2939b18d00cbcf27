/*
 * Filters stored objects by equalTo conditions on public fields, comparing numbers as longs. A
 * private field, which Realm accepts, throws IllegalArgumentException here.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for Realm's RealmQuery (see Realm): equalTo conditions on the models' public fields,
 * by field name. Like Realm's, equalTo adds to this query and returns it.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, value);
    }

    public E findFirst() {
        List<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        // The list is filled once, whereas Realm's results are live and follow later writes.
        RealmResults<E> results = new RealmResults<>(realm);
        for (RealmObject o : realm.all(clazz)) {
            if (matches(o)) results.add(clazz.cast(o));
        }
        return results;
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        try {
            fields.add(clazz.getField(fieldName));
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
        values.add(value);
        return this;
    }

    private boolean matches(RealmObject o) {
        try {
            for (int i = 0; i < fields.size(); i++) {
                Object actual = fields.get(i).get(o);
                Object wanted = values.get(i);
                boolean same = actual instanceof Number && wanted instanceof Number
                        ? ((Number) actual).longValue() == ((Number) wanted).longValue()
                        : Objects.equals(actual, wanted);
                if (!same) return false;
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
