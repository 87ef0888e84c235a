package com.example.myapp.UserInterface.Hearts.Overlays;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Layout manager of the checkout's package slider. Cards away from the middle are drawn smaller,
 * scrolls end with a card centred, and recenter moves the card nearest the middle onto it.
 */
public class SliderLayoutManager extends LinearLayoutManager {

    private final Context context;
    private final boolean scaleItems;
    private final float millisecondsPerInch;
    private final int shrinkDivisor;
    private final int itemSize;

    /**
     * @param scaleItems          true draws cards smaller the further they are from the middle.
     * @param millisecondsPerInch smooth scroll speed; more is slower.
     * @param shrinkDivisor       a card at the edge keeps 1 - 1 / shrinkDivisor of its size (3 gives two thirds).
     * @param itemSize            width (or height) of one card in pixels.
     */
    public SliderLayoutManager(Context context, int orientation, boolean reverseLayout, boolean scaleItems,
                               float millisecondsPerInch, int shrinkDivisor, int itemSize) {
        super(context, orientation, reverseLayout);
        this.context = context;
        this.scaleItems = scaleItems;
        this.millisecondsPerInch = millisecondsPerInch;
        this.shrinkDivisor = shrinkDivisor;
        this.itemSize = itemSize;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        scaleChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        scaleChildren();
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        scaleChildren();
        return scrolled;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new CenterScroller();
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    /**
     * Moves the card nearest the middle exactly onto the middle.
     */
    public void recenter() {
        View nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == null) continue;
            int distance = childCenter(child) - parentCenter();
            if (Math.abs(distance) < Math.abs(nearestDistance)) {
                nearestDistance = distance;
                nearest = child;
            }
        }
        if (nearest == null || nearestDistance == 0) return;
        if (getOrientation() == HORIZONTAL) {
            offsetChildrenHorizontal(-nearestDistance);
        } else {
            offsetChildrenVertical(-nearestDistance);
        }
        scaleChildren();
    }

    /**
     * Puts the card at position in the middle, scrolling there smoothly or jumping.
     */
    public void scrollToCenter(int position, boolean smooth) {
        if (smooth) {
            LinearSmoothScroller scroller = new CenterScroller();
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        } else {
            int size = getOrientation() == HORIZONTAL ? getWidth() : getHeight();
            scrollToPositionWithOffset(position, (size - itemSize) / 2);
        }
    }

    private int parentCenter() {
        return getOrientation() == HORIZONTAL
                ? getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
                : getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
    }

    private int childCenter(View child) {
        return getOrientation() == HORIZONTAL
                ? (getDecoratedLeft(child) + getDecoratedRight(child)) / 2
                : (getDecoratedTop(child) + getDecoratedBottom(child)) / 2;
    }

    private void scaleChildren() {
        if (!scaleItems || shrinkDivisor <= 0) return;
        float center = parentCenter();
        if (center <= 0) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == null) continue;
            float share = Math.min(1f, Math.abs(childCenter(child) - center) / center);
            float scale = 1f - share / shrinkDivisor;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    private class CenterScroller extends LinearSmoothScroller {

        CenterScroller() {
            super(context);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return millisecondsPerInch / displayMetrics.densityDpi;
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }
    }
}
