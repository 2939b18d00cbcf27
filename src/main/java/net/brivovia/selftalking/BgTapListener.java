package net.brivovia.selftalking;

/**
 * LLayout calls this when a touch lands on its own area, outside the balloons.
 */
public interface BgTapListener {
    void bgTapped();
}
