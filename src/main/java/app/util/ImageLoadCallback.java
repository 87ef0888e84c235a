package app.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;

/**
 * Result of an image load started through ImageHelper.
 */
public interface ImageLoadCallback {

    void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from);

    void onError(Exception exception, Drawable errorDrawable);
}
