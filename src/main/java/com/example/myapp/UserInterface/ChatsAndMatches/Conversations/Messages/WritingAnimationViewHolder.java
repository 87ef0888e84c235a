/*
 * Drives a Lottie typing indicator for one user, choosing the phase and start progress from how
 * long ago that user's cached writing timestamp was set. Before 250 ms nothing plays and a delayed
 * recheck is posted. From 250 to 750 ms the intro plays, up to 5750 ms the loop, then the outro
 * until 6250 ms, after which the composition is cleared and the callback reports the end.
 * updateAnimationState is re-entered by the animator listener on each end or repeat and by the
 * handler runnable, so the animation keeps following elapsed time; the callback also fires when no
 * timestamp is cached.
 */
package com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages;

import android.animation.Animator;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieResult;
import com.airbnb.lottie.RenderMode;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.MainActivity;

import dating.tindoo.app.R;

import java.util.Date;

import adapter.WritingAnimationCallback;
import app.util.Logger2;

public class WritingAnimationViewHolder extends RecyclerView.ViewHolder {

    /**
     * Handler on the constructing thread's looper; it only carries checkAnimationRunnable, which
     * updateAnimationState removes first, so at most one recheck is pending.
     */
    private final Handler handler = new Handler();
    private final Runnable checkAnimationRunnable = () -> checkAnimationStateDelayed();
    /**
     * Raw resource id of the phase being played, with 0 meaning none; the wait and intro branches
     * apply only while it is 0.
     */
    private int currentAnimationRes = 0;
    /**
     * Phase expected after the current one; onAnimationStart copies it into currentAnimationRes,
     * and while it equals the outro, one outro is forced even past 6250 ms.
     */
    private int nextAnimationRes = 0;
    private final WritingAnimationCallback callback;
    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        // The listener is removed while the next phase is chosen and then added back.
        public void onAnimationEnd(Animator animation) {
            Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationDebug:      - writingIndicatorLottieAnimatorListener() - onAnimationEnd() ");
            lottieView.removeAnimatorListener(animatorListener);
            Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationLoopDebug:      - writingIndicatorLottieAnimatorListener - onAnimationEnd");
            updateAnimationState();
            lottieView.addAnimatorListener(animatorListener);
        }

        public void onAnimationRepeat(Animator animation) {
            Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationDebug:      - writingIndicatorLottieAnimatorListener() - onAnimationRepeat()");
            // A repeat is cancelled first because updateAnimationState returns early while the
            // view is animating; the phase is then recomputed from elapsed time instead of
            // looping.
            lottieView.removeAnimatorListener(animatorListener);
            lottieView.cancelAnimation();
            Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationLoopDebug:      - writingIndicatorLottieAnimatorListener - onAnimationRepeat");
            updateAnimationState();
            lottieView.addAnimatorListener(animatorListener);
        }

        public void onAnimationStart(Animator animation) {
            // Copies the expected next phase in at start, so starting the intro leaves the loop
            // recorded and starting the outro leaves 0.
            currentAnimationRes = nextAnimationRes;
        }

