/*
 * ViewPager that hands horizontal swipes to itself instead of an ExtendedWebView child once that
 * web view has hit its horizontal edge within the last 100 ms.
 */
package com.telvono.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ExtendedViewPager extends ViewPager {
    /**
     * Last ExtendedWebView seen by canScroll; onInterceptTouchEvent reads it afterwards.
     */
    ExtendedWebView scrolledWebView;
    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ExtendedWebView) {
            scrolledWebView = (ExtendedWebView)v;
            // Reporting "cannot scroll" right after a horizontal overscroll lets the pager change
            // pages.
            return !scrolledWebView.isRecentlyOverScrolled();
        }else{
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepts the whole gesture while the remembered web view is inside its overscroll
        // window.
        if(null!=scrolledWebView && scrolledWebView.isRecentlyOverScrolled()){
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }
}
