/*
 * A ScrollView that also hands every intercepted touch to the hosting Activity's onTouchEvent. It
 * reports each scroll change to one optional ScrollListener, which is set or cleared with
 * setListener and removeListener.
 */
package net.brivovia.selftalking;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LocalScrollView extends ScrollView {
    private ScrollListener listener = null;

    public LocalScrollView(Context context) {
        super(context);
    }

    public LocalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this XML-inflation constructor sets it; the other two keep the default over-scroll
        // mode.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public LocalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // スクロールビューでもTOUCHイベント検知されるようにする
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ((Activity)getContext()).onTouchEvent(ev);
        // The superclass result still decides whether the scroll takes the gesture. The forwarding
        // above needs the view's context to be an Activity, or the cast throws.
        return super.onInterceptTouchEvent(ev);
    }

    // リスナー受注
    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }
    public void removeListener() {
        this.listener = null;
    }

    // スクロールイベント受信
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // This runs after the superclass has applied the scroll, so the listener sees the new
        // offsets. Nothing is reported while no listener is set.
        if(listener != null)
            listener.onScrollChanged(this, x, y, oldx, oldy);
    }
}
