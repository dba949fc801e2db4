/*
 * Relative layout that keeps its own checked flag and adds android state_checked to its drawable
 * state while checked, so state-list backgrounds follow it.
 */
package com.telvono.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean checked;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        // The two-argument XML constructor delegates with a default style of 0.
        this(context, attrs, 0);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot holds state_checked when it is merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean value) {
        // Refreshes drawable state only on an actual change.
        if (checked != value) {
            checked = value;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(! checked);
    }
}
