/*
 * Upscales an image by five with the XBRZ scaler as a Picasso transformation, optionally shrinking
 * the result to a size limit. On any failure the error is reported and a copy of the input is
 * returned instead.
 */
package app.transform;

import android.graphics.Bitmap;

import com.example.myapp.Analytics.ErrorReporter;
import com.squareup.picasso.Transformation;

import app.util.Logger2;

import net.dorredex.lib.XBRZ;

public class XbrzTransformation implements Transformation {
    private final XBRZ.ScaleSize scale = XBRZ.ScaleSize.Times5;
    private int maxWidth;
    private int maxHeight;

    public XbrzTransformation() {
    }

    /**
     * The upscaled bitmap is scaled down to maxWidth x maxHeight when it exceeds both.
     */
    public XbrzTransformation(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }
    @Override
    public Bitmap transform(Bitmap b) {
        Bitmap output = null;
        try {
            XBRZ xbrz = new XBRZ();
            Bitmap scaled = xbrz.scaleImage(b, scale);
            // Both limits must be positive and both sides larger before the result is resized to
            // exactly maxWidth x maxHeight.
            if(maxWidth > 0 && maxHeight > 0 && scaled.getWidth() > maxWidth && scaled.getHeight() > maxHeight) {
                scaled = Bitmap.createScaledBitmap(scaled, maxWidth, maxHeight, true);
            }
            output = scaled;
        } catch (Throwable th) {
            // Throwable is caught so out-of-memory errors fall back to an unscaled copy too.
            ErrorReporter.logException(th);
            output = b.copy(b.getConfig(), false);
        }

        // Picasso requires the source to be recycled when a different bitmap is returned; the
        // check avoids recycling twice.
        if(output != b && !b.isRecycled()) {
            try {
                b.recycle();
            } catch (Throwable th) {
                ErrorReporter.logException(th);
            }
        }

        Logger2.log(key(),"done.  width: " + output.getWidth() + " height: " + output.getHeight());

        return output;
    }

    @Override
    public String key() {
        return "XBRZscaleTransformation(" + maxWidth + "x" + maxHeight + ")";
    }
}
