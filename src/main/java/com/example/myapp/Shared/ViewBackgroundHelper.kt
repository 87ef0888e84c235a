/*
 * Builds view backgrounds from colors and pixel sizes and installs them on the view.
 * setCustomBackground layers a filled shape that carries a paint shadow with an optional border
 * ring, or layers an image from srcRes clipped by an outline. It then insets the layers to leave
 * room for the shadow and wraps the result in a ripple when one is requested.
 * setCustomBackgroundFromResources turns resource ids into the same arguments, mapping absent
 * values to the sentinel 123456789 or to 1E-06f. setCustomBackground reads those as no background,
 * no ripple or a zero size, which is why every > 0 test has a 1E-06f check beside it.
 */
package com.example.myapp.Shared

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import app.transform.CenterCropDrawable
import app.util.Logger2
import com.example.myapp.MyApplication
import kotlin.math.roundToInt

/**
 * Helper that implements custom background drawable with various effects
 */
object ViewBackgroundHelper {

    /**
     * Wraps the given layers in a RippleDrawable whose single enabled state uses rippleColor, then
     * makes it the view's background.
     */
    fun applyRippleBackground(
        view: View,
        backgroundDrawable: LayerDrawable,
        rippleColor: Int,
        elevation: Float,
        shadowColor: Int
    ) {
        val statesCS = arrayOf(
            intArrayOf(android.R.attr.state_enabled)
        )
        val colorsCILS = intArrayOf(rippleColor)

        val cs = ColorStateList(statesCS, colorsCILS)

        val ripple =
            if (Build.VERSION.SDK_INT in 33 until 34 && elevation > 1e-6f && shadowColor != 0) {
                val rippleMask =
                    backgroundDrawable.constantState?.newDrawable()?.mutate()
                // on API 33 with a shadow, the ripple mask is a copy of the background inset by the elevation
                RippleDrawable(
                    cs,
                    backgroundDrawable,
                    InsetDrawable(rippleMask, (elevation * 1.26f).roundToInt())
                )
            } else {
                RippleDrawable(cs, backgroundDrawable, backgroundDrawable)
            }

        // setEffectColor exists only from API 33, so older versions use only the ripple's color
        // state list.
        if (Build.VERSION.SDK_INT >= 33) {
            ripple.setEffectColor(cs)
        }

        view.background = ripple
    }

    @SuppressLint("RtlHardcoded")
    fun setCustomBackground(
        view: View,
        @ColorInt shadowColor: Int,
        cornerRadius: Float,
        elevation: Float,
        useNotClippingElevation: Boolean,
        shadowGravity: Int, // i.e. Gravity.BOTTOM
        @ColorInt backgroundColor: Int,
        @ColorInt borderColor: Int,
        borderWidth: Float,
        @ColorInt rippleColor: Int,
        // ripple: rippleColor = color
        // no ripple: rippleColor = 0 or 123456789
        // no background: backgroundColor = 123456789, see first line of code
        srcRes: Int
    ) {
        // This sentinel means no background, and the view keeps whatever background it already
        // had.
        if (backgroundColor == 123456789) {
            Logger2.e(
                "ViewCustomBackgroundExtension",
                "setCustomBackground return"
            )
            return
        }

        val drawableAlpha: Int
        val drawableColor: Int

        // A translucent fill is drawn opaque, and its alpha is applied later to the whole layer
        // drawable, so the shadow and border fade with it; for example, 0x80FF0000 becomes opaque
        // red with alpha 128.
        if (Color.alpha(backgroundColor) < 255) {
            drawableAlpha = Color.alpha(backgroundColor)
            drawableColor =
                Color.argb(255, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor))
        } else {
            drawableAlpha = 255
            drawableColor = backgroundColor
        }

        val backgroundShape = ShapeDrawable()

        var mustSetShadow = false
        // the shadow is offset by 25% of the elevation in the shadowGravity direction
        val yShadowDripOffset = when (shadowGravity) {
            // With elevation 8 and Gravity.BOTTOM the shadow moves 2 px down; any gravity other
            // than the four sides gives no offset.
            Gravity.BOTTOM -> elevation / 4
            Gravity.TOP -> -1 * elevation / 4
            else -> 0f
        }

