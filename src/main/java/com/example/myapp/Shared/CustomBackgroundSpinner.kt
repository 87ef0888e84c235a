/*
 * Spinner that reads the shared custom background attributes once at construction. When index 11
 * enables them, it builds its background through ViewBackgroundHelper with false in the flag slot;
 * nothing in this class changes the background afterwards.
 */
package com.example.myapp.Shared

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity

import androidx.appcompat.widget.AppCompatSpinner

import com.example.myapp.ResourceStyleables
import com.example.myapp.Shared.ViewBackgroundHelper.setCustomBackground

class CustomBackgroundSpinner : AppCompatSpinner {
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
     * Defaults to the AppCompat spinnerStyle theme attribute.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        androidx.appcompat.R.attr.spinnerStyle
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        context.theme.obtainStyledAttributes(
            attrs,
            ResourceStyleables.attrIdSet056,
            0, 0
        ).run {
            try {
                // The literal defaults repeat the property initial values; only the index 17 read
                // uses the field, which is 0 at this point. Index 13 is read both as a color and
                // as a resource id.
                customBackgroundEnabled = getBoolean(11, false)
                shadowColor = getColor(14, Color.BLACK)
                shadowGravity = getInteger(15, Gravity.BOTTOM)
                cornerRadius = getDimension(6, 0.0f)
                elevation = getDimension(10, 4.0f)
                backgroundColor = getColor(4, Color.WHITE)
                borderWidth = getDimension(3, 0.0f)
                borderColor = getColor(0, 0)
                rippleColor = getColor(13,0)
                rippleColorRes = getResourceId(13, 0)
                backgroundResId = getResourceId(17, backgroundResId)
            } finally {
                // Recycled in finally, so the array is released even if a read throws.
                recycle()
            }
            if(customBackgroundEnabled) {
                // this@CustomBackgroundSpinner names the view, because this inside run is the
                // TypedArray.
                setCustomBackground(this@CustomBackgroundSpinner, shadowColor, cornerRadius, elevation, false, shadowGravity, backgroundColor, borderColor, borderWidth, rippleColor, backgroundResId)
            }
        }
    }
}