        public void onAnimationCancel(Animator animation) {
        }
    };
    public final View rootView;
    public View backgroundView;
    final LottieAnimationView lottieView;
    private final String userId;

    public WritingAnimationViewHolder(View v, String userId, WritingAnimationCallback callback) {
        super(v);
        Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationDebug:      - ChatviewRedesignedWritingAnimationViewHolder()");

        rootView = v;
        this.userId = userId;
        this.callback = callback;

        this.backgroundView = rootView.findViewById(R.id.chatview_writing_animation_item_background_view);
        lottieView = rootView.findViewById(R.id.chatview_writing_animation_item_lottie_anim_view);

        if (Build.VERSION.SDK_INT < 28)
            lottieView.setRenderMode(RenderMode.SOFTWARE);
    }

    private void checkAnimationStateDelayed() {
        Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationLoopDebug:      - checkLottieAnimationStateDelayedRunnable");
        updateAnimationState();
    }

    /**
     * Requires a non-empty userId, and returns without changes while an animation is running.
     */
    public void updateAnimationState() {
        handler.removeCallbacks(checkAnimationRunnable);

        if (userId == null || userId.isEmpty())
            return;

        Date dateReceived = DataCachingManager.getInstance().getWritingTimestamp(userId);

        if (dateReceived == null || lottieView.isAnimating()) {
            if (dateReceived == null) {
                Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationLoopDebug:      - checkLottieAnimationState() - date is null -> should NOT show anything");
                callback.onWritingAnimationEnded();
            }
            return;
        }

        float currentLottieResProgress;
        long millisSinceLastProfileWritingSocketEvent = ApiClient.getInstance().getCurrentTimeMillis(true) - dateReceived.getTime();

        Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationLoopDebug:      - checkLottieAnimationState() - millisSinceLastProfileWritingSocketEvent = " + millisSinceLastProfileWritingSocketEvent);

        // For example, 100 ms elapsed with nothing played posts a recheck in 150 ms.
        if (millisSinceLastProfileWritingSocketEvent < 250 && currentAnimationRes == 0) {
            // wait 250 millis
            Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationLoopDebug:      - checkLottieAnimationState() - has to wait startDelay - currentLottieResProgress = " + 0.0f);
            handler.postDelayed(checkAnimationRunnable, 250 - millisSinceLastProfileWritingSocketEvent);
            return;
        } else if (millisSinceLastProfileWritingSocketEvent < 750 && currentAnimationRes == 0) {
            // intro
            currentLottieResProgress = (millisSinceLastProfileWritingSocketEvent - 250) / 500f;
            Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationLoopDebug:      - checkLottieAnimationState() - should show intro - currentLottieResProgress = " + currentLottieResProgress);
            // Intro progress maps 250 to 750 ms onto 0 to 1, so 500 ms gives (500 - 250) / 500 =
            // 0.5.
            currentAnimationRes = R.raw.lottie_profile_writing_intro;
            nextAnimationRes = R.raw.lottie_profile_writing_loop;
        } else if (millisSinceLastProfileWritingSocketEvent < 5750) {
            // loop
            currentLottieResProgress = ((millisSinceLastProfileWritingSocketEvent - 750) % 1000f) / 1000f;
            Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationLoopDebug:      - checkLottieAnimationState() - should show loop - currentLottieResProgress = " + currentLottieResProgress);
            // Loop progress repeats every 1000 ms from 750 ms, so 2350 ms gives (1600 % 1000) /
            // 1000 = 0.6.
            currentAnimationRes = R.raw.lottie_profile_writing_loop;
            nextAnimationRes = R.raw.lottie_profile_writing_outro;
        } else if (millisSinceLastProfileWritingSocketEvent < 6250 || nextAnimationRes == R.raw.lottie_profile_writing_outro) {
            // outro
            currentLottieResProgress = (millisSinceLastProfileWritingSocketEvent - 5750) / 500f;
            Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationLoopDebug:      - checkLottieAnimationState() - should show outro - currentLottieResProgress = " + currentLottieResProgress);
            // Outro maps 5750 to 6250 ms onto 0 to 1, so 6000 ms gives 0.5. Resetting
            // nextAnimationRes to 0 means a check past 6250 ms falls through to the end branch.
            currentAnimationRes = R.raw.lottie_profile_writing_outro;
            nextAnimationRes = 0;
        } else {
            // date is too long ago -> no animation!
            Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationLoopDebug:      - checkLottieAnimationState() - date is too long ago -> should NOT show anything. millisSinceLastProfileWritingSocketEvent: " + millisSinceLastProfileWritingSocketEvent);
            // Past the outro window: any loaded composition is cleared and the end is reported
            // through the callback.
            currentAnimationRes = 0;
            nextAnimationRes = 0;
            if (lottieView.getDrawable() instanceof LottieDrawable && ((LottieDrawable) lottieView.getDrawable()).getComposition() != null)
                ((LottieDrawable) lottieView.getDrawable()).clearComposition();
            callback.onWritingAnimationEnded();
            return;
        }

        Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationLoopDebug:      - checkLottieAnimationState() - should start animation");

        // Loads the phase's composition synchronously on the calling thread; if no value results,
        // the previous composition stays, while progress and play still apply.
        LottieResult<LottieComposition> composition = LottieCompositionFactory.fromRawResSync(MainActivity.getInstance(), currentAnimationRes);

        if (composition.getValue() != null) {
            lottieView.setComposition(composition.getValue());
            Logger2.log("ChatviewRedesignedWritingAnimationViewHolder", "writingAnimationLoopDebug:      - checkLottieAnimationState() - duration: " + composition.getValue().getDuration());
        }

        lottieView.setProgress(currentLottieResProgress);
        lottieView.addAnimatorListener(animatorListener);
        lottieView.playAnimation();
    }
}
