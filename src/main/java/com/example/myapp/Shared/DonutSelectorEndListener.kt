/*
 * Drives a queue of selector animations. Each end removes the head of animationList, then starts
 * the next entry and invalidates, or dismisses the selector once the list is empty. The finished
 * animation must therefore sit at index 0.
 */
package com.example.myapp.Shared

import android.animation.Animator

internal class DonutSelectorEndListener(
    private val donutSelector: PreferencesDonutSelector
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        donutSelector.elementAnimating = true
    }

    override fun onAnimationEnd(animation: Animator) {
        donutSelector.animationList.removeAt(0)

        if (!donutSelector.animationList.isEmpty()) {
            donutSelector.animateNext()
            donutSelector.invalidate()
        } else
            donutSelector.dismissSelector()
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
