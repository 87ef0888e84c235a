/*
 * Marks the age fragment's hint animation as finished only when it runs to its natural end. A
 * cancel sets a flag that makes the end callback that follows skip the update, and each new start
 * clears that flag.
 */
package app.registration.age;

import android.animation.Animator;

import androidx.annotation.NonNull;

class AgeAnimatorListener implements Animator.AnimatorListener {

    final RegistrationAgeFragment fragment;

    private boolean cancelled;

    AgeAnimatorListener(RegistrationAgeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(@NonNull Animator animation) {
        cancelled = false;
    }

    @Override
    public void onAnimationEnd(@NonNull Animator animation) {
        // The end callback also fires after a cancel, so this flag is what keeps a cancelled run
        // from counting as finished.
        if (!cancelled) {
            fragment.animationEnded = true;
        }
    }

    @Override
    public void onAnimationCancel(@NonNull Animator animation) {
        cancelled = true;
    }

    @Override
    public void onAnimationRepeat(@NonNull Animator animation) {
    }

}
