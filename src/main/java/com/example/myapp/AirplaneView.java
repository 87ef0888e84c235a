/*
 * Image view that draws an airplane with ChatMedia.drawAirplane, scaled by AspectFit into a
 * rectangle that follows the view's current size.
 */
package com.example.myapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.example.myapp.UserInterface.ChatMedia;
import com.google.android.material.imageview.ShapeableImageView;

public class AirplaneView extends ShapeableImageView {

    /**
     * Both start at -1, so the first onDraw always sees a change, even for a 0 by 0 view.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    /**
     * Built during construction, before layout, so it starts as a 0 by 0 rectangle until onDraw
     * resizes it.
     */
    private RectF bounds = new RectF(0.0f, 0.0f, getWidth(), getHeight());

    public AirplaneView(Context context, AttributeSet attrs) {

        super(context, attrs);
        readStyle(attrs, 0);

    }

    public AirplaneView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        readStyle(attrs, defStyle);

    }

    private void readStyle(AttributeSet attrs, int defStyle) {

        getContext().obtainStyledAttributes(attrs, ResourceStyleables.AirplaneView, defStyle, 0).recycle();

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int w = getWidth();
        final int h = getHeight();
        final boolean wChanged = lastWidth != w;
        final boolean hChanged = lastHeight != h;

        // Only right and bottom change because left and top stay 0; a view laid out at 200 by 100
        // gets bounds (0, 0, 200, 100) on its first draw.
        if (wChanged || hChanged){

            lastWidth = w;
            lastHeight = h;

            if (bounds == null) bounds = new RectF(0.0f, 0.0f, lastWidth, lastHeight);
            else {

                bounds.right = w;
                bounds.bottom = h;

            }

        }

        ChatMedia.drawAirplane(canvas, bounds, ChatMedia.ResizingBehavior.AspectFit);

    }

}