        val xShadowDripOffset = when (shadowGravity) {
            Gravity.LEFT -> -1 * elevation / 4
            Gravity.RIGHT -> elevation / 4
            else -> 0f
        }

        backgroundShape.paint.color = drawableColor

        // Exactly 1E-06f marks an unset dimension and counts as no elevation.
        if (elevation > 0.0f && elevation != 1E-06f) {
            mustSetShadow = true
            // The blur radius drops to 75% of the elevation when the shadow is offset or
            // useNotClippingElevation is set, for example from 8 to 6; a centered shadow blurs by
            // the full elevation.
            backgroundShape.paint.setShadowLayer(
                if (useNotClippingElevation || yShadowDripOffset != 0f || xShadowDripOffset != 0f)
                    elevation * 0.75f else elevation,
                xShadowDripOffset,
                yShadowDripOffset,
                shadowColor
            )
        }

        val radii = FloatArray(8)

        for (i in 0 until 8) {
            radii[i] = cornerRadius
        }

        // Null radii give square corners.
        if (cornerRadius > 0.0f && cornerRadius != 1E-06f) {
            backgroundShape.shape = RoundRectShape(radii, null, null)
        } else {
            backgroundShape.shape = RoundRectShape(null, null, null)
        }

        val borderShape = ShapeDrawable()

        // The ring's outer edge follows cornerRadius, and its hole is inset by borderWidth with
        // radii of cornerRadius − borderWidth; for example, radius 12 and width 2 give inner
        // corners of 10.
        if (borderWidth > 0.0f && borderWidth != 1E-06f) {
            val borderRadii = FloatArray(8)

            for (i in 0 until 8) {
                borderRadii[i] = cornerRadius - borderWidth
            }

            borderShape.paint.color = borderColor

            if (cornerRadius > 0.0f && cornerRadius != 1E-06f) {
                borderShape.shape = RoundRectShape(
                    radii,
                    RectF(borderWidth, borderWidth, borderWidth, borderWidth),
                    borderRadii
                )
            } else {
                borderShape.shape = RoundRectShape(
                    null,
                    RectF(borderWidth, borderWidth, borderWidth, borderWidth),
                    borderRadii
                )
            }
        }

        val customDrawable: LayerDrawable
        val rippleElevation: Float

        // An image background replaces the shape and ring layers entirely; in the layout editor
        // the shape path is taken instead.
        if (!view.isInEditMode && srcRes != 0) {
            // Half the elevation becomes the view's own elevation. The outline below, inset by the
            // elevation truncated to whole pixels, clips the view and casts the platform shadow.
            view.elevation = elevation / 2
            view.clipToOutline = true

            // outline shadows use the shadow color at half its alpha
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                val alphaShadow = Color.alpha(shadowColor) / 2

                val outlineAmbientShadowColor = Color.argb(
                    alphaShadow,
                    Color.red(shadowColor),
                    Color.green(shadowColor),
                    Color.blue(shadowColor)
                )
                view.outlineSpotShadowColor = outlineAmbientShadowColor
                view.outlineAmbientShadowColor = outlineAmbientShadowColor
            }

