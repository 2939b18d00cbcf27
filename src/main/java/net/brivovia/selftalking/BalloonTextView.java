package net.brivovia.selftalking;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text of a balloon, inflated from the balloon layouts; its background is a shape drawable
 * that the screens colour.
 */
public class BalloonTextView extends TextView {
    public BalloonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
