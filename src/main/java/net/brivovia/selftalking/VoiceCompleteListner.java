/*
 * Callback that receives fetched audio bytes, an error flag and the spoken text.
 */
package net.brivovia.selftalking;

public interface VoiceCompleteListner {
    void onVoiceComplete(byte[] audio, boolean error, String text);
}
