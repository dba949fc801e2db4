package animation;

import android.view.View;

/**
 * A view's position in its window, so views with different parents can be compared.
 */
final class ViewPositions {
    private ViewPositions() {
    }

    static int getX(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[0];
    }

    static int getY(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }
}
