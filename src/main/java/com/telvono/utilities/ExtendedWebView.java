/*
 * WebView that records when horizontal scrolling was clamped at an edge and reports that as a
 * "recent overscroll" for 100 ms. It also forwards every scroll change to an optional callback;
 * ExtendedViewPager reads the overscroll flag to decide when to take swipes.
 */
package com.telvono.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ExtendedWebView extends WebView{
    public interface OnScrollChangedCallback {
        void onScrolled(int l, int t);
    }

    private OnScrollChangedCallback scrollChangedCallback;
    /**
     * Starts at 0, so isRecentlyOverScrolled is false until the first clamped overscroll.
     */
    long lastOverScrollTime=0;

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        scrollChangedCallback = callback;
    }

    public boolean isRecentlyOverScrolled(){
        // For example, an overscroll at t=1000 ms reads true through 1099 ms and false from 1100
        // ms.
        return (System.currentTimeMillis()-lastOverScrollTime)<100;
    }
    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return scrollChangedCallback;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Only horizontal clamping counts; vertical overscroll leaves the timestamp alone.
        if(clampedX) lastOverScrollTime=System.currentTimeMillis();
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Reports the new scroll offsets only when a callback has been set.
        if (scrollChangedCallback != null) scrollChangedCallback.onScrolled(x, y);
    }
}
