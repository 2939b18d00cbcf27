/*
 * Callback for a finished upload, which receives the server's reply body, or null on failure.
 */
package net.brivovia.selftalking;

public interface PostCompleteListner {
    void onPostComplete(String tId);
}
