/*
 * Clears a FlingCardListener's isAnimationRunning flag when an animation ends. FlingCardListener
 * attaches it to the rotation reset, so touches and new animations are accepted again.
 */
package com.lorentzos.flingswipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ResetAnimationListener extends AnimatorListenerAdapter {
    final FlingCardListener cardListener;

    ResetAnimationListener(FlingCardListener cardListener) {
        super();
        this.cardListener = cardListener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        cardListener.isAnimationRunning.set(false);
    }
}
