/*
 * Picasso transformation that shrinks a bitmap by an integer sampling factor and then blurs the
 * smaller copy with RenderScript, or with a software blur if RenderScript throws. The key string
 * includes both settings, so Picasso caches results for each radius and sampling pair separately.
 */
package image.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.renderscript.RSRuntimeException;

import com.squareup.picasso.Transformation;

import blur.FallbackBlur;
import blur.RenderScriptBlur;

/**
 * Blurs a bitmap after scaling it down by the sampling factor.
 * Uses RenderScript and falls back to a software blur when RenderScript fails.
 */
public class BlurTransformation implements Transformation {

    private final Context appContext;
    private final int radius;
    private final int sampling;

    /**
     * Sampling of 1 keeps the full size and only blurs.
     */
    public BlurTransformation(Context context, int radius) {
        this(context, radius, 1);
    }

    public BlurTransformation(Context context, int radius, int sampling) {
        // Only the application context is kept, so the transformation does not hold on to an
        // activity.
        appContext = context.getApplicationContext();
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Integer division sets the output size, e.g. 1000x600 with sampling 4 gives 250x150.
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth() / sampling, source.getHeight() / sampling,
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by 1/sampling (0.25 in that example) makes the full source, drawn at
        // 0,0, fill the smaller bitmap exactly.
        canvas.scale(1 / (float) sampling, 1 / (float) sampling);
        Paint paint = new Paint();
        // Bitmap filtering smooths the downscale.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, 0, 0, paint);
        try {
            bitmap = RenderScriptBlur.blur(appContext, bitmap, radius);
        } catch (RSRuntimeException e) {
            bitmap = FallbackBlur.blur(bitmap, radius, true);
        }

        // A new bitmap is returned, so Picasso requires the source to be recycled here; it must
        // not be used afterwards.
        source.recycle();

        return bitmap;
    }

    @Override public String key() {
        return "BlurTransformation(radius=" + radius + ", sampling=" + sampling + ")";
    }
}
