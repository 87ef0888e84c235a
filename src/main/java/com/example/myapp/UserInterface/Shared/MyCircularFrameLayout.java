package com.example.myapp.UserInterface.Shared;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose content is clipped to the circle (oval) inside its bounds, used to wrap round
 * images and their loading animations.
 */
public class MyCircularFrameLayout extends FrameLayout {

    public MyCircularFrameLayout(Context context) {
        this(context, null);
    }

    public MyCircularFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyCircularFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }
}
