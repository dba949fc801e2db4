package com.github.chrisbanes.photoview;

// Stand-in for PhotoView (com.github.chrisbanes:PhotoView): told each time the zoom changes.

public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
