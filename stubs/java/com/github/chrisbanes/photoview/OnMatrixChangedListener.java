package com.github.chrisbanes.photoview;

import android.graphics.RectF;

// Stand-in for PhotoView (com.github.chrisbanes:PhotoView): told the image's new bounds in view
// pixels each time the zoom or pan changes.

public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
