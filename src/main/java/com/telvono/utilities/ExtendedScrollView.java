/*
 * A ScrollView that records when a horizontal overscroll is clamped and, once a drag strays 40 or
 * more pixels sideways from its touch-down point, sends the move events to a ViewPager given
 * through setParentPager instead of scrolling itself.
 */
package com.telvono.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

public class ExtendedScrollView extends ScrollView {

    public interface OnScrollChangedCallback {
    }

    long lastOverScrollTime = 0;

    public ExtendedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True for 100 ms after the last horizontal clamp.
     */
    public boolean isRecentlyOverScrolled() { return (System.currentTimeMillis()-lastOverScrollTime)<100; }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return null;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (clampedX) {
            lastOverScrollTime = System.currentTimeMillis();
        }
    }

    float downX=0, downY=0;
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    ViewPager pager;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {

                    downX = event.getX();
                    downY = event.getY();

                    return super.onTouchEvent(event);
                }

                case MotionEvent.ACTION_MOVE: {
                    // if it's a horizontal move gesture then allow the scroll of the parent pager
                    if (Math.abs(downX - event.getX()) < 40) {
                        return super.onTouchEvent(event);
                    }

                    // With no pager set, wide horizontal moves are handled by neither view.
                    if (pager == null) return false;

                    return pager.onTouchEvent(event);
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Clears the down point, then falls through to the ScrollView's own handling.
                    downX = downY = 0;
                    break;
                }

            }
        }
        catch (Exception ex) {}

        return super.onTouchEvent(event);
    }

    public void setParentPager(ViewPager pager) {
        this.pager = pager;
    }

}
