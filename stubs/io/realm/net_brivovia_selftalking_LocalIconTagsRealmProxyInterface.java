package io.realm;

/**
 * Stand-in for the accessor interface that Realm's annotation processor generates for
 * net.brivovia.selftalking.LocalIconTags (see Realm).
 */
public interface net_brivovia_selftalking_LocalIconTagsRealmProxyInterface {
    long realmGet$iconId();
    void realmSet$iconId(long value);
    String realmGet$tags();
    void realmSet$tags(String value);
}
