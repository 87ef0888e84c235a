/*
 * Blurs a bitmap in place with RenderScript's intrinsic Gaussian blur: the bitmap is wrapped in an
 * input allocation, blurred into an output allocation of the same type, and the result is copied
 * back into the same bitmap.
 */
package blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Gaussian blur with RenderScript's intrinsic blur; throws RSRuntimeException where RenderScript
 * is not available.
 */
public class RenderScriptBlur {

    /** Blurs the bitmap in place (radius 1..25) and returns it. */
    public static Bitmap blur(Context context, Bitmap bitmap, int radius) throws RSRuntimeException {
        RenderScript rs = null;
        Allocation input = null;
        Allocation output = null;
        ScriptIntrinsicBlur script = null;
        try {
            rs = RenderScript.create(context);
            input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            output = Allocation.createTyped(rs, input.getType());
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setInput(input);
            // The radius is clamped to 1..25, the range the intrinsic accepts, so 0 becomes 1 and
            // 40 becomes 25.
            script.setRadius(Math.max(1, Math.min(25, radius)));
            script.forEach(output);
            output.copyTo(bitmap);
        } finally {
            if (rs != null) {
                rs.destroy();
            }
            if (input != null) {
                input.destroy();
            }
            if (output != null) {
                output.destroy();
            }
            if (script != null) {
                script.destroy();
            }
        }
        return bitmap;
    }
}
