/*
 * Draws an anti-aliased circular outline in the accent colour, inset from the view edge by the
 * margin given at construction. The owner passes its current scale factor to updateScaling, and
 * onDraw divides both the inset and the stroke width by that factor, so both shrink as the factor
 * grows.
 */
package app.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import dating.tindoo.app.R;

import app.util.Logger2;
import app.util.Utils;

/**
 * Only the (Context, margin) constructor exists, so this view is built from code and cannot be
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class RadarCircleBorderView extends FrameLayout {
    private final float radius;
    private final Paint borderPaint = new Paint();
    private float additionalScalingFactor = 1.0f;

    public RadarCircleBorderView(Context context, float margin) {
        super(context);
        this.radius = margin;

        // A FrameLayout skips onDraw by default; without this call the circle would never be
        // drawn.
        setWillNotDraw(false);
        setClipToPadding(false);
        setClipChildren(false);
    }

    public void updateScaling(float _additionalScalingFactor) {
        Logger2.debug("NewRadarCircleBackgroundBorderView", "radarNewDesignDebug:    updateView() - _additionalScalingFactor = " + _additionalScalingFactor);

        // The factor starts at 1.0, so a first call with 1.0 changes nothing and requests no
        // layout.
        if (additionalScalingFactor != _additionalScalingFactor) {
            Logger2.debug("NewRadarCircleBackgroundBorderView", "radarNewDesignDebug:    updateView() - _additionalScalingFactor changed");

            additionalScalingFactor = _additionalScalingFactor;

            requestLayout();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        Logger2.debug("NewRadarCircleBackgroundBorderView", "radarNewDesignDebug:    onDraw() - _additionalScalingFactor = " + additionalScalingFactor + " | height = " + getHeight() + " | width = " + getWidth());

        if (getVisibility() == VISIBLE) {
            Logger2.debug("NewRadarCircleBackgroundBorderView", "radarNewDesignDebug:    onDraw() - getVisibility() == View.VISIBLE");
            // Stroke-only paint for the circle border
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);
            // Set the color of the border
            borderPaint.setColor(getResources().getColor(R.color.lov_color_redesign_accent_two, null));


            borderPaint.setAlpha(255);
            // Set the border width
            float borderWidth = Utils.dpToPx(1.0f) / (RadarView.dimensionScale * additionalScalingFactor);
            borderPaint.setStrokeWidth(borderWidth);
            // Example: width 200, margin 10 and factor 2 give a radius of 100 - 10 / 2 = 95.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f - radius / additionalScalingFactor, borderPaint);
        }

        super.onDraw(canvas);
    }
}
