/*
 * Blurs a bitmap in place with RenderScript's intrinsic blur at radius 15 and returns the same
 * bitmap object.
 */
package tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurBitmap {

    public static Bitmap blur(Bitmap bitmap, Context context){

        RenderScript rsc = RenderScript.create(context);

        final Allocation input = Allocation.createFromBitmap(rsc, bitmap, Allocation.MipmapControl.MIPMAP_NONE,Allocation.USAGE_SCRIPT);
        // Output gets the input's type, so it has the same size and format as the bitmap.
        final Allocation output = Allocation.createTyped(rsc, input.getType());

        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rsc, Element.U8_4(rsc));
        script.setRadius(15f);
        script.setInput(input);
        script.forEach(output);

        // Writes the result back into the caller's bitmap, so the original pixels are replaced
        // rather than copied to a new bitmap.
        output.copyTo(bitmap);

        // The allocations, the script and the context hold native resources until destroyed.
        input.destroy();
        output.destroy();
        script.destroy();
        rsc.destroy();

        return bitmap;
    }
}
