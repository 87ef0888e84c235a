// Stand-in for LoopingLayoutManager (com.bekawestberg.loopinglayout, not served here): a plain
// linear layout manager; the list does not wrap around.
package com.bekawestberg.loopinglayout.library;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class LoopingLayoutManager extends LinearLayoutManager {
    private DirectionDecider smoothScrollDirectionDecider;

    public LoopingLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /** setSmoothScrollDirectionDecider */
    public void M(DirectionDecider decider) {
        this.smoothScrollDirectionDecider = decider;
    }

    /** Picks the direction of a smooth scroll to a position. */
    public interface DirectionDecider {
        int decide(int targetPosition, LoopingLayoutManager layoutManager, int itemCount);
    }
}
