/*
 * Keeps a rounded-rectangle path sized to the layout and clips child drawing to it. onSizeChanged
 * passes each new width and height to the RoundedRectPath, and dispatchDraw clips the canvas to
 * that path before the children draw. The layout's own white rectangle GradientDrawable is set
 * once in init.
 */
package com.example.myapp.Shared

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

/**
 * ConstraintLayout with a white rectangular background that clips everything it draws
 * to the path of [cornerRadii].
 */
class ClippingBackgroundConstraintLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ConstraintLayout(context, attrs, defStyle) {

    private val cornerRadii = RoundedRectPath(0f, 0f, 0f, 0f)

    init {
        clipToPadding = true
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.setColor(Color.WHITE)
        background = drawable
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cornerRadii.setSize(w.toFloat(), h.toFloat())
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The clip must come before super.dispatchDraw, which is what draws the children.
        canvas.clipPath(cornerRadii.getPath())
        super.dispatchDraw(canvas)
    }
}
