/*
 * Realm model for one saved voice clip: its audio bytes together with its text, speaker, emotion,
 * emotion level, pitch, speed and creation time. Each realmGet method returns the matching plain
 * field.
 */
package net.brivovia.selftalking;

import io.realm.RealmObject;
import io.realm.net_brivovia_selftalking_VoiceRealmProxyInterface;

import java.util.Date;

public class Voice extends RealmObject implements net_brivovia_selftalking_VoiceRealmProxyInterface {
    //byte
    public byte[] data;
    //text
    public String text;
    //Character
    public String speaker;
    //Emotion
    public String emotion;
    //EamotionLevel
    public int emotion_level;
    //pitch
    public int pitch;
    //speed
    public int speed;
    //SaveDate
    public Date created;

    /**
     * New objects start with pitch and speed at 100, emotion level 2, empty text and emotion, no
     * data, a default speaker and the current time.
     */
    public Voice() {
        created = new Date();
        pitch = 100;
        speed = 100;
        emotion_level = 2;
        emotion = "";
        speaker = "haruka";
        text = "";
        data = null;
    }

    @Override
    public String realmGet$text() {
        return text;
    }

    @Override
    public String realmGet$speaker() {
        return speaker;
    }

    @Override
    public String realmGet$emotion() {
        return emotion;
    }

    @Override
    public int realmGet$emotion_level() {
        return emotion_level;
    }

    @Override
    public int realmGet$pitch() {
        return pitch;
    }

    @Override
    public int realmGet$speed() {
        return speed;
    }
}
