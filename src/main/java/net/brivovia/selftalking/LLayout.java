/*
 * A LinearLayout that consumes every touch event reaching it and reports each one to an optional
 * BgTapListener, so touches that no child handles can be treated as taps on the background.
 */
package net.brivovia.selftalking;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LLayout extends LinearLayout {
    private BgTapListener listener = null;

    public LLayout(Context context) {
        super(context);
    }

    public LLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(BgTapListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This runs on every event of a gesture (down, each move, up), so one tap can call
        // bgTapped several times.
        if (listener != null)
            listener.bgTapped();
        return true;
    }
}
