/*
 * Holds shadow settings and builds one blur mask filter for a paint only when it is needed:
 * setShadow records color, offsets and radius, and applyBlur attaches the filter, rebuilding it
 * only after the radius has changed.
 */
package com.example.myapp.Shared;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;

class BlurPaintHelper {
    private float blurRadius;
    private BlurMaskFilter blurFilter;

    float offsetX;
    float offsetY;
    int shadowColor;

    BlurPaintHelper setShadow(int newShadowColor, float newOffsetX, float newOffsetY, float newBlurRadius){
        shadowColor = newShadowColor;
        offsetX = newOffsetX;
        offsetY = newOffsetY;
        // Dropping the filter here makes applyBlur build a new one with the new radius.
        if (blurRadius != newBlurRadius){
            blurFilter = null;
            blurRadius = newBlurRadius;
        }
        return this;
    }

    void applyBlur(Paint paint){
        // A zero or negative radius leaves the paint's mask filter as it is.
        if (blurRadius <= 0)
            return;
        if (blurFilter == null)
            blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
        paint.setMaskFilter(blurFilter);
    }



}
