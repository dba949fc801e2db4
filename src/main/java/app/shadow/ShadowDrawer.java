/*
 * Paints soft shadows around shapes: radial gradients for the corners and linear gradients for the
 * straight edges. Every gradient runs through three shades of one base color, with alphas 68, 20
 * and 0, which setColors derives and also applies to fillPaint for filling the interior. The color
 * and stop arrays are static, so every instance shares them, and each draw call overwrites them
 * before building its shader.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import graphics.ColorUtils;

public class ShadowDrawer {
   /**
    * Filled per drawEdge call with center, inner and outer shades, top to bottom.
    */
   private static final int[] linearColors = new int[3];
   private static final float[] linearStops = new float[]{0.0F, 0.5F, 1.0F};
   private static final int[] radialColors = new int[4];
   /**
    * Slots 1 and 2 are rewritten on each drawCorner call; slots 0 and 3 stay at 0 and 1.
    */
   private static final float[] radialStops = new float[]{0.0F, 0.0F, 0.5F, 1.0F};
   private int outerColor;
   private int centerColor;
   private final Paint fillPaint;
   private int innerColor;
   private final Paint linearPaint;
   private final Paint pathPaint;
   private final Paint radialPaint;
   private final Path shadowPath;

   /**
    * Uses black as the base shadow color.
    */
   public ShadowDrawer() {
      this(Color.BLACK);
   }

   public ShadowDrawer(int shadowColor) {
      this.shadowPath = new Path();
      this.pathPaint = new Paint();
      this.fillPaint = new Paint();
      // Must run after fillPaint exists, because setColors writes fillPaint's color.
      this.setColors(shadowColor);
      // Color 0 is fully transparent, so drawing the corner path with this paint leaves nothing
      // visible.
      this.pathPaint.setColor(0);
      // The linear paint copies this paint's settings.
      this.radialPaint = new Paint(Paint.DITHER_FLAG);
      this.radialPaint.setStyle(Paint.Style.FILL);
      this.linearPaint = new Paint(this.radialPaint);
   }

   public void drawCorner(Canvas canvas, Matrix shadowCornerMatrix, RectF bounds, int elevation, float startAngle, float sweepAngle) {
      // A negative sweep selects the center variant. It reverses the color order and skips
      // building and clipping the slice path.
      boolean drawCenterShadow = sweepAngle < 0.0F;
      Path shadowCornerPath = this.shadowPath;
      if (drawCenterShadow) {
         int[] colors = radialColors;
         colors[0] = 0;
         colors[1] = this.centerColor;
         colors[2] = this.innerColor;
         colors[3] = this.outerColor;
      } else {
         // Builds a pie slice from the center along the arc. The bounds are then pushed outward by
         // elevation so the gradient reaches past the shape.
         shadowCornerPath.rewind();
         shadowCornerPath.moveTo(bounds.centerX(), bounds.centerY());
         shadowCornerPath.arcTo(bounds, startAngle, sweepAngle);
         shadowCornerPath.close();
         bounds.inset((float)(-elevation), (float)(-elevation));
         int[] colors = radialColors;
         colors[0] = 0;
         colors[1] = this.outerColor;
         colors[2] = this.innerColor;
         colors[3] = this.centerColor;
      }

      float radius = bounds.width() / 2.0F;
      // Bounds with zero or negative width draw nothing, which also avoids dividing by zero.
      if (radius > 0.0F) {
         // Worked example: width 40 gives radius 20. With elevation 4, startRatio is 0.8 and the
         // stops become 0, 0.8, 0.9, 1.0, so the shade band fills the outer fifth of the radius.
         float startRatio = 1.0F - (float)elevation / radius;
         float[] stops = radialStops;
         stops[1] = startRatio;
         stops[2] = (1.0F - startRatio) / 2.0F + startRatio;
         RadialGradient shader = new RadialGradient(bounds.centerX(), bounds.centerY(), radius, radialColors, stops, Shader.TileMode.CLAMP);
         this.radialPaint.setShader(shader);
         canvas.save();
         canvas.concat(shadowCornerMatrix);
         // Stretches the circular gradient vertically by the height-to-width ratio, so non-square
         // bounds get an elliptical falloff.
         canvas.scale(1.0F, bounds.height() / bounds.width());
         if (!drawCenterShadow) {
            // The DIFFERENCE clip removes the slice, so the shadow only paints outside the shape.
            canvas.clipPath(shadowCornerPath, Region.Op.DIFFERENCE);
            canvas.drawPath(shadowCornerPath, this.pathPaint);
         }

         canvas.drawArc(bounds, startAngle, sweepAngle, true, this.radialPaint);
         canvas.restore();
      }

   }

   public void drawEdge(Canvas canvas, Matrix shadowMatrix, RectF bounds, int elevation) {
      // bounds is changed in place, not copied. Bottom grows by elevation, then the rect
      // shifts up by it, so the net result is that top moves up. With top 10, bottom 20 and
      // elevation 4, the result is top 6, bottom 20.
      bounds.bottom += (float)elevation;
      bounds.offset(0.0F, (float)(-elevation));
      int[] colors = linearColors;
      colors[0] = this.centerColor;
      colors[1] = this.innerColor;
      colors[2] = this.outerColor;
      // Vertical gradient, transparent at the top through inner to outer at the bottom, with the
      // shadow matrix below turning it to each edge's direction.
      LinearGradient shader = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, colors, linearStops, Shader.TileMode.CLAMP);
      this.linearPaint.setShader(shader);
      canvas.save();
      canvas.concat(shadowMatrix);
      canvas.drawRect(bounds, this.linearPaint);
      canvas.restore();
   }

   /**
    * Returns the drawer's own paint, whose color setColors updates.
    */
   public Paint getFillPaint() {
      return this.fillPaint;
   }

   /**
    * Alpha runs from 0 to 255. With black as the base, outer is 0x44000000, inner 0x14000000 and
    * center fully transparent.
    */
   public void setColors(int shadowColor) {
      this.outerColor = ColorUtils.setAlphaComponent(shadowColor, 68);
      this.innerColor = ColorUtils.setAlphaComponent(shadowColor, 20);
      this.centerColor = ColorUtils.setAlphaComponent(shadowColor, 0);
      this.fillPaint.setColor(this.outerColor);
   }
}
