package com.example.myapp.UserInterface.Shared;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Reports the position of the view chosen by the snap helper, calling the listener only when that
 * position differs from the last one reported.
 */
public class SnapOnScrollListener extends RecyclerView.OnScrollListener {
    public enum Behavior {
        NOTIFY_ON_SCROLL,
        NOTIFY_ON_SCROLL_STATE_IDLE;
    }

    /**
     * The snap helper to use for calculating the current snapped position.
     */
    private final SnapHelper snapHelper;

    /**
     * The behavior of this scroll listener.
     */
    private final Behavior behavior;

    /**
     * The listener which is being notified about snap position changes.
     */
    private final SnapPositionListener positionListener;

    /**
     * The most recent snapped position.
     */
    private int snapPosition = RecyclerView.NO_POSITION;

    /**
     * Creates a new {@link SnapOnScrollListener} with a given {@link Behavior} which calculates the
     * current snapped position with the given {@link SnapHelper}.
     */
    public SnapOnScrollListener(@NonNull SnapHelper snapHelper,
                                @NonNull Behavior behavior,
                                SnapPositionListener positionListener) {
        this.snapHelper = snapHelper;
        this.behavior = behavior;
        this.positionListener = positionListener;
    }

    /**
     * Handles the given {@link RecyclerView} and eventually notifies the
     * {@link SnapPositionListener}.
     */
    private void updateSnapPosition(@NonNull RecyclerView recyclerView) {
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        final View snapView;
        // With no layout manager or no snap view, NO_POSITION is reported, but only once until a
        // real position is found again.
        if (layoutManager != null && (snapView = snapHelper.findSnapView(layoutManager)) != null) {
            final int position = layoutManager.getPosition(snapView);
            // Because snapPosition starts at NO_POSITION, the first snap view found is always
            // reported; repeated equal positions are dropped.
            if (snapPosition != position) {
                positionListener.onSnapPositionChanged(position);
                snapPosition = position;
            }
        } else {
            if (snapPosition != RecyclerView.NO_POSITION) {
                positionListener.onSnapPositionChanged(RecyclerView.NO_POSITION);
                snapPosition = RecyclerView.NO_POSITION;
            }
        }
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                                     int newState) {
        // In idle mode, positions passed over during a fling are never reported, only the one
        // where scrolling stops.
        if (behavior == Behavior.NOTIFY_ON_SCROLL_STATE_IDLE &&
                newState == RecyclerView.SCROLL_STATE_IDLE) {
            updateSnapPosition(recyclerView);
        }
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView,
                           int dx,
                           int dy) {
        // onScrolled fires for every scroll step, so the equality check in updateSnapPosition
        // keeps calls limited to real changes.
        if (behavior == Behavior.NOTIFY_ON_SCROLL) {
            updateSnapPosition(recyclerView);
        }
        super.onScrolled(recyclerView, dx, dy);
    }

    /**
     * A simple internal interface class to notify about snap position changes.
     */
    public interface SnapPositionListener {
        /**
         * Called if the snap position has changed.
         *
         * @param position The new snap position if a snap {@link View} was found and
         *                 {@link RecyclerView#NO_POSITION} otherwise.
         */
        void onSnapPositionChanged(int position);
    }
}
