package com.example.myapp.Shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.example.myapp.ResourceStyleables;

import app.util.Logger2;

/**
 * A FrameLayout that can stop taps or all touches. Blocking touches takes every event from the
 * children and consumes it. Blocking clicks takes the release and multi-touch events, so children
 * get a cancel instead of a finished tap, and consumes what reaches this layout, so views below it
 * get no tap either. Both flags can be set in XML (blockClicks, blockTouches).
 */
public class ClickBlockFrameLayout extends FrameLayout {

    private boolean blockClicks;
    private boolean blockTouches;

    public ClickBlockFrameLayout(Context context) {
        this(context, null);
    }

    public ClickBlockFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickBlockFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        try {
            TypedArray attr = context.obtainStyledAttributes(attrs, ResourceStyleables.attrIdSet039, defStyle, 0);
            blockTouches = attr.getBoolean(1, false);
            blockClicks = attr.getBoolean(0, false);
            attr.recycle();
        } catch (Throwable e) {
            Logger2.error("ClickBlockFrameLayout", "reading attributes failed", e);
        }
    }

    public void setBlockClicks(boolean state) {
        blockClicks = state;
    }

    public void setBlockTouches(boolean state) {
        blockTouches = state;
    }

    public boolean isBlockingClicks() {
        return blockClicks;
    }

    public boolean isBlockingTouches() {
        return blockTouches;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (blockTouches) {
            return true;
        }

        if (blockClicks) {

            if (ev.getPointerCount() > 1) {
                return true;
            }

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_BUTTON_PRESS:
                    return true;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (blockTouches || blockClicks) {
            return true;
        }

        return super.onTouchEvent(ev);
    }
}
