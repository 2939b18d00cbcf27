package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's RealmResults (see Realm): the objects a query found, as a list.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm) {
        this.realm = realm;
    }

    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        for (E o : this) realm.remove(o);
        clear();
        return any;
    }
}
