package com.example.myapp.Shared.SlotMachine;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Layout manager of a slot machine digit wheel. Smooth scrolls run at a fixed speed, stop with the
 * target row in the middle of the wheel and, once the wheel is ready, slow down longer at the end
 * like a reel coming to rest.
 */
public class SlotMachineSliderLayoutManager extends LinearLayoutManager {

    private final boolean centerTarget;
    private final float millisecondsPerInch;
    private final float slowDownFactor;
    private final RecyclerView recyclerView;
    private boolean ready = false;

    /**
     * @param centerTarget        true stops a smooth scroll with the target row centred, false at its start.
     * @param millisecondsPerInch scroll speed; more is slower.
     * @param slowDownFactor      how much longer the final deceleration lasts once the wheel is ready.
     * @param rows                rounds of digits the wheel holds; the layout itself does not need it.
     */
    public SlotMachineSliderLayoutManager(Context context, int orientation, boolean reverseLayout, boolean centerTarget,
                                          float millisecondsPerInch, float slowDownFactor, int rows, RecyclerView recyclerView) {
        super(context, orientation, reverseLayout);
        this.centerTarget = centerTarget;
        this.millisecondsPerInch = millisecondsPerInch;
        this.slowDownFactor = slowDownFactor;
        this.recyclerView = recyclerView;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView view, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(view != null ? view.getContext() : recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return millisecondsPerInch / displayMetrics.densityDpi;
            }

            @Override
            protected int calculateTimeForDeceleration(int dx) {
                int time = super.calculateTimeForDeceleration(dx);
                return ready ? (int) (time * slowDownFactor) : time;
            }

            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                if (!centerTarget) {
                    return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference);
                }
                // Moves the middle of the row onto the middle of the wheel.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
