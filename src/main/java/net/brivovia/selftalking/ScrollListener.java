/*
 * Callback that receives a LocalScrollView's new and previous scroll offsets.
 */
package net.brivovia.selftalking;

public interface ScrollListener {
    void onScrollChanged(LocalScrollView scrollView, int x, int y, int oldx, int oldy);
}
