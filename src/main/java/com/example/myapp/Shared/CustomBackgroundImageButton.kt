/*
 * Image button that reads the shared custom background attributes once at construction. When index
 * 11 enables them, it builds its background through ViewBackgroundHelper with false in the flag
 * slot. setCustomBackgroundColor later replaces just the fill color and rebuilds from the other
 * stored fields.
 */
package com.example.myapp.Shared

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity

import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageButton

import com.example.myapp.ResourceStyleables
import com.example.myapp.Shared.ViewBackgroundHelper.setCustomBackground

class CustomBackgroundImageButton : AppCompatImageButton {
    private var shadowColor: Int = Color.BLACK
    private var shadowGravity: Int = Gravity.BOTTOM
    private var elevation: Float = 4.0f
    private var backgroundColor: Int = Color.WHITE
    private var backgroundTint: Int = Color.WHITE
    private var customBackgroundEnabled: Boolean = false
    private var cornerRadius: Float = 0.0f
    private var borderWidth: Float = 0.0f
    private var borderColor = 0
    private var rippleColor = 0
    private var rippleColorRes = 0
    private var backgroundResId = 0

    /**
     * Without an explicit style attribute, the AppCompat imageButtonStyle theme attribute is the
     * default.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        androidx.appcompat.R.attr.imageButtonStyle
    )

    fun setCustomBackgroundColor(@ColorInt backgroundColorValue: Int){
        this.backgroundColor = backgroundColorValue
        // The color is stored either way; the background is rebuilt only when the custom
        // background is on.
        if(customBackgroundEnabled){
            setCustomBackground(this, shadowColor, cornerRadius, elevation, false, shadowGravity, backgroundColorValue, borderColor, borderWidth, rippleColor, backgroundResId)
        }
    }

    /**
     * The defaults are the property initial values, which Kotlin sets before this body runs, so
     * absent attributes keep them.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        context.theme.obtainStyledAttributes(
            attrs,
            ResourceStyleables.attrIdSet056,
            0, 0
        ).run {
            try {
                customBackgroundEnabled = getBoolean(11, customBackgroundEnabled)
                shadowColor = getColor(14, shadowColor)
                shadowGravity = getInteger(15, shadowGravity)
                cornerRadius = getDimension(6, cornerRadius)
                elevation = getDimension(10, elevation)
                backgroundColor = getColor(4, backgroundColor)
                borderWidth = getDimension(3, borderWidth)
                borderColor = getColor(0, borderColor)
                rippleColor = getColor(13, rippleColor)
                rippleColorRes = getResourceId(13, rippleColorRes)
                backgroundResId = getResourceId(17, backgroundResId)
            } finally {
                recycle()
            }
            // The array is already recycled here, and the needed values are in fields. Inside run,
            // this is the TypedArray, so the button is named by its label.
            if(customBackgroundEnabled) {
                setCustomBackground(this@CustomBackgroundImageButton, shadowColor, cornerRadius, elevation, false, shadowGravity, backgroundColor, borderColor, borderWidth, rippleColor, backgroundResId)
            }
        }
    }
}
