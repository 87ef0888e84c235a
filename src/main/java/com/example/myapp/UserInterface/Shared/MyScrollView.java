/*
 * Extends ScrollView with fading top and bottom edge indicators and the same two touch-blocking
 * modes as the list widget above. After attachListeners or attachListenersWithLayout, each layout
 * change measures the single child to decide whether content overflows. Each scroll change then
 * sets indicator alpha directly from the offset, with a fade zone of Utils.dpToPx(24f) and no
 * animation. setIndicators finds the indicator views in the direct parent and resets them after a
 * delay. Until a layout callback has run, isScrollable stays false and both indicators stay
 * hidden.
 */
package com.example.myapp.UserInterface.Shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.ViewManager;
import com.example.myapp.ResourceStyleables;
import com.example.myapp.constants.Identifiers.PageIdentifier;

import app.util.Logger2;
import app.util.Utils;

public class MyScrollView extends ScrollView {

    private View topIndicator;
    private View bottomIndicator;
    private int childHeight;
    private boolean isScrollable;
    private View.OnLayoutChangeListener layoutChangeListener;

    public MyScrollView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public MyScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    @SuppressLint("CustomViewStyleable")
    public MyScrollView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        try {
            TypedArray attr = context.obtainStyledAttributes(attrs, ResourceStyleables.attrIdSet039, defStyle, defStyleRes);
            blockTouches = attr.getBoolean(1, false);
            blockClicks = attr.getBoolean(0, false);
            attr.recycle();
        } catch (Throwable e) {
            ErrorReporter.logException(e);
        }
    }

    /**
     * Returning false tells the framework the drawing has no overlapping content, so alpha changes
     * can be applied without an offscreen buffer.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    private void onLayoutChanged(MotionLayout rootLayout, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        // Reads the height of child 0, so the view needs a child when layout changes fire. For
        // example, height 600, child 500 and padding 40 plus 40 give 600 < 580, which is false, so
        // the content counts as not scrollable.
        childHeight = getChildAt(0).getHeight();

        isScrollable = getHeight() < childHeight + getPaddingTop() + getPaddingBottom();

        Logger2.debug("MyScrollView", "verifyDebug:    layoutChangeListener() - childHeightCap = " + childHeight + " | isScrollable = " + isScrollable + " | height = " + getHeight());

        // When the content fits and a MotionLayout was supplied with ConstraintLayout params, its
        // dimension ratio is set in place on those params.
        if (!isScrollable && rootLayout != null) {

            if (rootLayout.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rootLayout.getLayoutParams();
                params.dimensionRatio = "10:4";
            }
        }

        // Recomputes at the current offset so the indicators follow the new size without waiting
        // for a scroll.
        updateIndicators(getScrollY());
    }

    private void onScrollChanged(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        updateIndicators(scrollY);
    }

    /**
     * Hides both indicators at zero alpha, then recomputes for offset 0. If the content overflows,
     * the top one becomes visible but transparent. The bottom one becomes fully opaque once the
     * overflow exceeds the fade zone.
     */
    private void resetIndicators() {

        if (topIndicator != null) {
            topIndicator.setVisibility(View.GONE);
            topIndicator.setAlpha(0);
        }

        if (bottomIndicator != null) {
            bottomIndicator.setVisibility(View.GONE);
            bottomIndicator.setAlpha(0);
        }

        updateIndicators(0);
    }

    private void requestTopIndicatorLayout() {
        topIndicator.requestLayout();
    }

    private void requestBottomIndicatorLayout() {
        bottomIndicator.requestLayout();
    }

    public void attachListeners() {
        attachListenersWithLayout(null);
    }

    /**
     * The layout listener is created once and keeps the rootLayout from the first call; later
     * calls reuse it even when passed a different layout. The scroll-change listener is replaced
     * on every call, because a view holds only one.
     */
    public void attachListenersWithLayout(MotionLayout rootLayout) {

        if (layoutChangeListener == null) {
            layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChanged(rootLayout, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }

        addOnLayoutChangeListener(layoutChangeListener);
        setOnScrollChangeListener((v, sx, sy, ox, oy) -> onScrollChanged(v, sx, sy, ox, oy));
    }

    /**
     * Removes both listeners but keeps the layout listener object, so a later attach re-adds it
     * with its original rootLayout.
     */
    public void detachListeners() {

        if (layoutChangeListener != null) {
            removeOnLayoutChangeListener(layoutChangeListener);
        }

        setOnScrollChangeListener(null);
    }

    public void setIndicators(int topIndicatorId, int bottomIndicatorId) {
        setIndicatorsDelayed(topIndicatorId, bottomIndicatorId, 200);
    }

    /**
     * Ids are looked up in the direct parent, not the grandparent as in the list widget. The reset
     * runs after the delay (200 ms through setIndicators) and uses isScrollable as last set by a
     * layout callback.
     */
    public void setIndicatorsDelayed(int topIndicatorId, int bottomIndicatorId, long delay) {
        topIndicator = ((ViewGroup) getParent()).findViewById(topIndicatorId);
        bottomIndicator = ((ViewGroup) getParent()).findViewById(bottomIndicatorId);
        postDelayed(this::resetIndicators, delay);
    }

    public boolean isScrollable() {
        return isScrollable;
    }

    /**
     * Relies on isScrollable and childHeight from the most recent layout callback, and turns the
     * vertical scrollbar on or off along with scrollability.
     */
    public void updateIndicators(int scrollY) {

        if (!isScrollable) {

            Logger2.debug("MyScrollView", "verifyDebug:    toggleScrollViewIndicators() - isScrollable == false");

            setVerticalScrollBarEnabled(false);

            if (topIndicator != null) {
                Logger2.debug("MyScrollView", "verifyDebug:    toggleScrollViewIndicators() - isScrollable == false | topIndicator != null");
                topIndicator.setVisibility(View.GONE);
            }

            if (bottomIndicator != null) {
                Logger2.debug("MyScrollView", "verifyDebug:    toggleScrollViewIndicators() - isScrollable == false | bottomIndicator != null");
                bottomIndicator.setVisibility(View.GONE);
            }
        }
        else {

            Logger2.debug("MyScrollView", "verifyDebug:    toggleScrollViewIndicators() - isScrollable == true");

            setVerticalScrollBarEnabled(true);
            // Top alpha ramps across the fade zone: with a 72 px zone, scrollY 36 gives 0.5 and
            // any offset of 72 or more gives 1.
            float indicatorHeightCap = Utils.dpToPx(24f);

            if (topIndicator != null) {
                Logger2.debug("MyScrollView", "verifyDebug:    toggleScrollViewIndicators() - isScrollable == true | topIndicator != null | topCap = " + indicatorHeightCap + " | scrollY = " + scrollY);
                boolean requestLayout = false;
                float currentOpacity = topIndicator.getAlpha();

                if (scrollY >= indicatorHeightCap) {
                    topIndicator.setAlpha(1);
                }
                else {
                    topIndicator.setAlpha((float) scrollY / indicatorHeightCap);
                }

                if (topIndicator.getVisibility() != View.VISIBLE) {
                    topIndicator.setVisibility(View.VISIBLE);
                    requestLayout = true;
                }

                if (currentOpacity == 0f && currentOpacity != topIndicator.getAlpha()) {
                    // Very first time the indicator is being changed - request a layout
                    requestLayout = true;
                }

                if (requestLayout) {
                    topIndicator.requestLayout();
                }
            }

            // The bottom zone ends at childHeight minus getHeight(). With child 2000, height 800
            // and a 72 px zone it starts at 1128, so scrollY 1164 gives 1 - 36/72 = 0.5.
            final float bottomIndicatorPosition = childHeight - getHeight() - indicatorHeightCap;

            if (bottomIndicator != null) {
                Logger2.debug("MyScrollView", "verifyDebug:    toggleScrollViewIndicators() - isScrollable == true | bottomIndicator != null | bottomCap = " + bottomIndicatorPosition + " | scrollY = " + scrollY);
                boolean requestLayout = false;
                float currentOpacity = bottomIndicator.getAlpha();

                if (scrollY <= bottomIndicatorPosition) {
                    bottomIndicator.setAlpha(1);
                }
                else {
                    bottomIndicator.setAlpha(1f - ((scrollY - bottomIndicatorPosition) / (indicatorHeightCap)));
                }

                if (bottomIndicator.getVisibility() != View.VISIBLE) {
                    bottomIndicator.setVisibility(View.VISIBLE);
                    requestLayout = true;
                }

                if (currentOpacity == 0f && currentOpacity != bottomIndicator.getAlpha()) {
                    // Very first time the indicator is being changed - request a layout
                    requestLayout = true;
                }

                if (requestLayout) {
                    bottomIndicator.requestLayout();
                }
            }
        }
    }


    /**
     * Same roles as in the list widget: read from attrIdSet039 in the constructor and changeable
     * at runtime through the setters.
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
     * Follows the same rules as the list widget's interceptor. blockTouches takes every event.
     * blockClicks takes whole gestures on the listed pages, with a null page treated as the
     * initial start page, and elsewhere takes multi-pointer events and release or button events.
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

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Consumes the event before ScrollView's own handling, so the content does not scroll
        // while blockTouches is set.
        if (blockTouches) {
            return true;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Each layout request is posted to the indicator's own queue, so it runs after the work
     * already queued there; an indicator that is null is skipped.
     */
    public void requestIndicatorLayouts() {

        if (topIndicator != null) {
            topIndicator.post(this::requestTopIndicatorLayout);
        }

        if (bottomIndicator != null) {
            bottomIndicator.post(this::requestBottomIndicatorLayout);
        }
    }
}
