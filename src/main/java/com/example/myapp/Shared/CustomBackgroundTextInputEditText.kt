/*
 * Text input field that draws a shadowed, bordered custom background through ViewBackgroundHelper,
 * with false in the flag slot in every call. The constructor and applyStyle send a TypedArray over
 * attrIdSet056 to readTypedArray, which stores the values and rebuilds when enabled. The color
 * helpers and applyShadow build a background from the stored fields with one or more values
 * swapped in, without storing those values.
 */
package com.example.myapp.Shared

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat

import com.example.myapp.MyApplication
import com.example.myapp.ResourceStyleables
import com.example.myapp.Shared.ViewBackgroundHelper.setCustomBackground
import com.example.myapp.Shared.ViewBackgroundHelper.setCustomBackgroundFromResources
import com.google.android.material.textfield.TextInputEditText
import com.lokalise.sdk.R

class CustomBackgroundTextInputEditText: TextInputEditText{
    private var customBackgroundEnabled: Boolean = false
    private var cornerRadius: Float = 0.0f
    private var borderWidth: Float = 0.0f
    private var borderColor = 0
    private var rippleColor = 0
    private var rippleColorRes = 0
    private var backgroundResId = 0
    private var shadowColor: Int = Color.BLACK
    private var shadowGravity: Int = Gravity.BOTTOM
    private var elevation: Float = 4.0f
    private var backgroundColor: Int = Color.WHITE
    private var backgroundTint: Int = Color.WHITE

    /**
     * Uses the editTextStyle attribute from the imported R as the default style.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        R.attr.editTextStyle
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(attrs)
    }

    /**
     * The text color is set first. The style's attributes then update only the fields it defines,
     * since each read defaults to the current value.
     */
    fun applyStyle(@StyleRes styleResId: Int, @ColorRes textColorRes: Int){
        setTextColor(ContextCompat.getColor(MyApplication.getInstance(), textColorRes))
        context.obtainStyledAttributes(styleResId, ResourceStyleables.attrIdSet056).run {
            readTypedArray(this)
        }
    }

    /**
     * A throw during the reads is swallowed and leaves the later fields unchanged. The array is
     * recycled in every case, so it must not be used afterwards.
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
                .getColor(13,rippleColor)
            rippleColorRes = typedArray
                .getResourceId(13,rippleColorRes)
            backgroundResId = typedArray
                .getResourceId(17, backgroundResId)
        }catch (e: Throwable){
        }
        typedArray.recycle()
        if(customBackgroundEnabled) {
            setCustomBackground(this, shadowColor, cornerRadius, elevation, false, shadowGravity, backgroundColor, borderColor, borderWidth, rippleColor, backgroundResId)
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
     * Resolves the color resource and rebuilds once with it as the border color. The stored
     * borderColor does not change, and customBackgroundEnabled is not checked, so this applies
     * even when the attributes left the custom background off.
     */
    fun setCbBorderColor(@ColorRes borderColorRes: Int) {
        val bgColor = ContextCompat.getColor(MyApplication.getInstance(), borderColorRes)
        setCustomBackground(this, shadowColor, cornerRadius, elevation, false, shadowGravity, backgroundColor, bgColor, borderWidth, rippleColor, backgroundResId)
    }

    /**
     * Like setCbBorderColor, but also swaps in the shadow color. Neither value is stored, so a
     * later readTypedArray rebuild uses the stored ones.
     */
    fun applyShadowColors(@ColorRes borderColorRes: Int, @ColorRes shadowColorRes: Int) {
        val bgColor = ContextCompat.getColor(MyApplication.getInstance(), borderColorRes)
        val shadowColorValue = ContextCompat.getColor(MyApplication.getInstance(), shadowColorRes)
        setCustomBackground(this, shadowColorValue, cornerRadius, elevation, false, shadowGravity, backgroundColor, bgColor, borderWidth, rippleColor, backgroundResId)
    }

    /**
     * Passes resource ids to the helper together with the stored ripple and background resource
     * ids; the stored fields are not changed.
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
        setCustomBackgroundFromResources(this, shadowColorRes, cornerRadiusRes, elevationRes, false, shadowGravity, backgroundColorRes, borderColorRes, borderWidthRes, rippleColorRes, backgroundResId)
    }


}
