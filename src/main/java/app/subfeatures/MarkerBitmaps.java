/*
 * Builds map marker bitmaps. A base drawable is chosen by color, or a star drawable for negative
 * sale numbers when requested. Plain markers are kept per color in a static cache. The chosen
 * bitmap is copied into a mutable ARGB_8888 bitmap, and a number or symbol label is drawn onto it
 * when there is one to show.
 */
package app.subfeatures;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.analytics.MarkerColors;
import app.ui.MapState;

import com.telvono.R;

import java.util.HashMap;

public abstract class MarkerBitmaps {
   /**
    * Raw map from boxed color int to decoded Bitmap, shared by all callers.
    */
   static HashMap bitmapCache = new HashMap();

   private static Bitmap loadMarkerBitmap(Context ctx, int markerColor) {
      Resources rs = ctx.getResources();
      // Any color not listed falls back to the red marker. Color 0 picks the hidden marker, whose
      // variant depends on MapState.darkMode at load time.
      return markerColor == MarkerColors.ORANGE ? BitmapFactory.decodeResource(rs, R.drawable.marker_orange) : (markerColor == Color.BLUE ? BitmapFactory.decodeResource(rs, R.drawable.marker_blue) : (markerColor == Color.MAGENTA ? BitmapFactory.decodeResource(rs, R.drawable.marker_purple) : (markerColor == Color.GREEN ? BitmapFactory.decodeResource(rs, R.drawable.marker_green) : (markerColor == MarkerColors.BROWN ? BitmapFactory.decodeResource(rs, R.drawable.marker_brown) : (markerColor == MarkerColors.PINK ? BitmapFactory.decodeResource(rs, R.drawable.marker_pink) : (markerColor == MarkerColors.TEAL ? BitmapFactory.decodeResource(rs, R.drawable.marker_teal) : (markerColor == Color.YELLOW ? BitmapFactory.decodeResource(rs, R.drawable.marker_yellow) : (markerColor == 0 ? (MapState.getInstance().darkMode ? BitmapFactory.decodeResource(rs, R.drawable.marker_hidden_dm) : BitmapFactory.decodeResource(rs, R.drawable.marker_hidden)) : BitmapFactory.decodeResource(rs, R.drawable.marker_red)))))))));
   }

   private static Bitmap loadStarMarkerBitmap(Context ctx, int markerColor) {
      Resources rs = ctx.getResources();
      // Colors not listed fall back to the red star, and color 0 reuses the same hidden markers as
      // the plain lookup.
      return markerColor == Color.RED ? BitmapFactory.decodeResource(rs, R.drawable.star_marker_red) : (markerColor == Color.YELLOW ? BitmapFactory.decodeResource(rs, R.drawable.star_marker_yellow) : (markerColor == Color.MAGENTA ? BitmapFactory.decodeResource(rs, R.drawable.star_marker_purple) : (markerColor == Color.BLUE ? BitmapFactory.decodeResource(rs, R.drawable.star_marker_blue) : (markerColor == Color.GREEN ? BitmapFactory.decodeResource(rs, R.drawable.star_marker_green) : (markerColor == MarkerColors.BROWN ? BitmapFactory.decodeResource(rs, R.drawable.star_marker_brown) : (markerColor == MarkerColors.PINK ? BitmapFactory.decodeResource(rs, R.drawable.star_marker_pink) : (markerColor == MarkerColors.TEAL ? BitmapFactory.decodeResource(rs, R.drawable.star_marker_teal) : (markerColor == MarkerColors.ORANGE ? BitmapFactory.decodeResource(rs, R.drawable.star_marker_orange) : (markerColor == 0 ? (MapState.getInstance().darkMode ? BitmapFactory.decodeResource(rs, R.drawable.marker_hidden_dm) : BitmapFactory.decodeResource(rs, R.drawable.marker_hidden)) : BitmapFactory.decodeResource(rs, R.drawable.star_marker_red))))))))));
   }

   public static Bitmap getMarkerBitmap(Context ctx, int sale_number, int markerColor) {
      // A plain marker: no star, number shown, no status flags.
      return buildMarkerBitmap(ctx, sale_number, markerColor, false, false, false, false, false);
   }

   public static Bitmap buildMarkerBitmap(Context ctx, int sale_number, int markerColor, boolean use_star_icon, boolean hide_number, boolean checked, boolean featured, boolean flagged) {
      float scale = ctx.getResources().getDisplayMetrics().density;
      Bitmap markerBitmap;
      // Star markers are decoded again on every call and never enter the cache.
      if (use_star_icon && sale_number < 0) {
         markerBitmap = loadStarMarkerBitmap(ctx, markerColor);
      } else if (bitmapCache.containsKey(markerColor)) {
         markerBitmap = (Bitmap)bitmapCache.get(markerColor);
      } else {
         markerBitmap = loadMarkerBitmap(ctx, markerColor);
         // Color 0 is not cached: its hidden variant follows darkMode, which can change later.
         if (markerColor != 0)
            bitmapCache.put(markerColor, markerBitmap);
      }

      // Drawing happens on a copy, so the cached bitmap stays unmarked for later calls.
      Bitmap bitmap = markerBitmap.copy(Bitmap.Config.ARGB_8888, true);
      // A label is drawn only for a non-negative sale number or when some status flag is set.
      if (sale_number >= 0 || checked || featured || flagged) {
         // The label is one-based: sale_number 0 shows "1".
         int number = sale_number + 1;
         Canvas canvas = new Canvas(bitmap);
         Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
         paint.setColor(Color.BLACK);
         // The text size scales with screen density; density 2 gives 36 px.
         paint.setTextSize(18.0F * scale);
         paint.setShadowLayer(1.0F, 0.0F, 1.0F, Color.WHITE);
         paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
         String label;
         // hide_number forces "✓". Otherwise, a negative sale number gives "✦" if featured, else
         // "✓" if checked, else "⛿" if flagged.
         if (number > 0 && !hide_number) {
            label = String.valueOf(number);
         } else {
            label = "✓";
            if (!hide_number) {
               if (featured) {
                  label = "✦";
               } else if (!checked) {
                  if (flagged) {
                     label = "⛿";
                  } else {
                     label = "";
                  }
               }
            }
         }

         Rect bounds = new Rect();
         paint.getTextBounds(label, 0, label.length(), bounds);
         // Worked example: width 90 and text width 30 give x 20; height 120 and text height 24
         // give baseline y 44.
         int xPos = bitmap.getWidth() / 3 - bounds.width() / 3;
         int yPos = bitmap.getHeight() / 6 + bounds.height();
         canvas.drawText(label, xPos, yPos, paint);
      }

      return bitmap;
   }
}
