/*
 * ConstraintLayout whose custom background is drawn either on itself or on a child copy of itself,
 * placed behind all other children and stretched over the padding. Construction and applyStyle
 * read attrIdSet056 into fields. When the custom background is enabled, they replace that child
 * and copy the fields into it; otherwise the fallback resource may be set. The color setters write
 * both copies and redraw through updateBackground, which sends the parent's values to the child
 * when there is one. The four-argument constructor with false builds the child without reading any
 * custom attributes.
 */
package com.example.myapp.Shared

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.example.myapp.ResourceStyleables
import com.example.myapp.Shared.ViewBackgroundHelper.setCustomBackground
import com.example.myapp.Shared.ViewBackgroundHelper.setCustomBackgroundFromResources

class CustomBackgroundConstraintLayout : ConstraintLayout {
    private var customBackgroundEnabled: Boolean = false
    private var cornerRadius: Float = 0.0f
    private var borderWidth: Float = 0.0f
    private var borderColor: Int = 0
    private var rippleColor: Int = 0
    private var rippleColorRes: Int = 0
    private var useNotClippingElevation: Boolean = false
    private var backgroundResId: Int = 0
    private var fallbackBackgroundRes: Int = 0
    private var shadowColor: Int = Color.BLACK
    private var shadowGravity: Int = Gravity.BOTTOM
    private var elevation: Float = 4.0f
    private var backgroundColor: Int = Color.WHITE
    private var restoreBackgroundOnDisable : Boolean = true
    /**
     * Child that carries the custom background; it stays null until a read with the custom
     * background enabled creates it.
     */
    private var backgroundLayout : CustomBackgroundConstraintLayout? = null
    /**
     * Kept so that a replacement child can be built with the same attributes and default style.
     */
    private var attrs : AttributeSet? = null
    private var defStyleAttr : Int = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs,
        0
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr,
        true)

    /**
     * With addBackgroundView false, readAttributes skips everything, so the child gets its custom
     * values only from what the parent copies into it. The standard view attributes in attrs still
     * reach the child through super.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, addBackgroundView: Boolean) : super(context, attrs, defStyleAttr) {
        this.attrs = attrs
        this.defStyleAttr = defStyleAttr

        context.theme.obtainStyledAttributes(
            attrs,
            ResourceStyleables.attrIdSet056,
            0, 0
        ).run {
            readAttributes(this, addBackgroundView)
        }
    }

    fun applyStyle(@StyleRes styleResId: Int){
        context.obtainStyledAttributes(styleResId, ResourceStyleables.attrIdSet056).run {
            readAttributes(this, true)
        }
    }

    /**
     * Every read uses the current field as its default, so a style applied later changes only what
     * that style sets.
     */
    fun readAttributes(typedArray: TypedArray, addBackgroundView: Boolean){
        if(addBackgroundView){
            try {
                customBackgroundEnabled = typedArray
                    .getBoolean(11,
                        customBackgroundEnabled
                    )
                shadowColor =
                    typedArray.getColor(14,
                        shadowColor
                    )
                shadowGravity = typedArray
                    .getInteger(15,
                        shadowGravity
                    )
                cornerRadius = typedArray
                    .getDimension(6,
                        cornerRadius
                    )
                elevation = typedArray
                    .getDimension(10,
                        elevation
                    )
                backgroundColor = typedArray
                    .getColor(4,
                        backgroundColor
                    )
                borderWidth = typedArray
                    .getDimension(3,
                        borderWidth
                    )
                borderColor = typedArray
                    .getColor(0,
                        borderColor
                    )
                rippleColor = typedArray
                    .getColor(13, rippleColor)
                rippleColorRes = typedArray
                    .getResourceId(13,
                        rippleColorRes
                    )
                backgroundResId = typedArray
                    .getResourceId(17, backgroundResId)
                // Index 7 falls back to the index 17 value just read, so when index 7 is absent
                // the fallback is the custom background resource.
                fallbackBackgroundRes = typedArray
                    .getResourceId(
                        7,
                        backgroundResId
                    )
                restoreBackgroundOnDisable = typedArray.getBoolean(16, restoreBackgroundOnDisable)
            } finally {
                typedArray.recycle()
            }
            // Each call with the flag set, including every applyStyle, replaces the child;
            // backgroundLayout points to the new one.
            if (customBackgroundEnabled) {
                this.backgroundLayout?.let { removeView(it) }
                // The custom background is drawn by a child layout stretched over this layout's padding
                val backgroundLayout = CustomBackgroundConstraintLayout(
                    context,
                    attrs,
                    defStyleAttr,
                    false
                )
                // The child reads no custom attributes itself, so every field it needs is copied
                // here. useNotClippingElevation is not copied and stays false in the child.
                backgroundLayout.customBackgroundEnabled = this.customBackgroundEnabled
                backgroundLayout.shadowColor = this.shadowColor
                backgroundLayout.shadowGravity = this.shadowGravity
                backgroundLayout.cornerRadius = this.cornerRadius
                backgroundLayout.elevation = this.elevation
                backgroundLayout.backgroundColor = this.backgroundColor
                backgroundLayout.borderWidth = this.borderWidth
                backgroundLayout.borderColor = this.borderColor
                backgroundLayout.rippleColor = this.rippleColor
                backgroundLayout.rippleColorRes = this.rippleColorRes
                backgroundLayout.backgroundResId = this.backgroundResId
                backgroundLayout.fallbackBackgroundRes = this.fallbackBackgroundRes
                backgroundLayout.restoreBackgroundOnDisable = this.restoreBackgroundOnDisable
                val layoutParams = LayoutParams(
                    LayoutParams.MATCH_CONSTRAINT,
                    LayoutParams.MATCH_CONSTRAINT
                ).apply {
                    startToStart = LayoutParams.PARENT_ID
                    endToEnd = LayoutParams.PARENT_ID
                    topToTop = LayoutParams.PARENT_ID
                    bottomToBottom = LayoutParams.PARENT_ID
                    // Each margin is the negative of this layout's padding at this moment: padding
                    // of 16px gives a margin of -16px, so the child reaches the layout's edges.
                    // Padding changed later does not move the child.
                    setMarginStart(-super.getPaddingStart())
                    setMarginEnd(-super.getPaddingEnd())
                    topMargin = -super.getPaddingTop()
                    bottomMargin = -super.getPaddingBottom()
                }
                // Index 0 puts the child first in drawing order, behind the other children.
                addView(backgroundLayout, 0, layoutParams)
                this.backgroundLayout = backgroundLayout

                // The new child has no child of its own, so its updateBackground applies the
                // background to itself from its copied fields.
                this.backgroundLayout?.updateBackground()
            } else {
                // Without the custom background, this layout itself gets the fallback resource if
                // that is allowed.
                updateBackground()
            }
        }
    }

    /**
     * Writes the three colors to both copies so that either updateBackground path sees them, then
     * redraws the child if there is one, or else this layout. The fill color is left unchanged.
     */
    fun setColors(
        @ColorInt borderColorValue: Int,
        @ColorInt shadowColorValue: Int,
        @ColorInt rippleColorValue: Int){
        this.borderColor = borderColorValue
        this.shadowColor = shadowColorValue
        this.rippleColor = rippleColorValue
        this.backgroundLayout?.borderColor = borderColorValue
        this.backgroundLayout?.shadowColor = shadowColorValue
        this.backgroundLayout?.rippleColor = rippleColorValue

        if (this.backgroundLayout == null) updateBackground()
        else {
            this.backgroundLayout?.updateBackground()
        }

    }

    /**
     * Same as setColors, and also replaces the fill color.
     */
    fun setAllColors(
        @ColorInt backgroundColorValue: Int,
        @ColorInt borderColorValue: Int,
        @ColorInt shadowColorValue: Int,
        @ColorInt rippleColorValue: Int){
        this.backgroundColor = backgroundColorValue
        this.borderColor = borderColorValue
        this.shadowColor = shadowColorValue
        this.rippleColor = rippleColorValue
        this.backgroundLayout?.backgroundColor = backgroundColorValue
        this.backgroundLayout?.borderColor = borderColorValue
        this.backgroundLayout?.shadowColor = shadowColorValue
        this.backgroundLayout?.rippleColor = rippleColorValue

        if (this.backgroundLayout == null) updateBackground()
        else {
            this.backgroundLayout?.updateBackground()
        }

    }

    /**
     * When a child exists, it receives this layout's own fields rather than its copies, so values
     * changed only on the parent still show. With the custom background off, the fallback resource
     * is set only if restoreBackgroundOnDisable is true and the resource is non-zero; otherwise
     * nothing changes.
     */
    fun updateBackground() {
        if(customBackgroundEnabled) {
            if (backgroundLayout == null) {
                setCustomBackground(
                        this,
                        shadowColor,
                        cornerRadius,
                        elevation,
                        useNotClippingElevation,
                        shadowGravity,
                        backgroundColor,
                        borderColor,
                        borderWidth,
                        rippleColor,
                        backgroundResId
                )
            }
            else backgroundLayout?.let {
                setCustomBackground(
                        it,
                        shadowColor,
                        cornerRadius,
                        elevation,
                        useNotClippingElevation,
                        shadowGravity,
                        backgroundColor,
                        borderColor,
                        borderWidth,
                        rippleColor,
                        backgroundResId
                )
            }
        } else if(restoreBackgroundOnDisable && fallbackBackgroundRes != 0) {
            setBackgroundResource(fallbackBackgroundRes)
        }
    }

    /**
     * Acts only on the child; without one, nothing is drawn. The resource values are not stored,
     * so a later updateBackground brings back the stored ones.
     */
    fun applyShadow(
        @ColorRes shadowColorRes: Int,
        @DimenRes cornerRadiusRes: Int,
        @DimenRes elevationRes : Int,
        shadowGravity: Int,
        @ColorRes backgroundColorRes: Int,
        @ColorRes borderColorRes: Int,
        @DimenRes borderWidthRes: Int
    ) {
        backgroundLayout?.let {
            setCustomBackgroundFromResources(
                it,
                shadowColorRes,
                cornerRadiusRes,
                elevationRes,
                useNotClippingElevation,
                shadowGravity,
                backgroundColorRes,
                borderColorRes,
                borderWidthRes,
                rippleColorRes,
                backgroundResId)
        }
    }

    /**
     * Only stores the flag; it takes effect on this instance's next updateBackground.
     */
    fun setUseNotClippingElevation(useNotClippingElevation: Boolean){
        this.useNotClippingElevation = useNotClippingElevation
    }

    /**
     * Returns the stored elevation, which is the value the background is built with.
     */
    fun getCustomBackgroundElevation(): Float { return elevation }

    /**
     * Any background resource set on this layout also clears the child's background, through
     * setBackgroundResource(0) on the child.
     */
    override fun setBackgroundResource(resid: Int) {
        super.setBackgroundResource(resid)
        backgroundLayout?.run {
            setBackgroundResource(0)
        }
    }
}
