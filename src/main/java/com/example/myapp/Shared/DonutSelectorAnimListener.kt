/*
 * Keeps the selector's elementAnimating flag true from an animation's start until its end, while
 * cancel and repeat leave the flag unchanged.
 */
package com.example.myapp.Shared

import android.animation.Animator

internal class DonutSelectorAnimListener(
    private val donutSelector: PreferencesDonutSelector
) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        donutSelector.elementAnimating = false
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {
        donutSelector.elementAnimating = true
    }
}
