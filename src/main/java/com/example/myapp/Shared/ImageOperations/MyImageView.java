/*
 * Image view that carries its own Picasso Target, so a caller can hand getTarget() to a Picasso
 * request. When a bitmap arrives, it is wrapped in a drawable and faded in over 250 ms, unless it
 * came from Picasso's memory cache and alwaysFadeIn is off. In that case it is shown at once. The
 * loading flag is set in onPrepareLoad and cleared on success or failure. The url field is only
 * stored and returned here.
 */
package com.example.myapp.Shared.ImageOperations;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.util.Logger2;

public class MyImageView extends AppCompatImageView {
    private boolean loading = false, alwaysFadeIn = false;
    private String url;
    /**
     * Keeping the target in a field keeps it reachable for as long as the view is.
     */
    private Target target = new Target() {
        // Maps animation progress to an alpha in 0..255; a fraction of 0.5 gives (int) 127.5 =
        // 127.
        private static void applyFadeAlpha(Drawable drawable, ValueAnimator it) {
            float fraction = it.getAnimatedFraction();
            drawable.setAlpha((int) (255 * fraction));
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable drawable) {
            // A failed load only clears the flag; the current drawable and visibility stay as they
            // were.
            loading = false;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            Drawable imageDrawable = new BitmapDrawable(getResources(), bitmap);
            // Fades whenever the bitmap did not come from memory (disk or network), or always when
            // alwaysFadeIn is set.
            if (alwaysFadeIn || !from.equals(Picasso.LoadedFrom.MEMORY)) {
                ValueAnimator drawableAlphaAnimator = ValueAnimator.ofFloat(0, 1).setDuration(250);
                drawableAlphaAnimator.addUpdateListener(it -> applyFadeAlpha(imageDrawable, it));

                //start fully transparent so the fade-in begins from invisible
                imageDrawable.setAlpha(0);

                //set image drawable and run animation
                setImageDrawable(imageDrawable);
                drawableAlphaAnimator.start();
            } else {
                // The alpha is set explicitly because drawables may share state, so a value left
                // by an earlier fade must not carry over.
                imageDrawable.setAlpha(255);

                setImageDrawable(imageDrawable);
            }
            // Shows the view after either branch, so callers may keep it hidden until the image is
            // ready.
            setVisibility(VISIBLE);
            loading = false;

        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
            loading = true;
            Logger2.debug("PICASSO", "onPrepareLoad");
        }
    };

    public MyImageView(@NonNull Context context) {
        super(context);
    }

    public MyImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Target getTarget() {
        return target;
    }

    public String getUrl() {
        return url;
    }

    public void setAlwaysFadeIn(boolean alwaysFadeIn) {
        this.alwaysFadeIn = alwaysFadeIn;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Replacing the target drops the built-in fade and loading handling unless the new target does
     * its own.
     */
    public void setTarget(Target target) {
        this.target = target;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
