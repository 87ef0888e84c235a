package app.transform;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * A Drawable that draws a Bitmap with CENTER_CROP scale type.
 */
public class CenterCropDrawable extends BitmapDrawable {
    /**
     * Reused on every draw so drawing allocates no Rect.
     */
    private final Rect srcRect = new Rect();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    public CenterCropDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final Bitmap bitmap = getBitmap();

        if (bitmap == null) { // nothing to draw, fall back to the default drawable
            super.draw(canvas);
            return;
        }

        if (scaleType != ImageView.ScaleType.CENTER_CROP) {
            super.draw(canvas); // can only do center crop, fall back to the default drawable
            return;
        }

        if ((bounds.width() <= 0) || (bounds.height() <= 0)) {
            return; // nothing to draw
        }

        // largest source region with the aspect ratio of the bounds that fits into the bitmap
        final float scale = Math.min((float) bitmap.getWidth() / bounds.width(),
                (float) bitmap.getHeight() / bounds.height());

        // Source region in bitmap pixels. Example: bitmap 400x300, bounds 200x100 gives scale
        // min(2, 3) = 2, w = 400, h = 200, centerY = 150, top = 50, srcRect (0, 50, 400, 250).
        final float w = bounds.width() * scale;
        final float h = scale * bounds.height();

        final int centerY = (int) (bitmap.getHeight() / 2f);
        final int srcHeight = (int) h;
        final int top = centerY - srcHeight / 2;

        srcRect.set(
            (int) (bitmap.getWidth() - w) / 2, // centered
            top,
            (int) (w + bitmap.getWidth()) / 2, // centered
            srcHeight + top
        );

        // srcRect has the aspect ratio of the bounds, so stretching it onto the bounds does not
        // distort the image. The rest of the bitmap on the longer axis is cropped.
        canvas.drawBitmap(bitmap, srcRect, bounds, paint);
    }
}
