/*
 * Button whose shadowed, bordered, rounded background is built by ViewBackgroundHelper from values
 * kept in fields. The constructor and applyStyle feed a TypedArray over
 * ResourceStyleables.attrIdSet056 to readTypedArray, which updates the fields and rebuilds the
 * background when it is enabled. Later setters change one field and rebuild from all stored
 * values. setEnabled switches between the stored look and a flat disabled look, and layout can
 * clear text that got ellipsized.
 */
package com.example.myapp.Shared

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.example.myapp.MyApplication
import com.example.myapp.ResourceStyleables
import com.example.myapp.Shared.ViewBackgroundHelper.setCustomBackground
import com.example.myapp.Shared.ViewBackgroundHelper.setCustomBackgroundFromResources

import dating.tindoo.app.R

class CustomBackgroundButton : AppCompatButton {
    private var customBackgroundEnabled: Boolean = false
    private var cornerRadius: Float = 0.0f
    private var borderWidth: Float = 0.0f
    private var borderColor = 0
    private var rippleColor = 0
    private var rippleColorRes = 0
    private var backgroundResId = 0
    private var defaultTextColors : ColorStateList? = null
    private var clearTextOnEllipsis = false
    private var shadowColor: Int = Color.BLACK
    private var shadowGravity: Int = Gravity.BOTTOM
    private var elevation: Float = 4.0f
    private var backgroundColor: Int = Color.WHITE
    /**
     * -1337 marks an unset color; updateEnabledState tests for it before using or filling these
     * two fields.
     */
    private var disabledBackgroundColor : Int = -1337
    private var originalTextColor : Int = -1337

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(attrs)
    }

    /**
     * The text color is set first. The style's attributes then change only what the style defines,
     * because each read defaults to the current field.
     */
    fun applyStyle(@StyleRes styleResId: Int, @ColorRes textColorRes: Int){
        setTextColor(ContextCompat.getColor(MyApplication.getInstance(), textColorRes))
        context.obtainStyledAttributes(styleResId, ResourceStyleables.attrIdSet056).run {
            readTypedArray(this)
        }
    }

    /**
     * Index 13 is read both as a color and as a resource id. A throw is swallowed and leaves the
     * later fields unchanged. The array is recycled either way, so callers must not reuse it. Once
     * index 11 gives true, later arrays keep it true unless they set it to false.
     */
    fun readTypedArray(typedArray: TypedArray){
        try {
            customBackgroundEnabled = typedArray
                .getBoolean(11, customBackgroundEnabled)
            shadowColor =
                typedArray.getColor(14, shadowColor)
            shadowGravity = typedArray
                .getInteger(15, shadowGravity)
            cornerRadius = typedArray
                .getDimension(6, cornerRadius)
            elevation = typedArray
                .getDimension(10, elevation)
            backgroundColor = typedArray
                .getColor(4, backgroundColor)
            borderWidth = typedArray
                .getDimension(3, borderWidth)
            borderColor = typedArray
                .getColor(0, borderColor)
            rippleColor = typedArray
                .getColor(13, rippleColor)
            rippleColorRes = typedArray
                .getResourceId(13, rippleColorRes)
            disabledBackgroundColor = typedArray
                .getColor(8,  disabledBackgroundColor)
            originalTextColor  = typedArray
                .getColor(9, originalTextColor)
            backgroundResId = typedArray
                .getResourceId(17, backgroundResId)
            clearTextOnEllipsis = typedArray
                .getBoolean(12, clearTextOnEllipsis)
        }catch (e: Throwable){
        }
        typedArray.recycle()
        if(customBackgroundEnabled) {
            setCustomBackground(this, shadowColor, cornerRadius, elevation, true, shadowGravity, backgroundColor, borderColor, borderWidth, rippleColor, backgroundResId)
        }
    }

    fun readAttributes(attrs: AttributeSet?){
        context.theme.obtainStyledAttributes(
            attrs,
            ResourceStyleables.attrIdSet056,
            0, 0
        ).run {
            readTypedArray(this)
        }
    }

    /**
     * Builds the background from resource ids, with false in the flag slot that the other calls
     * fill with true. The stored fields are not updated, so a later setEnabled or setCb* call
     * rebuilds from the stored values.
     */
    fun applyShadow(
        @ColorRes shadowColorRes: Int,
        @DimenRes cornerRadiusRes: Int,
        @DimenRes elevationRes: Int,
        shadowGravity: Int,
        @ColorRes backgroundColorRes: Int,
        @ColorRes borderColorRes: Int,
        @DimenRes borderWidthRes: Int)
    {
        setCustomBackgroundFromResources(this, shadowColorRes, cornerRadiusRes, elevationRes, false,
            shadowGravity, backgroundColorRes, borderColorRes, borderWidthRes,
            rippleColorRes, backgroundResId)
    }

    val cbShadowColor : Int
        get() = this.shadowColor

    override fun layout(l: Int, t: Int, r: Int, b: Int) {
        super.layout(l, t, r, b)

        // Text that does not fit is removed instead of being shown ellipsized
        if(clearTextOnEllipsis && text != null && text.isNotEmpty() && layout.getEllipsisCount(0) > 0){
            // The text is cleared in a posted task, not during layout. Once the text is empty the
            // check fails, so this fires once per ellipsized text. Only the first text line is
            // checked.
            post { text = "" }
        }

    }

    /**
     * Raises the custom background's elevation by [cbTranslationZ] while the button is enabled.
     */
    fun setCbTranslationZ(cbTranslationZ: Float){
        // The raise is not stored: a stored elevation of 4 with 2 builds at 6, and the next
        // rebuild goes back to 4. Unlike setCbElevation, customBackgroundEnabled is not checked.
        if(isEnabled) {
            setCustomBackground(this, shadowColor, cornerRadius, elevation + cbTranslationZ, true, shadowGravity, backgroundColor, borderColor, borderWidth, rippleColor, backgroundResId)
        }
    }

    /**
     * Stored so that later rebuilds keep it; the background is redrawn now only when the custom
     * background is on.
     */
    fun setCbElevation(backgroundElevationValue: Float){
        elevation = backgroundElevationValue
        if(customBackgroundEnabled) {
            setCustomBackground(this, shadowColor, cornerRadius, elevation, true, shadowGravity, backgroundColor, borderColor, borderWidth, rippleColor, backgroundResId)
        }
    }

    fun setCbRippleColor(rippleColorValue: Int){
        rippleColor = rippleColorValue
        if(customBackgroundEnabled) {
            setCustomBackground(this, shadowColor, cornerRadius, elevation, true, shadowGravity, backgroundColor, borderColor, borderWidth, rippleColor, backgroundResId)
        }
    }

    /**
     * With changeCustomBackground false, only the enabled flag changes. Disabling builds with
     * shadow color 0 and disabledBackgroundColor as both fill and border, keeping the radius,
     * elevation and border width.
     */
    fun updateEnabledState(enabled: Boolean, changeCustomBackground: Boolean){
        //first save default TextColors, so we dont have to "set*()" them everytime
        if (originalTextColor != -1337 && defaultTextColors == null)
            // Captured before super.setEnabled, only once, and only when index 9 gave a color, so
            // enabling can restore the colors from before the first change.
            defaultTextColors = textColors

        super.setEnabled(enabled)

        if(changeCustomBackground) {
            if(enabled){
                if(defaultTextColors != null) {
                    setTextColor(defaultTextColors)
                }
                setCustomBackground(this, shadowColor, cornerRadius, elevation, true, shadowGravity, backgroundColor, borderColor, borderWidth, rippleColor, backgroundResId)
            } else {
                if (disabledBackgroundColor == -1337)
                    // Resolved from the app color resource on the first disable and reused after
                    // that.
                    disabledBackgroundColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.lov_color_redesign_deactivated)
                if(originalTextColor != -1337) {
                    setTextColor(originalTextColor)
                }
                setCustomBackground(this, 0, cornerRadius, elevation, true, shadowGravity, disabledBackgroundColor, disabledBackgroundColor, borderWidth, rippleColor, backgroundResId)
            }
        }
    }

    /**
     * Every change to the enabled state goes through updateEnabledState with a background rebuild.
     */
    override fun setEnabled(enabled: Boolean) {
        updateEnabledState(enabled, true)
    }
}
