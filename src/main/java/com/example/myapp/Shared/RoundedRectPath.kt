/*
 * Builds a rounded-rectangle Path with a separate radius for each corner, stored as x/y pairs
 * clockwise from top-left in the eight-value radii array. setSize and setRadii each rebuild the
 * path from scratch, so they can be called in either order. Until setSize runs, the bounds are
 * empty. getPath always returns the same Path object, and later calls reset it in place.
 */
package com.example.myapp.Shared

import android.graphics.Path
import android.graphics.RectF
import androidx.annotation.Px

class RoundedRectPath(
    @Px topLeft: Float,
    @Px topRight: Float,
    @Px bottomRight: Float,
    @Px bottomLeft: Float
) {

    private val path = Path()
    private val radii = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
    private val bounds = RectF()

    init {
        setRadii(topLeft, topRight, bottomRight, bottomLeft)
    }

    fun getPath() = path

    /**
     * Sizes the path to a view of [width] x [height], e.g. from its onSizeChanged.
     */
    fun setSize(@Px width: Float, @Px height: Float) {
        bounds.set(0f, 0f, width, height)
        path.reset()
        path.addRoundRect(bounds, radii, Path.Direction.CW)
    }

    fun setRadii(
        @Px topLeft: Float,
        @Px topRight: Float,
        @Px bottomRight: Float,
        @Px bottomLeft: Float

    ) {
        radii[0] = topLeft
        radii[1] = topLeft

        radii[2] = topRight
        radii[3] = topRight

        radii[4] = bottomRight
        radii[5] = bottomRight

        radii[6] = bottomLeft
        radii[7] = bottomLeft
        path.reset()
        path.addRoundRect(bounds, radii, Path.Direction.CW)
    }
}
