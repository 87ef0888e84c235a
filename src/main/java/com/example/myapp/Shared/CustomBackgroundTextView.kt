/*
 * A text view that reads its background settings from styled attributes at construction: shadow,
 * corners, elevation, fill, border, ripple, image source and a fading-edge strength. It paints
 * them through ViewBackgroundHelper.setCustomBackground whenever the custom background flag is
 * set. The color and elevation setters store their values in the fields and then repeat the same
 * helper call, so each redraw rebuilds the whole drawable from the fields. Disabling the view
 * swaps in one deactivated color for shadow, fill and border. The four fading-edge getters
 * substitute a fixed strength when one was configured.
 */
package com.example.myapp.Shared

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.example.myapp.MyApplication
import com.example.myapp.ResourceStyleables
import dating.tindoo.app.R

/**
 * Custom TextView like fake background to show material design elevation
 */
class CustomBackgroundTextView : AppCompatTextView {
    /**
     * Delegates with a defStyleAttr of 0, so no default style from a theme attribute applies to
     * this view.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Kotlin runs the property initializers below before this body, so any attribute missing
        // from the layout keeps those defaults, such as elevation 4f and a white background.
        loadAttributes(attrs)
    }

    private var customBackgroundEnabled: Boolean = false
    private var cornerRadius: Float = 0f
    private var borderWidth: Float = 0f
    private var borderColor: Int = 0
    private var rippleColor: Int = 0
    private var rippleColorResId: Int = 0 // getResourceId() pentru rippleColor
    private var srcRes: Int = 0
    private var shadowColor: Int = Color.BLACK
    private var shadowGravity = Gravity.BOTTOM
    /**
     * This default applies only when the attribute is absent; attribute values come from
     * getDimension and are therefore in pixels.
     */
    private var elevation: Float = 4f
    private var backgroundColor: Int = Color.WHITE
    /**
     * While this is still white, the deactivated resource color has not been loaded;
     * updateEnabledState loads it on the first disable and reuses it after that.
     */
    private var disabledColor =
        Color.WHITE // aici retinem disabled color
    /**
     * The value -1.0f means no override, and the fading-edge getters then return the platform
     * strength unchanged.
     */
    private var fadingEdgeOverride = -1.0f

    /**
     * Reads each attribute with the current field value as its fallback, recycles the array and
     * draws the background only if the enable flag ended up true. The array is recycled here, so
     * callers must not use it after this returns.
     */
    fun applyTypedArray(ta: TypedArray) {
        // indices into ResourceStyleables.staticIntResourceIdSet0
        try {
            customBackgroundEnabled = ta.getBoolean(
                11,
                customBackgroundEnabled
            )
            shadowColor =
                ta.getColor(14, shadowColor)
            shadowGravity =
                ta.getInteger(15, shadowGravity)
            cornerRadius =
                ta.getDimension(6, cornerRadius)
            elevation = ta.getDimension(10, elevation)
            backgroundColor =
                ta.getColor(4, backgroundColor)
            borderWidth =
                ta.getDimension(3, borderWidth)
            borderColor =
                ta.getColor(0, borderColor)
            rippleColor =
                ta.getColor(13, rippleColor)
            // Reads the same index as rippleColor, this time as a resource id; it stays at its
            // previous value, 0 by default, when the attribute holds a raw color rather than a
            // reference.
            rippleColorResId =
                ta.getResourceId(13, rippleColorResId)
            srcRes = ta.getResourceId(17, srcRes)
            fadingEdgeOverride =
                ta.getFloat(19, fadingEdgeOverride)
        } catch (e: Throwable) {
        }
        ta.recycle()

        if (customBackgroundEnabled) {
            ViewBackgroundHelper.setCustomBackground(
                this,
                shadowColor,
                cornerRadius,
                elevation,
                false,
                shadowGravity,
                backgroundColor,
                borderColor,
                borderWidth,
                rippleColor,
                srcRes
            )
        }
    }

    /**
     * Resolves the attributes against the theme with no default style attribute or style resource,
     * so only the layout's values and the theme apply.
     */
    fun loadAttributes(attrs: AttributeSet?) {
        val ta =
            context.theme.obtainStyledAttributes(
                attrs,
                ResourceStyleables.staticIntResourceIdSet0,
                0,
                0
            )
        applyTypedArray(ta)
    }

    /**
     * Stores the three colors but redraws only when the custom background is enabled; otherwise
     * the stored colors are used at the next redraw, for example when the view is re-enabled.
     */
    fun setCustomBackgroundColors(
        @ColorInt borderColor: Int,
        @ColorInt shadowColor: Int,
        @ColorInt backgroundColor: Int
    ) {
        this.borderColor = borderColor
        this.shadowColor = shadowColor
        this.backgroundColor = backgroundColor

        if (customBackgroundEnabled)
            ViewBackgroundHelper.setCustomBackground(
                this,
                shadowColor,
                cornerRadius,
                elevation,
                false,
                shadowGravity,
                backgroundColor,
                borderColor,
                borderWidth,
                rippleColor,
                srcRes
            )
    }

