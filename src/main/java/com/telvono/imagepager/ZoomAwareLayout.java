/*
 * Wraps a zoomable PhotoView and decides when the enclosing pager may take over a horizontal drag.
 * While the image is zoomed in, it keeps the parent from intercepting, unless an armed swipe has
 * turned paging on. A touch down first calls the gesture listener, which may arm a swipe through
 * armSwipe or turn paging off. The next move beyond ten pixels in an armed direction then releases
 * the parent. pagingAllowed is also read and written by ImageAdapter's matrix and scale listeners.
 */
package com.telvono.imagepager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.github.chrisbanes.photoview.PhotoView;
import com.telvono.R;

public class ZoomAwareLayout extends RelativeLayout {

    //-------------------------------------------------------------------------------------------
    // Event Listeners
    //-------------------------------------------------------------------------------------------

    public interface GestureListener {
        /**
         * Called on every ACTION_DOWN, before this layout looks at its own paging state.
         */
        void onTouchDown();
    }

    //-------------------------------------------------------------------------------------------
    // Controllers
    //-------------------------------------------------------------------------------------------

    private boolean pagingAllowed = false;

    // Swipe state: only active once a swipe has been armed.
    private boolean swipePending = false;
    private boolean swipeLeft    = false;
    private boolean swipeRight   = false;
    /**
     * X of the last touch down, used as the origin for the move distance.
     */
    private float   touchDownX   = 0;

    private GestureListener gestureListener;

    //-------------------------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------------------------

    public ZoomAwareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //-------------------------------------------------------------------------------------------
    // Props
    //-------------------------------------------------------------------------------------------

    private boolean isZoomedIn() {
        PhotoView pv = findViewById(R.id.photoView);
        // The 0.01 margin treats scales only marginally above the minimum as zoomed out, the same
        // test ImageAdapter uses.
        return pv != null && pv.getScale() > pv.getMinimumScale() + 0.01f;
    }

    public boolean isPagingAllowed() {
        return pagingAllowed;
    }

    //-------------------------------------------------------------------------------------------
    // Swipe Arming
    //-------------------------------------------------------------------------------------------

    /**
     * Arm a page swipe after a zoomed image has reached an edge. canLeft/canRight indicate
     * which swipe directions may start paging.
     */
    public void armSwipe(boolean canLeft, boolean canRight) {
        // Paging is reset, so it only turns on after a qualifying move, not at the moment of
        // arming.
        pagingAllowed = false;
        swipePending  = true;
        swipeLeft     = canLeft;
        swipeRight    = canRight;
    }

    //-------------------------------------------------------------------------------------------
    // Events Dispatch
    //-------------------------------------------------------------------------------------------

    // Track touches to decide when the parent may intercept.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:

                // The listener may call armSwipe or setPagingAllowed(false), so pagingAllowed is
                // current before the check below.
                if( gestureListener != null ) {
                    gestureListener.onTouchDown();  // Call before we check if paging is allowed.
                }

                touchDownX = ev.getX();

                // This call passes through the override below, which forwards it only in this same
                // zoomed, non-paging case.
                if (isZoomedIn() && ! pagingAllowed ) {
                    requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_MOVE:

                // Only page when a swipe has been armed.
                if (swipePending) {
                    // For example, a touch down at x 200 and a move to x 185 give -15, past the
                    // ten pixel dead zone on the left side.
                    float deltaX = ev.getX() - touchDownX;
                    if (deltaX < -10 && swipeLeft) {
                        swipePending = false;
                        pagingAllowed = true;
                        // Calls the superclass directly; a false request would pass the override
                        // anyway.
                        super.requestDisallowInterceptTouchEvent(false);
                    } else if (deltaX > 10 && swipeRight) {
                        swipePending = false;
                        pagingAllowed = true;
                        super.requestDisallowInterceptTouchEvent(false);
                    } else if (Math.abs(deltaX) > 10) {
                        // Moved in a direction the armed swipe does not allow — cancel.
                        swipePending = false;
                        // Both directions are cleared, so nothing can page again until the
                        // listener re-arms on the next touch down.
                        swipeLeft = false;
                        swipeRight = false;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                swipePending = false;
                break;

            case MotionEvent.ACTION_UP:
                swipePending = false;
                break;
        }


        return super.dispatchTouchEvent(ev);
    }

    // Control parent interception.
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        // A request to block interception is dropped while paging is on or the image is at minimum
        // scale; a request to allow it always goes through.
        if (disallowIntercept && (pagingAllowed || ! isZoomedIn())) {   // Allow parent to steal event if zoomed out.
           return;
        }

        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    //-------------------------------------------------------------------------------------------
    // Events Listeners
    //-------------------------------------------------------------------------------------------

    // Let wrapped child know when user touches it.
    public void setGestureListener(GestureListener listener) {
        gestureListener = listener;
    }

    //-------------------------------------------------------------------------------------------
    // Actions
    //-------------------------------------------------------------------------------------------

    public void setPagingAllowed(boolean allowed) {
        pagingAllowed = allowed;
        // Any direct change to paging also cancels a pending armed swipe.
        swipePending  = false;
    }
}
