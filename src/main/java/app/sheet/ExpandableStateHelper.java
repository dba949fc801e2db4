/*
 * Keeps an expanded flag and an expanded component id for a view and saves both into a Bundle or
 * restores them from one. When a restore brings back an expanded state, a CoordinatorLayout parent
 * is told that its dependent views changed.
 */
package app.sheet;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandableStateHelper {
    private boolean expanded;
    private int expandedComponentId;
    private final View view;

    public ExpandableStateHelper(Expandable delegate) {
        this.expanded = false;
        this.expandedComponentId = 0;
        // The delegate must itself be a View, or the cast throws ClassCastException.
        this.view = (View) delegate;
    }

    private void notifyParentLayout() {
        ViewParent parent = this.view.getParent();
        // Only a CoordinatorLayout parent is notified; any other parent, or no parent, is skipped.
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).dispatchDependentViewsChanged(this.view);
        }
    }

    public int getExpandedComponentId() {
        return this.expandedComponentId;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void onRestoreState(Bundle bundle) {
        this.expanded = bundle.getBoolean("expanded", false);
        // Missing keys fall back to false and 0, so an empty bundle restores the constructor
        // defaults.
        this.expandedComponentId = bundle.getInt("expandedComponentIdHint", 0);
        if (this.expanded) {
            notifyParentLayout();
        }
    }

    public Bundle onSaveState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", this.expanded);
        bundle.putInt("expandedComponentIdHint", this.expandedComponentId);
        return bundle;
    }

    public void setExpandedComponentId(int id) {
        this.expandedComponentId = id;
    }
}
