/*
 * Linear layout that delegates its checked state to a CheckedTextView direct child found after
 * inflation. With no such child, isChecked reports false and setChecked and toggle do nothing.
 */
package com.telvono.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements
        Checkable {

    private CheckedTextView checkedView;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        // Also false before onFinishInflate has run, because checkedView is still null.
        return checkedView != null ? checkedView.isChecked() : false;
    }

    @Override
    public void setChecked(boolean checked) {
        if (checkedView != null) {
            checkedView.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if (checkedView != null) {
            checkedView.toggle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final int childCount = getChildCount();
        // Only direct children are examined, and if several are CheckedTextViews, the last one
        // wins.
        for (int i = 0; i < childCount; ++i) {
            final View child = getChildAt(i);
            if (child instanceof CheckedTextView) {
                checkedView = (CheckedTextView) child;
            }
        }
    }
}
