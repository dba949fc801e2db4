/*
 * Implements the four animation steps with platform animations. ViewPropertyAnimator runs the
 * fades and the source's move and scale, and ViewAnimationUtils runs circular reveals clipped to
 * the target. Fades and reveals last the second duration and moves last the first; each phase
 * reads its duration from the base class at the moment it starts. Every listener forwards animator
 * events to the callbacks it was given, and that is how one phase starts the next.
 */
package animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewAnimationUtils;

public class DefaultRevealAnimator extends CircularRevealAnimator {

    @Override
    void fadeOut(final View view) {
        // Fades to fully transparent and only then sets GONE. Alpha stays at 0 afterwards, and
        // fadeIn restores it to 1.
        view.animate()
                .alpha(0f)
                .setDuration(getSecondDuration())
                .setInterpolator(accelerateDecelerateInterpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * Shrinks the target's clip circle, centred in the target, from a radius that covers the whole
     * view down to half the source's width.
     */
    @Override
    final void circularHide(final View sourceView, final View targetView, final RevealCallbacks callbacks) {
        int cx = getCenterX(targetView);
        int cy = getCenterY(targetView);
        // Half the diagonal reaches the corners from the centre. For example, a 300x400 target
        // gives 500 / 2 = 250.
        float targetRadius = (float) Math.hypot(targetView.getWidth(), targetView.getHeight()) / 2.0F;
        // Integer division, so an odd width of 57 gives 28.
        int sourceRadius = sourceView.getWidth() / 2;

        Animator animator = ViewAnimationUtils.createCircularReveal(
                targetView,
                cx,
                cy,
                targetRadius,
                sourceRadius
        );

        animator.setInterpolator(decelerateInterpolator);
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationCancel(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
            @Override
            public void onAnimationStart(Animator animation) {
                callbacks.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Set before callbacks.onEnd, so the target is already invisible when the exit
                // move begins.
                targetView.setVisibility(View.INVISIBLE);
                callbacks.onEnd();
            }
        });

        // The reveal starts only if the target is visible. Otherwise no listener event fires, and
        // the hide stops here without calling the TransitionCallback.
        if (targetView.getVisibility() == View.VISIBLE) {
            animator.setDuration(getSecondDuration());
            animator.start();
            targetView.setEnabled(true);
        }
    }

    /**
     * Grows the clip circle from half the source's width out to half the target's diagonal, the
     * reverse of circularHide.
     */
    @Override
    final void circularShow(final View sourceView, final View targetView, final RevealCallbacks callbacks) {
        int cx = getCenterX(targetView);
        int cy = getCenterY(targetView);
        int sourceRadius = sourceView.getWidth() / 2;
        float targetRadius = (float) Math.hypot(targetView.getWidth(), targetView.getHeight()) / 2.0F;

        Animator animator = ViewAnimationUtils.createCircularReveal(
                targetView,
                cx,
                cy,
                sourceRadius,
                targetRadius
        );

        // Set before the visibility check below, so the reveal runs and its start and end reach
        // the callbacks.
        targetView.setVisibility(View.VISIBLE);
        animator.setInterpolator(decelerateInterpolator);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callbacks.onEnd();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {
                callbacks.onStart();
            }
        });

        if (targetView.getVisibility() == View.VISIBLE) {
            animator.setDuration(getSecondDuration());
            animator.start();
            targetView.setEnabled(true);
        }
    }

    @Override
    void fadeIn(final View view) {
        // Sets VISIBLE when the fade starts, which undoes the GONE left by fadeOut. The fade
        // begins from whatever alpha the view has at that moment.
        view.animate()
                .alpha(1f)
                .setDuration(getSecondDuration())
                .setInterpolator(accelerateDecelerateInterpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) { }
                })
                .start();
    }

    /**
     * Animates only the source view; the target is left alone until circularShow.
     */
    @Override
    final void animateEnter(View sourceView, View targetView, final AnimatorCallbacks callbacks) {
        int deltaX = getDeltaX(sourceView, targetView);
        int deltaY = getDeltaY(sourceView, targetView);

        // Moves the source centre onto the target centre and grows it by 20% over the first
        // duration, the move's share; animateExit undoes all four properties over the same.
        sourceView.animate()
                .scaleX(1.2f)
                .scaleY(1.2f)
                .translationX(deltaX)
                .translationY(deltaY)
                .setInterpolator(accelerateInterpolator)
                .setDuration(getFirstDuration())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // With ShowMoveCallbacks, this end is what starts circularShow.
                        callbacks.onEnd();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        callbacks.onRepeat();
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // In the show chain, this fades in the extra view and reports the
                        // transition start.
                        callbacks.onStart();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        callbacks.onCancel();
                    }
                })
                .start();
    }

    /**
     * Scale 1 and translation 0 are absolute targets, so the source returns to its untransformed
     * place whatever point the enter move reached.
     */
    @Override
    final void animateExit(View sourceView, View targetView, final AnimatorCallbacks callbacks) {
        sourceView.animate()
                .scaleX(1f)
                .scaleY(1f)
                .translationX(0)
                .translationY(0)
                .setInterpolator(accelerateInterpolator)
                .setDuration(getFirstDuration())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Through HideMoveCallbacks, this reports the end of the transition, the
                        // last step of hide.
                        callbacks.onEnd();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        callbacks.onRepeat();
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Makes the source visible again as it starts moving back.
                        callbacks.onStart();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        callbacks.onCancel();
                    }
                })
                .start();
    }
}
