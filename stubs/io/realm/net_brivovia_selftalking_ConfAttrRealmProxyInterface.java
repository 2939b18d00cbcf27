package io.realm;

/**
 * Stand-in for the accessor interface that Realm's annotation processor generates for
 * net.brivovia.selftalking.ConfAttr (see Realm).
 */
public interface net_brivovia_selftalking_ConfAttrRealmProxyInterface {
    long realmGet$_id();
    void realmSet$_id(long value);
    boolean realmGet$nameEnabled();
    void realmSet$nameEnabled(boolean value);
    int realmGet$labelStyle();
    void realmSet$labelStyle(int value);
    int realmGet$nameColor();
    void realmSet$nameColor(int value);
    int realmGet$backgroundColor();
    void realmSet$backgroundColor(int value);
    byte[] realmGet$backgroundData();
    void realmSet$backgroundData(byte[] value);
}
