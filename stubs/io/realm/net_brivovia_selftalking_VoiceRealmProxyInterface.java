package io.realm;

/**
 * Stand-in for the accessor interface that Realm's annotation processor generates for
 * net.brivovia.selftalking.Voice (see Realm).
 */
public interface net_brivovia_selftalking_VoiceRealmProxyInterface {
    String realmGet$text();
    String realmGet$speaker();
    String realmGet$emotion();
    int realmGet$emotion_level();
    int realmGet$pitch();
    int realmGet$speed();
}
