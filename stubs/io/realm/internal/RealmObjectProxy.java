package io.realm.internal;

/**
 * Stand-in for Realm's RealmObjectProxy (see io.realm.Realm): the interface of the proxy
 * subclasses that Realm's annotation processor generates. The in-memory store makes no proxies,
 * so no model is ever one.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
