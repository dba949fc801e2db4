package animation;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import animation.FabAnimator.TransitionCallback;

/**
 * Two-phase transition between a source and a target view. Subclasses supply each phase; the
 * callback classes below chain them, and the durations stored here are read by every phase.
 */
public abstract class CircularRevealAnimator {

  static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
  static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
  static final Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

  private long firstDuration;
  private long secondDuration;

  abstract void fadeOut(View view);

  abstract void circularHide(View view, View view1, RevealCallbacks callback);

  abstract void circularShow(View view, View view1, RevealCallbacks callback);

  abstract void fadeIn(View view);

  abstract void animateEnter(View sourceView, View targetView, AnimatorCallbacks callback);

  abstract void animateExit(View sourceView, View targetView, AnimatorCallbacks callback);

  // Splits the total duration between the move and the reveal by their distances.
  private void computeDurations(View sourceView, View targetView, long duration) {
    // Example: deltaX 100, deltaY 40, target 200x120, duration 700 gives max1 150, max 200, total
    // 350, so 300 ms and 400 ms. If every term is zero, the ratios are NaN and both durations
    // become 0.
    int deltaX = getDeltaX(sourceView, targetView);
    int deltaY = getDeltaY(sourceView, targetView);
    float max1 = Math.max(Math.abs(deltaX), Math.abs(deltaY)) * 1.5F;
    float max = Math.max(Math.abs(targetView.getWidth()), Math.abs(targetView.getHeight()));
    float total = max1 + max;
    // Each truncation loses under 1 ms, so the two parts sum to duration or duration minus 1.
    this.firstDuration = (long) (duration * (max1 / total));
    this.secondDuration = (long) (duration * (max / total));
  }

  /**
   * Signed distance between centres; positive when the target lies further right.
   */
  int getDeltaX(View sourceView, View targetView) {
    int x = ViewPositions.getX(sourceView) + (sourceView.getWidth() / 2);
    return (ViewPositions.getX(targetView) + (targetView.getWidth() / 2)) - x;
  }

  int getDeltaY(View sourceView, View targetView) {
    int y = ViewPositions.getY(sourceView) + (sourceView.getHeight() / 2);
    return (ViewPositions.getY(targetView) + (targetView.getHeight() / 2)) - y;
  }

  /**
   * In the view's own coordinates, as a circular reveal of that view takes its centre.
   */
  int getCenterX(View view) {
    return view.getWidth() / 2;
  }

  int getCenterY(View view) {
    return view.getHeight() / 2;
  }

  long getFirstDuration() {
    return this.firstDuration;
  }

  long getSecondDuration() {
    return this.secondDuration;
  }

  /**
   * Durations must be set first because every phase reads them. Then circularHide shrinks the
   * target, and animateExit returns the source.
   */
  public void reveal(View sourceView, View targetView, long duration, View extraView, TransitionCallback callback) {
    computeDurations(sourceView, targetView, duration);
    if (extraView != null) {
      fadeOut(extraView);
    }

    circularHide(sourceView, targetView, new EnterCallbacks(this, callback, sourceView, targetView));
  }

  /**
   * animateEnter moves the source while extraView fades in, then circularShow expands the target
   * and hides the source as it starts.
   */
  public void unreveal(View sourceView, View targetView, long duration, View extraView, TransitionCallback callback) {
    computeDurations(sourceView, targetView, duration);
    animateEnter(sourceView, targetView, new ExitCallbacks(this, extraView, callback, sourceView, targetView));
  }

  static class ExitCallbacks implements AnimatorCallbacks {

    final CircularRevealAnimator animator;
    final View extraView;
    final TransitionCallback callback;
    final View sourceView;
    final View targetView;

    ExitCallbacks(CircularRevealAnimator animator, View extraView, TransitionCallback paramTransitionCallback, View sourceView, View targetView) {
      this.animator = animator;
      this.extraView = extraView;
      this.callback = paramTransitionCallback;
      this.sourceView = sourceView;
      this.targetView = targetView;
    }

    public void onCancel() {

    }

    public void onEnd() {
      this.animator.circularShow(this.sourceView, this.targetView, new ExitEndCallbacks(this));
    }

    public void onRepeat() {
    }

    public void onStart() {
      View extraView = this.extraView;
      if (extraView != null) {
        this.animator.fadeIn(extraView);
      }
      if (this.callback != null) {
        this.callback.onTransitionStart();
      }
    }
  }

  static class ExitEndCallbacks implements RevealCallbacks {

    final ExitCallbacks exitCallbacks;

    ExitEndCallbacks(ExitCallbacks exitCallbacks) {
      this.exitCallbacks = exitCallbacks;
    }

    public void onEnd() {
      if (this.exitCallbacks.callback != null) {
        this.exitCallbacks.callback.onTransitionEnd();
      }
    }

    public void onStart() {
      this.exitCallbacks.sourceView.setVisibility(View.INVISIBLE);
    }
  }

  static class EnterCallbacks implements RevealCallbacks {

    final CircularRevealAnimator animator;
    final TransitionCallback callback;
    final View sourceView;
    final View targetView;

    EnterCallbacks(CircularRevealAnimator animator, TransitionCallback callback, View sourceView, View targetView) {
      this.animator = animator;
      this.callback = callback;
      this.sourceView = sourceView;
      this.targetView = targetView;
    }

    public void onEnd() {
      this.animator.animateExit(this.sourceView, this.targetView, new EnterStartCallbacks(this));
    }

    public void onStart() {
      if (this.callback != null) {
        this.callback.onTransitionStart();
      }
    }
  }

  static class EnterStartCallbacks implements AnimatorCallbacks {

    final EnterCallbacks enterCallbacks;

    EnterStartCallbacks(EnterCallbacks enterCallbacks) {
      this.enterCallbacks = enterCallbacks;
    }

    public void onCancel() {
    }

    public void onEnd() {
      if (this.enterCallbacks.callback != null) {
        this.enterCallbacks.callback.onTransitionEnd();
      }
    }

    public void onRepeat() {
    }

    public void onStart() {
      this.enterCallbacks.sourceView.setVisibility(View.VISIBLE);
    }
  }

  interface AnimatorCallbacks {
    void onCancel();

    void onEnd();

    void onRepeat();

    void onStart();
  }

  interface RevealCallbacks {
    void onEnd();

    void onStart();
  }
}
