/*
 * Finishes the slide of the fullscreen container that
 * InternalNotificationManager.animateNotification starts. A finished show sets the manager's
 * fullscreenShown. A finished hide collapses and hides the notification layout and blocking
 * background, then calls clearState, which brings up the next queued item. Either way, the layer
 * type that prepareAnimation raised is dropped.
 */
package app.chat;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

class FullscreenAnimatorListener implements Animator.AnimatorListener {
    final boolean showing;
    final InternalNotificationManager manager;

    FullscreenAnimatorListener(InternalNotificationManager manager, boolean showing) {
        this.manager = manager;
        this.showing = showing;
    }

    @Override
    public void onAnimationEnd(@NonNull Animator animator) {
        if (showing) {
            manager.fullscreenShown = true;
        } else {
            manager.notificationLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            manager.notificationLayout.setVisibility(View.GONE);
            manager.blockingBackground.setVisibility(View.GONE);
            manager.clearState();
        }
        manager.fullscreenContainer.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    /**
     * A cancelled slide runs the same end work, so a hide still reaches clearState.
     */
    @Override
    public void onAnimationCancel(@NonNull Animator animator) {
        onAnimationEnd(animator);
    }

    @Override
    public void onAnimationRepeat(@NonNull Animator animator) {

    }

    @Override
    public void onAnimationStart(@NonNull Animator animator) {

    }
}
