package io.realm;

/**
 * Stand-in for the accessor interface that Realm's annotation processor generates for
 * net.brivovia.selftalking.LocalTags (see Realm).
 */
public interface net_brivovia_selftalking_LocalTagsRealmProxyInterface {
    long realmGet$confId();
    void realmSet$confId(long value);
    String realmGet$tags();
    void realmSet$tags(String value);
    String realmGet$iconTagFilter();
    void realmSet$iconTagFilter(String value);
}
