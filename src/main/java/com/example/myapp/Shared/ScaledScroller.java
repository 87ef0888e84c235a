/*
 * Scroller whose startScroll runs every scroll for scaleFactor times the requested duration, so
 * 250 ms becomes 500 ms at the default of 2. Other Scroller methods, fling included, are not
 * scaled.
 */
package com.example.myapp.Shared;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScaledScroller extends Scroller {

    //multiplier applied to every scroll duration
    private double scaleFactor = 2;


    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {

        // The product is truncated to int, so 333 × 2.0 stays 666 but a fractional factor drops
        // any remainder.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scaleFactor));
    }

}
