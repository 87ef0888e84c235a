package com.example.myapp;

import android.animation.Animator;
import android.view.View;

import app.util.Logger2;

/**
 * Listens to the splash fade-out animation and hides the splash container once the fade stops.
 */
class SplashFadeListener implements Animator.AnimatorListener {
    /**
     * Outer class reference...
     */
    final ViewManager viewManager;

    /**
     * Whether the hide has already been handled for the current run of the animation.
     */
    private boolean hideHandled;

    /**
     * Constructor.
     *
     * @param viewManager Outer class reference
     */
    SplashFadeListener(ViewManager viewManager) {
        this.viewManager = viewManager;
    }

    /**
     * Hides the splash screen once its fade out animation has finished.
     */
    private void hideSplashAfterAnimation() {
        // set View invisible after performing the fade out of the view
        this.viewManager.splashContainer.setVisibility(View.GONE);
        // Alpha is restored so the next showing starts fully opaque.
        this.viewManager.splashContainer.setAlpha(1.00f);
        viewManager.updateBottomNavigationVisibility(false);
        Logger2.debug(ViewManager.logTag, "idlingResDebug:     hideSplashScreenViewsNew() - onAnimationEnd - calling decrementUiBlockingIdlingResForTesting()");
        MainActivity.getInstance().onPostCreateHook();
    }

    /**
     * This method is called when the animation was canceled.
     *
     * @param animation Animation object
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        // A cancelled fade still hides the splash, so onPostCreateHook runs in both cases.
        this.onAnimationEnd(animation);
    }

    /**
     * This method is called when the animation was finished (also called after
     * onAnimationCancel).
     *
     * @param animation Animation object
     */
    @Override
    public void onAnimationEnd(final Animator animation) {
        if (this.hideHandled) {
            return;
        }
        this.hideHandled = true;
        if (MainActivity.getInstance().isActivityAlive()) {
            // The hide is posted to the container's queue. If the activity is no longer alive, the
            // container stays visible at its current alpha and onPostCreateHook is not called.
            this.viewManager.splashContainer.post(this::hideSplashAfterAnimation);
        }
    }

    /**
     * This method is called when the animation was repeated.
     *
     * @param animation Animation object
     */
    @Override
    public void onAnimationRepeat(Animator animation) {
        // unused
    }

    /**
     * This method is called when the animation was started.
     *
     * @param animation Animation object
     */
    @Override
    public void onAnimationStart(Animator animation) {
        this.hideHandled = false;
    }
}
