/*
 * Adds a colored button at the parent's bottom-right that slides in from off-screen over one
 * second. A tap fades the button out and removes it from the parent. A positive duration taps it
 * automatically after that many milliseconds. The color argument is first tried as a color
 * resource id, then as a raw color, and a few plain colors are swapped for lighter shades.
 */
package app.ui;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.telvono.utilities.GlobalAppClass;

public class SlidingButton {

    /**
     * Pixel offset: the start right margin of slideDistance + rightMargin (-290) puts the button
     * 300px right of its final place. The animation then moves it 300px left, and the end listener
     * sets the final margin of 10.
     */
    final int slideDistance = -300;
    final int rightMargin = 10;
    int bottomMargin;



    public SlidingButton(
        RelativeLayout parent,
        String text,
        int color,
        int bottomMarginIn,
        int duration
    ) {
        this.bottomMargin = bottomMarginIn;
        try {
            // If the resource lookup throws, the original int is kept and treated as an ARGB
            // color.
            color = GlobalAppClass.getAppContext()
                .getResources()
                .getColor(color);
        } catch (Exception e) {
            // not a color resource; use the value as a color
        }
        color = resolveColor(color);
        showButton(parent, color, text, duration);
    }

    private void showButton(RelativeLayout parent, int color, String text, int duration) {
        if (parent == null || parent.getContext() == null) return;
        final Button button = new Button(parent.getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMargins(0, 0, slideDistance + rightMargin, bottomMargin);
        // The params passed to addView below replace these, so only the RelativeLayout rules and
        // margins take effect.
        button.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        button.setText(text);
        button.setOnClickListener(new ButtonClickListener(this, button, parent));
        parent.addView(button, lp);
        Animation anim = new TranslateAnimation(
            0, 0, 0, slideDistance,
            0, 0, 0, 0);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                button.clearAnimation();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.setMargins(0, 0, rightMargin, bottomMargin);
                button.setLayoutParams(lp);
            }
        });

        // The slide lasts 1000 ms, and its end swaps the animated offset for the real right margin
        // of 10px.
        anim.setDuration(1000);
        button.startAnimation(anim);
        // A duration of 0 or less keeps the button until it is tapped; for example, 5000 runs the
        // same fade and removal 5 s after it is shown.
        if (duration > 0) {
            // A no-argument Handler posts to the calling thread's Looper, so the constructor must
            // run on a thread that has one, normally the main thread.
            new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        button.performClick();
                    }
                },
                duration);
        }
    }

    /**
     * Blue, magenta and yellow become lighter fixed shades, 0 (fully transparent) becomes black,
     * and every other color is returned unchanged.
     */
    private int resolveColor(int color) {
        if (color == Color.BLUE) {
            color = Color.parseColor("#8ea3fb");
        } else if (color == Color.MAGENTA) {
            color = Color.parseColor("#f564fe");
        } else if (color == Color.YELLOW) {
            color = Color.parseColor("#ffd000");
        } else if (color == 0) {
            color = Color.BLACK;
        }
        return color;
    }

    class ButtonClickListener implements View.OnClickListener {
        final Button button;
        final SlidingButton owner;
        final RelativeLayout parent;
        ButtonClickListener(SlidingButton owner, Button button, RelativeLayout parent) {
            this.owner = owner;
            this.button = button;
            this.parent = parent;
        }

        @Override
        public void onClick(View v) {
            // The fade goes from opaque to transparent over 600 ms after a 100 ms delay, and
            // fillAfter keeps the final alpha. Removal from the parent is posted 650 ms after the
            // tap.
            AlphaAnimation alpha = new AlphaAnimation(1, 0);
            alpha.setDuration(600);
            alpha.setStartOffset(100);
            alpha.setFillAfter(true);
            button.startAnimation(alpha);
            new Handler().postDelayed(new RemoveButtonTask(this), 650);
        }

        /**
         * Holds the listener so it can reach the parent and button at run time.
         */
        class RemoveButtonTask implements Runnable {
            final ButtonClickListener owner;
            RemoveButtonTask(ButtonClickListener owner) { this.owner = owner; }
            @Override
            public void run() { owner.parent.removeView(owner.button); }
        }

    }


}
