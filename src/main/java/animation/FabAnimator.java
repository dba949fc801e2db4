package animation;

import android.view.View;

/**
 * Turns a floating action button into a panel and back: show moves the button onto the panel and
 * reveals the panel from it, hiding the button; hide shrinks the panel into the button and moves
 * the button back into place.
 */
public class FabAnimator {
    static final long DURATION = 500;

    private final View fab;
    private final CircularRevealAnimator animator = new DefaultRevealAnimator();

    private FabAnimator(View fab) {
        this.fab = fab;
    }

    public static FabAnimator with(View fab) {
        return new FabAnimator(fab);
    }

    public void show(View panel) {
        animator.show(fab, panel, DURATION, null, null);
    }

    public void hide(View panel) {
        animator.hide(fab, panel, DURATION, null, null);
    }

    /**
     * Told when a transition's first phase starts and its last phase ends.
     */
    public interface TransitionCallback {
        void onTransitionStart();

        void onTransitionEnd();
    }
}
