/*
 * Sequences a two-phase transition between a source view and a target view and leaves the actual
 * animations to subclasses. show first moves the source (animateEnter) and then reveals the target
 * (circularShow). hide reverses this: it first runs circularHide on the target and then moves the
 * source back (animateExit). Each phase is started from the end callback of the phase before it,
 * through the nested callback classes, and those classes pass the caller's TransitionCallback
 * along. Both phase durations live in fields that every call to hide or show rewrites and that
 * subclasses read through the getters.
 */
package animation;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import animation.FabAnimator.TransitionCallback;

public abstract class CircularRevealAnimator {

  /**
   * Static, so every animator instance and subclass shares these three interpolator objects.
   */
  static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
  static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
  static final Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

  /**
   * Written by computeDurations when each hide or show begins. A later call on the same instance
   * overwrites them for any phase of an earlier transition that has not started yet.
   */
  private long firstDuration;
  private long secondDuration;

  abstract void fadeOut(View view);

  abstract void circularHide(View sourceView, View targetView, RevealCallbacks callback);

  abstract void circularShow(View sourceView, View targetView, RevealCallbacks callback);

  abstract void fadeIn(View view);

  abstract void animateEnter(View sourceView, View targetView, AnimatorCallbacks callback);

  abstract void animateExit(View sourceView, View targetView, AnimatorCallbacks callback);

  // Splits the total duration between the move and the reveal by their distances.
  private void computeDurations(View sourceView, View targetView, long duration) {
    // Example: deltaX 100, deltaY 40, target 200x120, duration 700 gives moveLength 150,
    // revealLength 200, total 350, so 300 ms and 400 ms. If every term is zero, the ratios are NaN
    // and both durations become 0.
    int deltaX = getDeltaX(sourceView, targetView);
    int deltaY = getDeltaY(sourceView, targetView);
    // The move distance is the larger axis offset weighted by 1.5, which gives the move a bigger
    // share than its raw pixel length would.
    float moveLength = Math.max(Math.abs(deltaX), Math.abs(deltaY)) * 1.5F;
    float revealLength = Math.max(Math.abs(targetView.getWidth()), Math.abs(targetView.getHeight()));
    float total = moveLength + revealLength;
    this.firstDuration = (long) (duration * (moveLength / total));
    this.secondDuration = (long) (duration * (revealLength / total));
  }

  /**
   * Offset from the source centre to the target centre: each view's ViewPositions.getX plus half
   * its width. It is positive when the target's value is the larger one.
   */
  int getDeltaX(View sourceView, View targetView) {
    int x = ViewPositions.getX(sourceView) + (sourceView.getWidth() / 2);
    return (ViewPositions.getX(targetView) + (targetView.getWidth() / 2)) - x;
  }

  /**
   * Same as getDeltaX on the vertical axis, using heights.
   */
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
   * The optional extraView begins fading out before the reveal starts. HideRevealCallbacks later
   * chains the move back and the end notification.
   */
  public void hide(View sourceView, View targetView, long duration, View extraView, TransitionCallback callback) {
    computeDurations(sourceView, targetView, duration);
    if (extraView != null) {
      fadeOut(extraView);
    }

    circularHide(sourceView, targetView, new HideRevealCallbacks(this, callback, sourceView, targetView));
  }

  /**
   * Only the move is started here. ShowMoveCallbacks fades in extraView and reports the start when
   * the move begins, then launches the reveal when the move ends.
   */
  public void show(View sourceView, View targetView, long duration, View extraView, TransitionCallback callback) {
    computeDurations(sourceView, targetView, duration);
    animateEnter(sourceView, targetView, new ShowMoveCallbacks(this, extraView, callback, sourceView, targetView));
  }

  /**
   * Carries the show arguments from the move phase into the reveal phase. onCancel and onRepeat do
   * nothing.
   */
  static class ShowMoveCallbacks implements AnimatorCallbacks {

    final CircularRevealAnimator animator;
    final View extraView;
    final TransitionCallback callback;
    final View sourceView;
    final View targetView;

    ShowMoveCallbacks(CircularRevealAnimator animator, View extraView, TransitionCallback callback, View sourceView, View targetView) {
      this.animator = animator;
      this.extraView = extraView;
      this.callback = callback;
      this.sourceView = sourceView;
      this.targetView = targetView;
    }

    public void onCancel() {

    }

    /**
     * When the move finishes, the reveal starts. ShowRevealCallbacks reads this object's fields
     * instead of copying them.
     */
    public void onEnd() {
      this.animator.circularShow(this.sourceView, this.targetView, new ShowRevealCallbacks(this));
    }

    public void onRepeat() {
    }

    public void onStart() {
      View extraView = this.extraView;
      if (extraView != null) {
        this.animator.fadeIn(extraView);
      }
      // callback may be null, and every notification in these classes is guarded the same way.
      if (this.callback != null) {
        this.callback.onTransitionStart();
      }
    }
  }

  static class ShowRevealCallbacks implements RevealCallbacks {

    final ShowMoveCallbacks moveCallbacks;

    ShowRevealCallbacks(ShowMoveCallbacks moveCallbacks) {
      this.moveCallbacks = moveCallbacks;
    }

    public void onEnd() {
      if (this.moveCallbacks.callback != null) {
        this.moveCallbacks.callback.onTransitionEnd();
      }
    }

    public void onStart() {
      // Hides the moved source as soon as the reveal begins. HideMoveCallbacks makes it visible
      // again when the exit move starts.
      this.moveCallbacks.sourceView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * First stage of hide: it reports the transition start when the reveal starts and chains the
   * exit move when the reveal ends.
   */
  static class HideRevealCallbacks implements RevealCallbacks {

    final CircularRevealAnimator animator;
    final TransitionCallback callback;
    final View sourceView;
    final View targetView;

    HideRevealCallbacks(CircularRevealAnimator animator, TransitionCallback callback, View sourceView, View targetView) {
      this.animator = animator;
      this.callback = callback;
      this.sourceView = sourceView;
      this.targetView = targetView;
    }

    public void onEnd() {
      this.animator.animateExit(this.sourceView, this.targetView, new HideMoveCallbacks(this));
    }

    public void onStart() {
      if (this.callback != null) {
        this.callback.onTransitionStart();
      }
    }
  }

  /**
   * Last stage of hide. It reads only the fields of the HideRevealCallbacks it wraps.
   */
  static class HideMoveCallbacks implements AnimatorCallbacks {

    final HideRevealCallbacks revealCallbacks;

    HideMoveCallbacks(HideRevealCallbacks revealCallbacks) {
      this.revealCallbacks = revealCallbacks;
    }

    public void onCancel() {
    }

    public void onEnd() {
      if (this.revealCallbacks.callback != null) {
        this.revealCallbacks.callback.onTransitionEnd();
      }
    }

    public void onRepeat() {
    }

    public void onStart() {
      // Restores the source that ShowRevealCallbacks hid, so it is visible while it moves back.
      this.revealCallbacks.sourceView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Mirrors the four Animator listener events for the move phases.
   */
  interface AnimatorCallbacks {
    void onCancel();

    void onEnd();

    void onRepeat();

    void onStart();
  }

  /**
   * The reveal phases use only start and end.
   */
  interface RevealCallbacks {
    void onEnd();

    void onStart();
  }
}
