/*
 * Callback that receives a finished post's reply body, or null.
 */
package net.brivovia.selftalking;

public interface CoactionPostCompleteListner {
    public void onCoactionPostComplete(String result);
}
