package io.realm;

/**
 * Stand-in for Realm's RealmObject (see Realm): the base of the stored models. An object is
 * managed once copyToRealm has stored it.
 */
public abstract class RealmObject {
    Realm owner;

    public final void deleteFromRealm() {
        if (owner == null) throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        owner.remove(this);
    }
}
