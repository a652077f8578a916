/*
 * WebView that acts as a nested-scrolling child, so a vertical drag is shared with a scrolling
 * parent before and after the page scrolls itself. The NestedScrollingChild methods all delegate
 * to one NestedScrollingChildHelper for touch-type scrolls. onTouchEvent starts a nested scroll on
 * down, offers each move to the parent before and after scrolling, and stops it on up, cancel or
 * any pointer change. Window shifts reported by the parent are accumulated so later events are
 * corrected for the view having moved.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Reused out-parameters for the dispatch calls; index 1 holds the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Total vertical shift of this view in its window since the last ACTION_DOWN, added to every
     * incoming event so coordinates stay consistent while the parent moves the view.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper childHelper;
    /**
     * Y of the previous event, adjusted for window shifts, used to turn each move into a scroll
     * delta.
     */
    private int lastMotionY;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChildHelper();
    }

    private void initChildHelper() {
        // Must be created before setNestedScrollingEnabled, which delegates to it.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    //Nested Scroll implements
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean returnValue = false;

        // Copy taken before the offset below, so it carries only the shifts from this move; it is
        // the event the WebView sees on ACTION_MOVE.
        MotionEvent trackedEvent = MotionEvent.obtain(event);

        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        int y = (int) event.getY();

        event.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up; e.g. lastMotionY 500 and y 480 give 20, and
                // if the parent pre-consumes 8, 12 is left for the page.
                int deltaY = lastMotionY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                lastMotionY = y - scrollOffset[1];

                // Scroll cannot go above the top: at scrollY 0 a delta of -10 gives newScrollY 0,
                // deltaConsumed 0 and deltaUnconsumed -10, which is offered to the parent below.
                int newScrollY = Math.max(0, oldY + deltaY);
                int deltaConsumed = newScrollY - oldY;

                int deltaUnconsumed = deltaY - deltaConsumed;
                if (dispatchNestedScroll(0, deltaConsumed,
                        0, deltaUnconsumed, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                returnValue = super.onTouchEvent(trackedEvent);
                break;
            // A second finger ends the nested scroll; the WebView still receives the event.
            case MotionEvent.ACTION_POINTER_DOWN:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
        }
        trackedEvent.recycle();

        return returnValue;

    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

}
