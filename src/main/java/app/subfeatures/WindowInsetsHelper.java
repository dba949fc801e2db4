/*
 * Helpers for laying content out around the status bar. bindInsetHeight resizes a spacer view to
 * the status bar's top inset each time insets reach the target view. setStatusBarColor on API 35
 * and up paints the decor view's background from an insets listener; on older versions it sets the
 * window's status bar color directly.
 */
package app.subfeatures;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class WindowInsetsHelper {
   public static void bindInsetHeight(View targetView, View insetView) {
      ViewCompat.setOnApplyWindowInsetsListener(targetView, (v, insetsCompat) -> {
         return applyInsetHeight(insetView, v, insetsCompat);
      });
   }

   private static WindowInsetsCompat applyInsetHeight(View insetView, View view, WindowInsetsCompat insetsCompat) {
      int barTypes = WindowInsetsCompat.Type.statusBars();
      int statusHeight = insetsCompat.getInsets(barTypes).top;
      ViewGroup.LayoutParams lp = insetView.getLayoutParams();
      // Sets the spacer's height to the status bar's top inset, in pixels.
      lp.height = statusHeight;
      insetView.setLayoutParams(lp);
      // Returns the insets unchanged, so they keep their original values for later handling.
      return insetsCompat;
   }

   private static WindowInsets applyInsetsBackground(int backgroundColor, View view, WindowInsets insets) {
      view.setBackgroundColor(backgroundColor);
      // Padding is reset to zero on every inset pass.
      view.setPadding(0, 0, 0, 0);
      return insets;
   }

   public static void setStatusBarColor(Window window, int color) {
      // From API 35 the color is applied as the decor background rather than through the window
      // call.
      if (Build.VERSION.SDK_INT >= 35) {
         window.getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
            return applyInsetsBackground(color, view, insets);
         });
      } else {
         window.setStatusBarColor(color);
      }

   }
}
