/*
 * Finishes the slide of the compact card that InternalNotificationManager.animateNotification
 * starts. A finished show sets fullscreenShown. A finished hide collapses and hides the layout,
 * hides the blocking background when it is bound, and calls clearState so the next queued item can
 * show. Then the main container's raised layer type is dropped.
 */
package app.chat;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

class MainContainerAnimatorListener implements Animator.AnimatorListener{
    final boolean showing;
    final InternalNotificationManager manager;

    MainContainerAnimatorListener(InternalNotificationManager manager, boolean showing) {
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
            if (manager.blockingBackground != null) {
                manager.blockingBackground.setVisibility(View.GONE);
            }
            manager.clearState();
        }
        manager.mainContainer.setLayerType(View.LAYER_TYPE_NONE, null);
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
