/*
 * Extends RecyclerView with fading top and bottom edge indicators, per-axis scroll locks, and two
 * touch-blocking modes that come from styled attributes or setters. setIndicators finds the
 * indicator views in the grandparent view. updateIndicators then recomputes them on every
 * onScrolled once attachScrollListener has registered its listener, and on demand through
 * refreshScrollIndicators. Alpha changes larger than 0.2 fade through one lazily created 200 ms
 * ValueAnimator per indicator. The animator listeners keep the topAnimationFinished and
 * bottomAnimationFinished flags, so a running fade can be retargeted instead of restarted.
 * onLayout catches layout exceptions and may ask the adapter to rebind.
 */
package com.example.myapp.UserInterface.Shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.MainActivity;
import com.example.myapp.ViewManager;
import com.example.myapp.ResourceStyleables;
import com.example.myapp.constants.Identifiers.PageIdentifier;

public class MyRecyclerView extends RecyclerView {

    private boolean isScrollable;
    /**
     * Views outside this list, found by id in the grandparent; null until setIndicators finds
     * them, and every indicator code path skips a null one.
     */
    private View topIndicator;
    private View bottomIndicator;
    private OnScrollListener scrollListener;
    /**
     * Created on first use by animateTopIndicator or animateBottomIndicator and reused afterwards,
     * so each indicator has at most one fade animator.
     */
    private ValueAnimator topFadeAnimator;
    private ValueAnimator bottomFadeAnimator;
    /**
     * Written only by the animator listeners: false from onAnimationStart until end or cancel.
     * updateIndicators reads it to decide whether a fade is still running and can be retargeted.
     */
    private boolean topAnimationFinished;
    private boolean bottomAnimationFinished;
    /**
     * Both default to true; when cleared through the setters, the canScroll overrides report no
     * scrolling on that axis whatever the content size.
     */
    private boolean verticalScrollEnabled = true;
    private boolean horizontalScrollEnabled = true;

    public MyRecyclerView(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public MyRecyclerView(@NonNull Context context, @Nullable AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        try {
            // Index 1 of the attrIdSet039 array feeds blockTouches and index 0 feeds blockClicks,
            // both defaulting to false; a failure while reading them is logged and leaves both
            // flags false instead of aborting construction.
            TypedArray attr = context.obtainStyledAttributes(attributeSet, ResourceStyleables.attrIdSet039, defStyle, 0);
            blockTouches = attr.getBoolean(1, false);
            blockClicks = attr.getBoolean(0, false);
            attr.recycle();
        } catch (Throwable e) {
            ErrorReporter.logException(e);
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return horizontalScrollEnabled && super.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return verticalScrollEnabled && super.canScrollVertically(direction);
    }

    /**
     * The listener is built once and reused, so detachScrollListener can remove the same instance;
     * each onScrolled callback then recomputes both indicators.
     */
    public void attachScrollListener() {

        if (scrollListener == null) {
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    MyRecyclerView.this.updateIndicators();
                }
            };
        }

        addOnScrollListener(scrollListener);
    }

    /**
     * Removes only the listener built by attachScrollListener; does nothing if attach was never
     * called.
     */
    public void detachScrollListener() {

        if (scrollListener != null) {
            removeOnScrollListener(scrollListener);
        }
    }

    /**
     * Each id is looked up in this view's grandparent, and an id of 0 leaves that indicator as it
     * was. Found views start hidden at alpha 0, which lets updateIndicators detect their first
     * appearance and request a layout.
     */
    public void setIndicators(int topIndicatorId, int bottomIndicatorId) {

        if (topIndicatorId != 0) {
            topIndicator = ((ViewGroup) getParent().getParent()).findViewById(topIndicatorId);

            if (topIndicator != null) {
                topIndicator.setVisibility(View.GONE);
                topIndicator.setAlpha(0);
            }
        }

        if (bottomIndicatorId != 0) {
            bottomIndicator = ((ViewGroup) getParent().getParent()).findViewById(bottomIndicatorId);

            if (bottomIndicator != null) {
                bottomIndicator.setVisibility(View.GONE);
                bottomIndicator.setAlpha(0);
            }
        }

        updateIndicators();
    }

