/*
 * Image view whose checked flag, changed via setChecked or toggle, adds android state_checked to
 * its drawable state so state-list drawables can render it.
 */
package com.telvono.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

public class CheckableImageView extends AppCompatImageView implements Checkable {

    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean checked;

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so state_checked can be merged in without overflowing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CheckableImageView.CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean value) {
        // Skips the drawable refresh when the state is unchanged.
        if (checked == value) {
            return;
        }
        checked = value;
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(! checked);
    }
}
