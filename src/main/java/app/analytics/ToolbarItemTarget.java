/*
 * Points a showcase overlay at a toolbar menu item by finding the item's view by id on each
 * getPoint call and taking its position from a ViewTarget.
 */
package app.analytics;

import android.graphics.Point;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class ToolbarItemTarget implements Target {
    private final Toolbar toolbar;
    private final int menuItemId;

    public ToolbarItemTarget(Toolbar toolbar, int menuItemId) {
        this.toolbar = toolbar;
        this.menuItemId = menuItemId;
    }

    @Override
    public Point getPoint() {
        View itemView = toolbar.findViewById(menuItemId);
        return new ViewTarget(itemView).getPoint();
    }
}
