/*
 * Sharpens images as a Picasso transformation by running a 5x5 convolution through RenderScript
 * with a kernel built by createKernel, then optionally shrinking the result. transform passes the
 * amount field, which stays 1.0, and recycles the incoming bitmap, as Picasso expects when a new
 * bitmap is returned. The result is a hardware bitmap on API 28 and later, otherwise ARGB_8888.
 */
package app.transform;

import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicConvolve5x5;

import com.example.myapp.MyApplication;
import com.squareup.picasso.Transformation;

public class SharpenTransformation implements Transformation {
    /**
     * Both must be positive for any downscaling to happen; the no-argument constructor leaves them
     * 0.
     */
    private int maxWidth;
    private int maxHeight;

    private float amount = 1.0f;
    public static float[] boxBlurKernel = {-0.011111111f,-0.011111111f,-0.011111111f,-0.011111111f,-0.013f,-0.011111111f,-0.011111111f,-0.011111111f,-0.011111111f};
    private static final float[] laplacianKernel = new float[]{
            0.0f, 0.0f, -0.5f, 0.0f, 0.0f,
            0.0f, -0.5f, 0.0f, -0.5f, 0.0f,
            -0.5f, 0.0f, 5.0f, 0.0f, -0.5f,
            0.0f, -0.5f, 0.0f, -0.5f, 0.0f,
            0.0f, 0.0f, -0.5f, 0.0f, 0.0f};
    private static final float[] softSharpenKernel = new float[]{
            -0.125f, -0.25f, -0.125f,
            -0.25f, 2.5f, -0.25f,
            -0.125f, -0.25f, -0.125f
    };
    private static final float[] strongSharpenKernel = new float[]{
            -0.6f, -0.6f, -0.6f,
            -0.6f, 5.81f, -0.6f,
            -0.6f, -0.6f, -0.6f
    };
    private static final float[] crossSharpenKernel = new float[]{
            0.0f, -1.0f, 0.0f,
            -1.0f, 5.0f, -1.0f,
            0.0f, -1.0f, 0.0f
    };
    private static final float[] mildSharpenKernel = new float[]{
            -0.15f, -0.15f, -0.15f,
            -0.15f, 2.2f, -0.15f,
            -0.15f, -0.15f, -0.15f
    };
    public SharpenTransformation() {
    }
    public SharpenTransformation(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }
    /**
     * Weights are stored row by row (index = row*5 + col); the outer ring gets negative weights
     * scaled by 0.2*amount and the inner ring has zeros on its four edge-adjacent cells. With
     * amount 1 the neighbours are 4*-0.03 + 8*-0.02 + 8*-0.01 = -0.36, so the center becomes 1.36;
     * with amount 0 the kernel is the identity.
     */
    private static float[] createKernel(float amount) {
        float[] b = new float[25];
        float multiplier1 = (0.20f * amount);
        float multiplier2 = (0.20f * amount);
        float multiplier3 = (0.20f * amount);
        b[0] = -0.15f*multiplier1;
        b[1] = -0.10f*multiplier2;
        b[2] = -0.05f*multiplier3;
        b[3] = -0.10f*multiplier2;
        b[4] = -0.15f*multiplier1;
        b[5] = -0.10f*multiplier2;
        b[6] = -0.05f*multiplier3;
        b[7] = 0.0f;
        b[8] = -0.05f*multiplier3;
        b[9] = -0.10f*multiplier2;
        b[10] = -0.05f*multiplier3;
        b[11] = 0.0f;
        b[12] = 0.0f;
        b[13] = 0;
        b[14] = -0.05f*multiplier3;
        b[15] = -0.10f*multiplier2;
        b[16] = -0.05f*multiplier3;
        b[17] = 0.0f;
        b[18] = -0.05f*multiplier3;
        b[19] = -0.10f*multiplier2;
        b[20] = -0.15f*multiplier1;
        b[21] = -0.10f*multiplier2;
        b[22] = -0.05f*multiplier3;
        b[23] = -0.10f*multiplier2;
        b[24] = -0.15f*multiplier1;
        float s = 0;
        for(float x : b) {
            s+=x;
        }
        // center weight makes the kernel sum up to 1
        b[12] = s*-1+1;
        return b;
    }
    /**
     * Sharpens the bitmap with a 5x5 convolution and scales it down to the max size if it is larger.
     * @param amount how much to sharpen
     * @return the sharpened bitmap
     */
    private Bitmap applySharpen(Bitmap b, boolean recycle, float amount) {
        // ARGB_8888 matches the U8_4 element that the convolution intrinsic is created with.
        Bitmap boxBlurred = b.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap sharpenedBitmap = Bitmap.createBitmap(boxBlurred.getWidth(), boxBlurred.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(MyApplication.getInstance());
        Allocation input = Allocation.createFromBitmap(rs, boxBlurred);
        Allocation output = Allocation.createFromBitmap(rs, sharpenedBitmap);
        ScriptIntrinsicConvolve5x5 convolution = ScriptIntrinsicConvolve5x5.create(rs, Element.U8_4(rs));
        convolution.setInput(input);
        convolution.setCoefficients(createKernel(amount));
        convolution.forEach(output);
        convolution.destroy();
        output.copyTo(sharpenedBitmap);
        if (recycle) {
            b.recycle();
        }
        boxBlurred.recycle();
        // A HARDWARE bitmap is immutable and stored for drawing only.
        Bitmap output2 = sharpenedBitmap.copy(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?  Bitmap.Config.HARDWARE : Bitmap.Config.ARGB_8888, false);
        sharpenedBitmap.recycle();
        // Scales only when both sides exceed the limits, and to exactly maxWidth x maxHeight, so
        // the aspect ratio is not kept.
        if(maxWidth > 0 && maxHeight > 0 && output2.getWidth() > maxWidth && output2.getHeight() > maxHeight) {
            output2 = Bitmap.createScaledBitmap(output2, maxWidth, maxHeight, true);
        }
        rs.destroy();

        System.gc();
        return output2;
    }
    @Override
    public Bitmap transform(Bitmap b) {
        return applySharpen(b, true, amount);
    }
    @Override
    public String key() {
        // Picasso caches by this key; it includes the size limits but not the amount.
        return "SharpenTransformation(" + maxWidth + "x" + maxHeight + ")";
    }
}
