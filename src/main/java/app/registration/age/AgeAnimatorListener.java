package app.registration.age;

import android.animation.Animator;

import androidx.annotation.NonNull;

/**
 * Marks the hint animation finished so onResume will not schedule it again. A cancellation leaves
 * the flag unset.
 */
class AgeAnimatorListener implements Animator.AnimatorListener {

    final RegistrationAgeFragment fragment;

    AgeAnimatorListener(RegistrationAgeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(@NonNull Animator animation) {
    }

    @Override
    public void onAnimationEnd(@NonNull Animator animation) {
        fragment.animationEnded = true;
    }

    @Override
    public void onAnimationCancel(@NonNull Animator animation) {
    }

    @Override
    public void onAnimationRepeat(@NonNull Animator animation) {
    }

}
