/*
 * Zooms between the fixed scales 1 and 3 with no fling and no animation. In PhotoView the limits
 * can be set, a double tap also stops at a medium scale, and both flings and zooms are animated.
 */
package com.github.chrisbanes.photoview;

// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, served only from JitPack): an ImageView
// that fits its image, zooms in and out with a double tap or a pinch and pans while zoomed, all
// through its image matrix. It has only the members the app calls.

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    private final Matrix baseMatrix = new Matrix();   // fits the drawable into the view
    private final Matrix suppMatrix = new Matrix();   // the user's zoom and pan
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private boolean allowParentInterceptOnEdge = true;
    private OnScaleChangedListener scaleListener;
    private OnMatrixChangedListener matrixListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Jumps straight between 1 and 3. PhotoView instead steps from minimum to medium
                // to maximum and animates each change.
                float target = getScale() < (MIN_SCALE + MAX_SCALE) / 2 ? MAX_SCALE : MIN_SCALE;
                scaleBy(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scaleDetector.isInProgress()) return false;
                suppMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                ViewParent parent = getParent();
                // True when either horizontal edge has been reached, whatever the drag direction.
                // PhotoView lets the parent intercept only when the drag pushes past the edge it
                // has reached.
                boolean atEdge = displayRect.left >= 0 || displayRect.right <= getWidth();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(!(allowParentInterceptOnEdge && atEdge));
                return true;
            }
        });
    }

    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float getMinimumScale() {
        return MIN_SCALE;
    }

    public void setAllowParentInterceptOnEdge(boolean allow) {
        allowParentInterceptOnEdge = allow;
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        scaleListener = listener;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event) || handled;
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, getScale() * factor));
        factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
        if (scaleListener != null) scaleListener.onScaleChange(factor, focusX, focusY);
    }

    /** Fits the drawable centred into the view and drops any zoom. */
    private void resetMatrix() {
        Drawable d = getDrawable();
        if (suppMatrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
        baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        suppMatrix.reset();
        applyMatrix();
    }

    /** Keeps the image centred when smaller than the view and its edges at the view's otherwise. */
    private void applyMatrix() {
        updateDisplayRect();
        float dx = offset(displayRect.left, displayRect.right, getWidth());
        float dy = offset(displayRect.top, displayRect.bottom, getHeight());
        suppMatrix.postTranslate(dx, dy);
        updateDisplayRect();
        setImageMatrix(drawMatrix);
        if (matrixListener != null) matrixListener.onMatrixChanged(new RectF(displayRect));
    }

    private static float offset(float start, float end, int size) {
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    private void updateDisplayRect() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        Drawable d = getDrawable();
        displayRect.set(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
        drawMatrix.mapRect(displayRect);
    }
}
