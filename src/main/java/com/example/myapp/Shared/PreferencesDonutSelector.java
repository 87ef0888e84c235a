package com.example.myapp.Shared;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The donut-shaped preference selector. Its element animations run one after another from
 * animationList: DonutSelectorEndListener removes each finished one and starts the next, and the
 * selector is dismissed when the list is empty.
 */
public class PreferencesDonutSelector extends View {

    /**
     * True while an element animation is running.
     */
    public boolean elementAnimating;

    /**
     * Pending element animations; the head is the one running.
     */
    public final List<Animator> animationList = new ArrayList<>();

    public PreferencesDonutSelector(Context context) {
        super(context);
    }

    public PreferencesDonutSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts the animation at the head of the list; nothing happens when the list is empty.
     */
    public void animateNext() {
        if (!animationList.isEmpty()) {
            animationList.get(0).start();
        }
    }

    /**
     * Hides the selector and drops any animation still queued.
     */
    public void dismissSelector() {
        animationList.clear();
        elementAnimating = false;
        setVisibility(View.GONE);
    }
}
