package io.realm;

import java.util.Date;

/**
 * Stand-in for the accessor interface that Realm's annotation processor generates for
 * net.brivovia.selftalking.Voice (see Realm).
 */
public interface net_brivovia_selftalking_VoiceRealmProxyInterface {
    byte[] realmGet$data();
    void realmSet$data(byte[] value);
    String realmGet$text();
    void realmSet$text(String value);
    String realmGet$speaker();
    void realmSet$speaker(String value);
    String realmGet$emotion();
    void realmSet$emotion(String value);
    int realmGet$emotion_level();
    void realmSet$emotion_level(int value);
    int realmGet$pitch();
    void realmSet$pitch(int value);
    int realmGet$speed();
    void realmSet$speed(int value);
    Date realmGet$created();
    void realmSet$created(Date value);
}
