/*
 * Holder whose six public final fields, set once by the constructor, carry generic values in the
 * order text, speaker, emotion, emotion level, pitch and speed.
 */
package net.brivovia.selftalking;

public class Tuple <TEXT, SPEAKER, EMOTION, EMOTION_LEVEL, PITCH, SPEED>{
    public final TEXT text;
    public final SPEAKER speaker;
    public final EMOTION emotion;
    public final EMOTION_LEVEL emotion_level;
    public final PITCH pitch;
    public final SPEED speed;
    
    public Tuple(TEXT text, SPEAKER speaker, EMOTION emotion, EMOTION_LEVEL emotion_level, PITCH pitch, SPEED speed) {
        this.text = text;
        this.speaker = speaker;
        this.emotion = emotion;
        this.emotion_level = emotion_level;
        this.pitch = pitch;
        this.speed = speed;
    }
}
