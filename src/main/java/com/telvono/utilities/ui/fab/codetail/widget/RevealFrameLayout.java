/*
 * Frame layout that holds a reveal radius and invalidates its clipBounds region when the radius
 * changes. It draws children normally unless the revealing flag is set, in which case drawChild
 * throws.
 */
package com.telvono.utilities.ui.fab.codetail.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {
  /**
   * Final and shared across radius changes; it is the only region setRevealRadius invalidates.
   */
  private final Rect clipBounds = new Rect();
  private Path revealPath = new Path();

  private boolean revealing;
  private float revealRadius;

  public RevealFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RevealFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    if (revealing) {
      // Drawing while revealing is unsupported
      throw new NullPointerException();
    }
    return super.drawChild(canvas, child, drawingTime);
  }

  public float getRevealRadius() {
    return revealRadius;
  }

  /**
   * Stores the radius, then requests a redraw limited to clipBounds rather than the whole view.
   */
  public void setRevealRadius(float radius) {
    this.revealRadius = radius;
    invalidate(clipBounds);
  }

}
