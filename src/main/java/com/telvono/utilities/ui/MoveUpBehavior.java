/*
 * Keeps a floating action button above a dependent view by translating it up by the dependency's
 * visible height, never below its resting place. When the dependency is removed, it resets the
 * button's translation.
 */
package com.telvono.utilities.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 *
 * This behavior moves a FAB up above the dependent view
 */
public class MoveUpBehavior extends FloatingActionButton.Behavior {
    public MoveUpBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // With a height of 120: translationY 0 gives -120, translationY 80 gives -40, and
        // translationY 150 gives min(0,30)=0, so the button never moves down.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        // Returning true tells CoordinatorLayout the child's position changed.
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        int transY=0;
        // The result is 0 unless the child's bottom exceeds the parent's bottom value, in which
        // case it is that negative difference.
        transY = Math.min(transY, parent.getBottom() - child.getBottom());
        child.setTranslationY(transY);
    }
}