    /**
     * Routes every enable change through updateEnabledState, so the background follows the enabled
     * state.
     */
    override fun setEnabled(enabled: Boolean) {
        updateEnabledState(enabledValue = enabled, changeCustomBackground = true)
    }

    /**
     * Sets the enabled state and, if [changeCustomBackground] is true and the custom background is
     * enabled, redraws it with the enabled or the disabled colors.
     */
    fun updateEnabledState(enabledValue: Boolean, changeCustomBackground: Boolean) {
        // The platform state changes first, whether or not the background is redrawn.
        super.setEnabled(enabledValue)

        if (changeCustomBackground && customBackgroundEnabled) {
            if (enabledValue) {
                ViewBackgroundHelper.setCustomBackground(
                    this,
                    shadowColor,
                    cornerRadius,
                    elevation,
                    false,
                    shadowGravity,
                    backgroundColor,
                    borderColor,
                    borderWidth,
                    rippleColor,
                    srcRes
                )
            } else {
                if (disabledColor == Color.WHITE) {
                    disabledColor = ContextCompat.getColor(
                        MyApplication.getInstance(),
                        R.color.lov_color_redesign_deactivated
                    )
                }

                // pentru disabled punem disabled color la shadow, background si border
                ViewBackgroundHelper.setCustomBackground(
                    this,
                    disabledColor,
                    cornerRadius,
                    elevation,
                    false,
                    shadowGravity,
                    disabledColor,
                    disabledColor,
                    borderWidth,
                    rippleColor,
                    srcRes
                )
            }
        }
    }

    /**
     * Redraws with the elevation raised by the given amount but does not store it, so any later
     * redraw drops it; for example, elevation 4 and cbTranslationZ 2 draw with 6. The guard here
     * is isEnabled, not the custom background flag.
     */
    fun setCbTranslationZ(cbTranslationZ: Float) {
        if (isEnabled)
            ViewBackgroundHelper.setCustomBackground(
                this,
                shadowColor,
                cornerRadius,
                elevation + cbTranslationZ,
                false,
                shadowGravity,
                backgroundColor,
                borderColor,
                borderWidth,
                rippleColor,
                srcRes
            )
    }

    /**
     * When an override is set, it is returned only where the platform would draw this edge at all;
     * for example, platform 0.6 with override 0.3 gives 0.3, and platform 0 gives 0.
     */
    override fun getTopFadingEdgeStrength(): Float {
        return if (fadingEdgeOverride == -1.0f) {
            super.getTopFadingEdgeStrength()
        } else {
            if (super.getTopFadingEdgeStrength() > 0.0f)
                fadingEdgeOverride
            else
                super.getTopFadingEdgeStrength()
        }
    }

    /**
     * Same rule as the top edge, applied to the bottom.
     */
    override fun getBottomFadingEdgeStrength(): Float {
        return if (fadingEdgeOverride == -1.0f) {
            super.getBottomFadingEdgeStrength()
        } else {
            if (super.getBottomFadingEdgeStrength() > 0.0f)
                fadingEdgeOverride
            else
                super.getBottomFadingEdgeStrength()
        }
    }

    /**
     * Same rule, applied to the left edge.
     */
    override fun getLeftFadingEdgeStrength(): Float {
        return if (fadingEdgeOverride == -1.0f) {
            super.getLeftFadingEdgeStrength()
        } else {
            if (super.getLeftFadingEdgeStrength() > 0.0f)
                fadingEdgeOverride
            else
                super.getLeftFadingEdgeStrength()
        }
    }

    /**
     * Same rule, applied to the right edge.
     */
    override fun getRightFadingEdgeStrength(): Float {
        return if (fadingEdgeOverride == -1.0f) {
            super.getRightFadingEdgeStrength()
        } else {
            if (super.getRightFadingEdgeStrength() > 0.0f)
                fadingEdgeOverride
            else
                super.getRightFadingEdgeStrength()
        }
    }

    /**
     * Returns the stored fill color, not the deactivated color, even while the view is disabled.
     */
    fun getCbColor(): Int {
        return backgroundColor;
    }

    fun getCbShadowColor(): Int {
        return shadowColor
    }

    /**
     * Stores the new elevation, unlike setCbTranslationZ, so later redraws from setEnabled or the
     * color setter keep it.
     */
    fun setCbElevation(backgroundElevationValue: Float) {
        this.elevation = backgroundElevationValue
        if (customBackgroundEnabled) {
            ViewBackgroundHelper.setCustomBackground(
                this,
                shadowColor,
                cornerRadius,
                backgroundElevationValue,
                false,
                shadowGravity,
                backgroundColor,
                borderColor,
                borderWidth,
                rippleColor,
                srcRes
            )
        }
    }


}