    /**
     * Copies each animated float into the top indicator's alpha and requests a layout on every
     * frame; frames are skipped while the indicator is null.
     */
    private final ValueAnimator.AnimatorUpdateListener topAlphaListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(@NonNull ValueAnimator animator) {

            if (topIndicator == null) return;

            if (animator.getAnimatedValue() instanceof Float) {
                topIndicator.setAlpha((Float) animator.getAnimatedValue());
                topIndicator.requestLayout();
            }
        }
    };

    private final ValueAnimator.AnimatorUpdateListener bottomAlphaListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(@NonNull ValueAnimator animator) {

            if (bottomIndicator == null) return;

            if (animator.getAnimatedValue() instanceof Float) {
                bottomIndicator.setAlpha((Float) animator.getAnimatedValue());
                bottomIndicator.requestLayout();
            }
        }
    };

    /**
     * Cancel counts as finished, just like end, so a cancelled fade is started fresh instead of
     * being retargeted.
     */
    private final Animator.AnimatorListener topAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(@NonNull Animator animator) {
            topAnimationFinished = true;
        }

        @Override
        public void onAnimationEnd(@NonNull Animator animator) {
            topAnimationFinished = true;
        }

        @Override
        public void onAnimationRepeat(@NonNull Animator animator) {
        }

        @Override
        public void onAnimationStart(@NonNull Animator animator) {
            topAnimationFinished = false;
        }
    };

    private final Animator.AnimatorListener bottomAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(@NonNull Animator animator) {
            bottomAnimationFinished = true;
        }

        @Override
        public void onAnimationEnd(@NonNull Animator animator) {
            bottomAnimationFinished = true;
        }

        @Override
        public void onAnimationRepeat(@NonNull Animator animator) {
        }

        @Override
        public void onAnimationStart(@NonNull Animator animator) {
            bottomAnimationFinished = false;
        }
    };

    /**
     * Starts a fade only when the animator is idle; a call during a started fade is ignored, which
     * is why updateIndicators retargets running fades itself. setFloatValues replaces the creation
     * values before every start.
     */
    private void animateTopIndicator(float start, float end) {

        if (topFadeAnimator == null) {
            topFadeAnimator = ValueAnimator.ofFloat(start, end).setDuration(200);
            topFadeAnimator.addUpdateListener(topAlphaListener);
            topFadeAnimator.addListener(topAnimatorListener);
        }

        if (!topFadeAnimator.isStarted()) {
            topFadeAnimator.setFloatValues(start, end);
            topFadeAnimator.start();
        }
    }

    private void animateBottomIndicator(float start, float end) {

        if (bottomFadeAnimator == null) {
            bottomFadeAnimator = ValueAnimator.ofFloat(start, end).setDuration(200);
            bottomFadeAnimator.addUpdateListener(bottomAlphaListener);
            bottomFadeAnimator.addListener(bottomAnimatorListener);
        }

        if (!bottomFadeAnimator.isStarted()) {
            bottomFadeAnimator.setFloatValues(start, end);
            bottomFadeAnimator.start();
        }
    }

    /**
     * Works in the layout manager's scroll units. The list counts as scrollable only if extent and
     * range are positive and extent is below range. For example, extent 1000 with range 800 hides
     * both indicators and leaves their alpha unchanged.
     */
    private void updateIndicators() {

        int scrollY = computeVerticalScrollOffset();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();

        isScrollable = (extent > 0) && (range > 0) && (extent < range);

        if (!isScrollable) {

            if (topIndicator != null) {
                topIndicator.setVisibility(View.GONE);
            }

            if (bottomIndicator != null) {
                bottomIndicator.setVisibility(View.GONE);
            }
        }
        else {
            // The fade zone is a fraction of the total range that drops by 0.0006 per item from
            // 0.1 to a floor of 0.01, reached at 150 items. With 100 items and range 5000 it is
            // 5000 × 0.04 = 200; without an adapter the fraction is 0.1.
            float indicatorHeight = (float) range * (getAdapter() != null ? Math.max(0.1f - getAdapter().getItemCount() * 0.0006f, 0.01f) : 0.1f); // bigger lists need to have smaller visibility indicators

            if (topIndicator != null) {
                float currentOpacity = topIndicator.getAlpha();
                // Alpha ramps linearly across the fade zone: with indicatorHeight 200, scrollY 100
                // gives 0.5 and any offset from 200 up gives 1.
                float newOpacity = scrollY >= indicatorHeight ? 1f : (float) scrollY / indicatorHeight;
                boolean requestLayout = false;

                if (topIndicator.getVisibility() != View.VISIBLE) {
                    topIndicator.setVisibility(View.VISIBLE);
                    requestLayout = true;
                }

                if (currentOpacity == 0f && currentOpacity != newOpacity) {
                    // Very first time showing the indicator - request layout
                    requestLayout = true;
                }

                if (currentOpacity != newOpacity) {

                    // A running fade is retargeted from the present alpha to the new one and
                    // rewound to time zero, so it plays a fresh 200 ms toward the latest value.
                    if (topFadeAnimator != null && topFadeAnimator.isStarted() && !topAnimationFinished) {

                        // Another animation is already playing - update the values
                        topFadeAnimator.setFloatValues(currentOpacity, newOpacity);
                        topFadeAnimator.setCurrentPlayTime(0);
                    }
                    else if (Math.abs(newOpacity - currentOpacity) > 0.2f) {
                        // Large opacity changes are animated, small ones are applied directly
                        animateTopIndicator(currentOpacity, newOpacity);
                    }
                    else {
                        // Small changes are set directly. Only this path uses the requestLayout
                        // flag (view just made visible or leaving zero alpha), because the
                        // animated paths request a layout on every frame.
                        topIndicator.setAlpha(newOpacity);

                        if (requestLayout) {
                            topIndicator.requestLayout();
                        }
                    }
                }
            }

            // The bottom zone ends at the last reachable offset, range minus extent. With range
            // 5000, extent 1000 and indicatorHeight 200 it starts at 3800, so scrollY 3900 gives 1
            // - 100/200 = 0.5 and scrollY 4000 gives 0.
            final float bottomIndicatorPosition = range - extent - indicatorHeight;

            if (bottomIndicator != null) {
                float currentOpacity = bottomIndicator.getAlpha();
                float newOpacity = scrollY <= bottomIndicatorPosition ? 1 : 1f - ((scrollY - bottomIndicatorPosition) / (indicatorHeight));
                boolean requestLayout = false;

                if (bottomIndicator.getVisibility() != View.VISIBLE) {
                    bottomIndicator.setVisibility(View.VISIBLE);
                    requestLayout = true;
                }

                if (currentOpacity == 0f && currentOpacity != newOpacity) {
                    requestLayout = true;
                }

                if (currentOpacity != newOpacity) {

                    if (bottomFadeAnimator != null && bottomFadeAnimator.isStarted() && !bottomAnimationFinished) {

                        // Another animation is already playing - update the values
                        bottomFadeAnimator.setFloatValues(currentOpacity, newOpacity);
                        bottomFadeAnimator.setCurrentPlayTime(0);
                    }
                    else if (Math.abs(newOpacity - currentOpacity) > 0.2f) {
                        // Large opacity changes are animated, small ones are applied directly
                        animateBottomIndicator(currentOpacity, newOpacity);
                    }
                    else {
                        bottomIndicator.setAlpha(newOpacity);

                        if (requestLayout) {
                            bottomIndicator.requestLayout();
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to smoothScrollTo on either custom layout manager and falls back to the default
     * smooth scroll for any other manager.
     */
    public void smoothScrollToPositionCustom(final int position) {

        if (getLayoutManager() instanceof MyLinearLayoutManager) {
            ((MyLinearLayoutManager) getLayoutManager()).smoothScrollTo(this, position);
        }
        else if (getLayoutManager() instanceof MyGridLayoutManager) {
            ((MyGridLayoutManager) getLayoutManager()).smoothScrollTo(this, position);
        }
        else {
            super.smoothScrollToPosition(position);
        }
    }

    /**
     * Returns at once unless the main activity instance exists and reports itself alive. With
     * false the indicators are recomputed now; with true a 1-pixel, 1 ms smooth scroll is issued,
     * and its onScrolled callback refreshes them if the listener from attachScrollListener is
     * registered.
     */
    public void refreshScrollIndicators(boolean postSmoothScroll) {

        if (MainActivity.getInstance() == null || !MainActivity.getInstance().isActivityAlive()) return;

        if (postSmoothScroll) {

            // No scroll is started while layout is running, no manager is attached or a smooth
            // scroll is already in progress; the recompute is posted to run after the current
            // message instead.
            if (isInLayout() || isComputingLayout() || getLayoutManager() == null || !getLayoutManager().isAttachedToWindow() || getLayoutManager().isSmoothScrolling()) {
                post(this::updateIndicators);
                return;
            }

            smoothScrollBy(0, 1, null, 1);
        }
        else {
            updateIndicators();
        }
    }


    /**
     * Set from styled attributes in the constructor and changeable through the setters below; in
     * onInterceptTouchEvent, blockTouches is checked before blockClicks.
     */
    private boolean blockClicks;
    private boolean blockTouches;

    public void setBlockClicks(boolean state) {
        blockClicks = state;
    }

    public void setBlockTouches(boolean state) {
        blockTouches = state;
    }

    /**
     * Returning true takes the gesture away from child views. With blockTouches every event is
     * taken. With blockClicks, the whole gesture is taken on the listed pages, and a null page
     * counts as the initial start page. Elsewhere only multi-pointer events and release or button
     * events are taken, so children still see presses and moves but not the release.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (blockTouches) {
            return true;
        }

        if (blockClicks) {

            PageIdentifier currentPageId = ViewManager.getInstance().getCurrentPage2();

            if (currentPageId == null) {
                currentPageId = PageIdentifier.PAGE_INITIAL_APP_START;
            }

            switch (currentPageId) {

                case Page_MatchGame:
                case Page_Settings:
                case PAGE_CHATS_AND_MATCHES_CONTAINER:
                case Page_Chat:
                case PAGE_MARKETING_MESSAGES:
                case PAGE_INITIAL_APP_START:
                case PAGE_LOGIN:
                case PAGE_FORGOT_PASSWORD:
                case PAGE_REGISTRATION_GENDER:
                case PAGE_REGISTRATION_AGE:
                case PAGE_REGISTRATION_LOCATION:
                case PAGE_LEGAL_CONTAINER:
                case PAGE_REGISTRATION_FACEBOOK_OVERVIEW:
                    return true;
            }

            if (ev.getPointerCount() > 1) {
                return true;
            }

            // Both the masked and the raw action are compared; they differ only when pointer-index
            // bits are set on a pointer event.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_BUTTON_PRESS:
                case 12:
                    return true;
            }

            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_BUTTON_PRESS:
                case 12:
                    return true;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // A failure in the standard layout pass is caught and logged instead of propagating. If
        // the view is live (not in edit mode, adapter set, activity alive and in the foreground)
        // and no layout, computation or smooth scroll is underway, the adapter is told that all
        // its data changed so the list rebinds. An error in that recovery is logged before the
        // original one.
        try {
            super.onLayout(changed, l, t, r, b);
        }
        catch (Throwable e) {

            try {

                if (!isInEditMode() && getAdapter() != null && MainActivity.getInstance().isActivityAlive() && MainActivity.getInstance().isInForeground() && getContext() != null) {
                    if (getLayoutManager() != null && getLayoutManager().isAttachedToWindow() && !isInLayout() && !isComputingLayout() && !getLayoutManager().isSmoothScrolling()) {
                        getAdapter().notifyDataSetChanged();
                    }
                }
            }
            catch (Throwable t2) {
                ErrorReporter.logException(t2);
            }
            ErrorReporter.logException(e);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Consumes the event before RecyclerView's own handling, so the list neither scrolls nor
        // flings; blockClicks is not checked here.
        if (blockTouches) {
            return true;
        }

        return super.onTouchEvent(ev);
    }

    public void setCanScrollHorizontally(boolean state) {
        horizontalScrollEnabled = state;
    }

    public void setCanScrollVertically(boolean state) {
        verticalScrollEnabled = state;
    }
}
