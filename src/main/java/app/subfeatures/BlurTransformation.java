/*
 * Picasso transformation that blurs a bitmap with RenderScript's intrinsic blur and returns a new
 * bitmap in place of the input.
 */
package app.subfeatures;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

public class BlurTransformation implements Transformation {
   private final Context context;
   private final float radius;

   public BlurTransformation(Context context, float radius) {
      // Keeps the application context rather than the one passed in.
      this.context = context.getApplicationContext();
      this.radius = radius;
   }

   @Override
   public String key() {
      // The key carries the radius, so results are cached separately per radius.
      return "blur(radius=" + this.radius + ")";
   }

   @Override
   public Bitmap transform(Bitmap input) {
      // A mutable copy receives the blurred pixels as the output bitmap.
      Bitmap output = input.copy(input.getConfig(), true);
      RenderScript rs = RenderScript.create(this.context);
      Allocation allocationInput = Allocation.createFromBitmap(rs, output);
      Allocation allocationOutput = Allocation.createTyped(rs, allocationInput.getType());
      // U8_4 treats each pixel as four 8-bit channels.
      ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
      script.setRadius(this.radius);
      script.setInput(allocationInput);
      script.forEach(allocationOutput);
      allocationOutput.copyTo(output);
      rs.destroy();
      // Picasso expects the input to be recycled when a different bitmap is returned.
      input.recycle();
      return output;
   }
}