            view.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    val rect = elevation.toInt()
                    val corner =
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            cornerRadius / 3
                        } else {
                            cornerRadius
                        }

                    outline.setRoundRect(
                        rect,
                        rect,
                        view.width - rect,
                        view.height - rect,
                        corner
                    )
                }
            }

            val res = ContextCompat.getDrawable(MyApplication.getInstance(), srcRes)

            // Bitmaps are wrapped for center-cropping, while any other drawable is layered as it
            // is.
            customDrawable = if (res is BitmapDrawable) {
                LayerDrawable(
                    arrayOf(
                        CenterCropDrawable(
                            MyApplication.getInstance().resources,
                            res.bitmap
                        )
                    )
                )
            } else {
                LayerDrawable(arrayOf(res)) // vector drawables
            }

            // Zero keeps applyRippleBackground off its inset-mask path for image backgrounds.
            rippleElevation = 0f
        } else {
            customDrawable = if (borderWidth > 0.0f && borderWidth != 1E-06f) {
                LayerDrawable(arrayOf(backgroundShape, borderShape))
            } else {
                LayerDrawable(arrayOf<Drawable>(backgroundShape))
            }
            rippleElevation = elevation
        }

        // For example, elevation 8 with a border insets layer 0 by 9 px and the ring by 8 px on
        // every side; an elevation of 7.6 rounds to the same 8.
        if (elevation > 0.0f && elevation != 1E-06f) {

            // layers are inset by the elevation, the first one by one more when there is a border
            var layerInset = elevation
            if (borderWidth > 0.0f && borderWidth != 1E-06f) {
                layerInset = elevation + 1
            }

            customDrawable.setLayerInset(
                0,
                layerInset.roundToInt(),
                layerInset.roundToInt(),
                layerInset.roundToInt(),
                layerInset.roundToInt()
            )
            // The layer count matters on the image path, which has a single layer even when a
            // border width is given.
            if (borderWidth > 0.0f && borderWidth != 1E-06f && customDrawable.numberOfLayers > 1) {
                customDrawable.setLayerInset(
                    1,
                    elevation.roundToInt(),
                    elevation.roundToInt(),
                    elevation.roundToInt(),
                    elevation.roundToInt()
                )
            }
        } else if (borderWidth > 0.0f && borderWidth != 1E-06f) {
            // With no elevation, a border still pulls the fill in by one pixel on each side.
            customDrawable.setLayerInset(0, 1, 1, 1, 1)
        }

        if (drawableAlpha < 255) {
            customDrawable.alpha = drawableAlpha
        }

        // Paint shadow layers on shapes need software rendering below API 28.
        if (mustSetShadow && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // Both 0 and the sentinel mean no ripple.
        if (rippleColor != 0 && rippleColor != 123456789) {
            applyRippleBackground(view, customDrawable, rippleColor, rippleElevation, shadowColor)
        } else {
            view.background = customDrawable
        }
    }

    /**
     * Resolves color and dimension resource ids and forwards them to setCustomBackground; an id of
     * 0 means the value is absent.
     */
    fun setCustomBackgroundFromResources(
        view: View,
        @ColorRes shadowColor: Int,
        @DimenRes cornerRadius: Int,
        @DimenRes elevation: Int,
        useNotClippingElevation: Boolean,
        shadowGravity: Int, // i.e. Gravity.BOTTOM
        @ColorRes backgroundColor: Int,
        @ColorRes borderColor: Int,
        @DimenRes borderWidth: Int,
        @ColorRes rippleColor: Int,
        // ripple: rippleColor = color resource
        // no ripple: rippleColor = 0
        // no background color: backgroundColor = 0, the view must already have a background
        srcRes: Int
    ) {
        val res = view.context.resources

        // Without a background color, setCustomBackground returns early, so the view must already
        // have a background to keep.
        if (view.background == null && backgroundColor == 0) {
            throw RuntimeException("Pass backgroundColorResource or use setBackground")
        }

        // Absent dimensions become 1E-06f, which setCustomBackground treats as zero.
        val resCornerRadius = if (cornerRadius != 0) res.getDimension(cornerRadius) else 1E-06f
        val resElevation = if (elevation != 0) res.getDimension(elevation) else 1E-06f

        // resElevation is at least 1E-06f here, so this resolves whenever shadowColor is non-zero;
        // otherwise the sentinel is passed as the shadow color.
        val resShadowColor = if (resElevation > 0.0f && shadowColor != 0) {
            ContextCompat.getColor(view.context, shadowColor)
        } else {
            123456789
        }

        val resBackgroundColor =
            if (backgroundColor != 0) ContextCompat.getColor(
                view.context,
                backgroundColor
            ) else 123456789
        val resBorderWidth = if (borderWidth != 0) res.getDimension(borderWidth) else 1E-06f

        // Without a border color, the ring takes the background color.
        val resBorderColor =
            if (resBorderWidth > 0.0f && borderColor != 0) ContextCompat.getColor(
                view.context,
                borderColor
            ) else resBackgroundColor
        val resRippleColor =
            if (rippleColor != 0) ContextCompat.getColor(
                view.context,
                rippleColor
            ) else 123456789

        setCustomBackground(
            view,
            resShadowColor,
            resCornerRadius,
            resElevation,
            useNotClippingElevation,
            shadowGravity,
            resBackgroundColor,
            resBorderColor,
            resBorderWidth,
            resRippleColor,
            srcRes
        )
    }
}
