/*
 * Turns touch gestures on one card view into a drag that tilts the card. On release it either
 * flings the card off to the left or right, with rotation and fade, or swings it back to zero
 * rotation, reporting each step to a FlingListener. onTouch accumulates horizontal movement into
 * touchX, which drives the rotation; onCardReleased compares the card centre with thresholds
 * derived from the parent width and picks animateSelect or a delayed resetCardViewOnStack. Two
 * AtomicBoolean flags gate this: isAnimationRunning makes onTouch ignore events and blocks a
 * second animation until an end listener clears it, and isVotingLocked, while true, stops a
 * release from flinging or resetting.
 */
package com.lorentzos.flingswipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.concurrent.atomic.AtomicBoolean;

public class FlingCardListener implements View.OnTouchListener {

    /**
     * Card position captured at construction; drag distance for rotation and for click detection
     * is measured from here.
     */
    private final float originX;
    private final float originY;
    /**
     * Sizes are read once in the constructor, so the card and its parent must already be laid out,
     * and later size changes are not seen.
     */
    private final int parentWidth;
    private final FlingListener flingListener;
    private final Object dataObject;
    private final float halfWidth;

    /**
     * Degrees of tilt reached when the card has moved half the parent width, from newRotation =
     * maxRotation * 2 * dx / parentWidth.
     */
    private float maxRotation;
    /**
     * Card position in parent coordinates, with 0 meaning unset: ACTION_DOWN seeds it from the
     * card's X and Y, and each move adds a delta, so a card really sitting at 0 reads as unset.
     */
    private float touchX;
    private float touchY;
    /**
     * Pointer position recorded at ACTION_DOWN in view coordinates; ACTION_MOVE measures dx and dy
     * from it.
     */
    private float lastTouchX;
    private float lastTouchY;
    private int touchSide;
    private final int cardWidth;
    private final int cardHeight;
    /**
     * Starts true; a release only flings or resets once this is false, and a fling from a release
     * sets it back to true.
     */
    public final AtomicBoolean isVotingLocked = new AtomicBoolean(true);
    private final long animDuration;
    /**
     * Package-private so ResetAnimationListener can clear it when the reset rotation ends.
     */
    final AtomicBoolean isAnimationRunning = new AtomicBoolean(false);

    /**
     * Callbacks for one card: onCardSelected fires before a fling animation starts, onRotate on
     * each rotation change, onAnimationFinished and then one exit callback after the fling ends,
     * and onCardClicked on a short tap.
     */
    protected interface FlingListener {

        void onCardSelected(boolean isLeft, boolean notifyFlingListener);

        void onAnimationFinished();
        void onLeftCardExit(Object dataObject);

        void onRightCardExit(Object dataObject);

        void onRotate(float rotation);

        void onCardClicked(Object dataObject);
    }

    /**
     * Minus one means no finger is down, which isTouching reports as false.
     */
    private int activePointerId = -1;
    private final int topSide = 0;
    private final int bottomSide = 1;
    private final Object lock = new Object();
    private float rotationCos;

    {
        rotationCos = (float) Math.cos(Math.toRadians(45));
    }

    private View cardView = null;

    public FlingCardListener(View frame, Object itemAtPosition, float rotation_degrees, long animDuration, FlingListener flingListener) {
        super();
        this.cardView = frame;
        this.originX = frame.getX();
        this.originY = frame.getY();
        this.cardHeight = frame.getHeight();
        this.cardWidth = frame.getWidth();
        this.halfWidth = cardWidth / 2f;
        this.dataObject = itemAtPosition;
        this.parentWidth = ((ViewGroup) frame.getParent()).getWidth();
        this.maxRotation = rotation_degrees;
        this.flingListener = flingListener;
        this.animDuration = animDuration;
    }

    private void onCardRotationUpdate(ValueAnimator animation) {
        if (flingListener != null) {
            flingListener.onRotate(cardView.getRotation());
        }
    }

    private void onResetAnimRotation(ValueAnimator animation){
        if (flingListener != null) {
            flingListener.onRotate(cardView.getRotation());
        }
    }

    /**
     * The parameters are the position saved at release; they are used only when the fields are
     * still zero, so a new drag started within the 100 ms delay wins.
     */
    private void resetCardViewOnStack(float touchX, float touchY) {
        try {
            touchX = this.touchX != 0 ? this.touchX : touchX;
            touchY = this.touchY != 0 ? this.touchY : touchY;
            float absMoveDistanceX = Math.abs(touchX - originX);
            float absMoveDistanceY = Math.abs(touchY - originY);
            Log.d("matchGameDebug", "FlingCardListener - resetCardViewOnStack - abslMoveDistanceX = " + absMoveDistanceX + " ; abslMoveDistanceY = " + absMoveDistanceY + " ; isVotingLocked.get() = " + isVotingLocked.get() + " ; isAnimationRunning.get() = " + isAnimationRunning.get());
            // getAndSet claims the animation flag in one step, so a second reset or fling cannot
            // start until ResetAnimationListener clears it.
            if (!isVotingLocked.get() && !isAnimationRunning.getAndSet(true)) {
                ObjectAnimator rotation = ObjectAnimator.ofFloat(cardView, "rotation", cardView.getRotation(), 0);
                rotation.setDuration(200);
                rotation.setInterpolator(new OvershootInterpolator(1.5f));
                rotation.addUpdateListener(this::onResetAnimRotation);
                rotation.addListener(new ResetAnimationListener(this));
                rotation.start();

                if (cardView.getContext() != null) {
                    float scaledTouchSlop = ViewConfiguration.get(cardView.getContext()).getScaledTouchSlop();
                    // A tap is a release within touch slop on both axes, e.g. origin (40, 100),
                    // release (45, 102), slop 24: distances 5 and 2 are both under 24, so
                    // onCardClicked fires.
                    if (absMoveDistanceX < scaledTouchSlop && absMoveDistanceY < scaledTouchSlop) {
                        Log.d("matchGameDebug", "FlingCardListener - resetCardViewOnStack - onClick triggered");

                        flingListener.onCardClicked(dataObject);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void onSwipeRightRotationUpdate(ValueAnimator animation){
        if (flingListener != null) {
            Log.d("animMatchGameDebug", "FlingCardListener - showFirstRunAnimation - swipeRightAnim - onUpdate - rotation = " +  cardView.getRotation());

            flingListener.onRotate(cardView.getRotation());
        } else {
            Log.d("animMatchGameDebug", "FlingCardListener - showFirstRunAnimation - swipeRightAnim - onUpdate - mFlingListener = null");

        }
    }

    private void onSwipeLeftRotationUpdate(ValueAnimator animation){
        if (flingListener != null) {
            Log.d("animMatchGameDebug", "FlingCardListener - showFirstRunAnimation - swipeLeftAnim - onUpdate - rotation = " +  cardView.getRotation());

            flingListener.onRotate(cardView.getRotation());
        } else {
            Log.d("animMatchGameDebug", "FlingCardListener - showFirstRunAnimation - swipeLeftAnim - onUpdate - mFlingListener = null");

        }
    }

    private void onFirstRunResetRotation(ValueAnimator animation){
        if (flingListener != null) {
            Log.d("animMatchGameDebug", "FlingCardListener - showFirstRunAnimation - resetAnim - onUpdate - rotation = " +  cardView.getRotation());

            flingListener.onRotate(cardView.getRotation());
        } else {
            Log.d("MatchGameDebug", "FlingCardListener - showFirstRunAnimation - resetAnim - onUpdate - mFlingListener = null");
        }
    }


    /**
     * The card centre is touchX plus half the card width; with parentWidth 1080 the threshold is
     * 400, so a 600-wide card at touchX 50 has centre 350 and counts as left.
     */
    private boolean isOverLeftThreshold() {
        return touchX != 0 && touchX < this.parentWidth && (touchX + halfWidth) < getLeftThreshold();
    }

    /**
     * Same test against the right threshold; for parentWidth 1080 that is 680, so centre 700
     * counts as right.
     */
    private boolean isOverRightThreshold() {
        return touchX != 0 && touchX < this.parentWidth && (touchX + halfWidth) > getRightThreshold();
    }

    /**
     * The getAndSet on the lock allows one fling per unlock; while locked, a release past a
     * threshold does nothing at all, not even a reset.
     */
    private void onCardReleased() {
        boolean notifyFlingListener = true;
        if (isOverLeftThreshold()) {
            if (!isVotingLocked.getAndSet(true))
                animateSelect(true, animDuration, notifyFlingListener);
        } else if (isOverRightThreshold()) {
            if (!isVotingLocked.getAndSet(true))
                animateSelect(false, animDuration, notifyFlingListener);
        } else {
            // Copies the position before clearing the fields, so the delayed reset still gets the
            // release point while the next ACTION_DOWN reseeds touchX from the card.
            float touchX = this.touchX;
            float touchY = this.touchY;
            this.touchX = 0;
            this.touchY = 0;
            this.lastTouchX = 0;
            this.lastTouchY = 0;
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted on the main looper with a 100 ms delay, so the reset animation and click
            // callback run on the UI thread.
            handler.postDelayed(() -> resetCardViewOnStack(touchX, touchY), 100);
        }
    }

    /**
     * Starts a right fling from code; it skips the isVotingLocked check and passes false for
     * notifyFlingListener.
     */
    public void swipeRight() {
        boolean notifyFlingListener = false;
        animateSelect(false, animDuration, notifyFlingListener);
    }

    public void swipeLeft() {
        boolean notifyFlingListener = false;
        animateSelect(true, animDuration, notifyFlingListener);
    }

    /**
     * Plays a hint rotation of 0 to 10, 10 to -10 and -10 back to 0 degrees after an 800 ms start
     * delay, lasting about 2200 ms in all. It neither sets nor checks isAnimationRunning, so
     * touches stay live during it. A hardware layer is used only while the set runs, and
     * callback.onFirstRunComplete fires at the end.
     */
    public void animateFirstRun(final SwipeFlingAdapterView.FirstRunCallback callback){

        cardView.setPivotX(cardWidth / 2.0f);
        // A pivot twice the card height below its top makes the rotation swing the card along an
        // arc instead of spinning it in place.
        cardView.setPivotY(cardHeight * 2.0f);

        ObjectAnimator swipeRightAnim = ObjectAnimator.ofFloat(
                this.cardView,
                "rotation",
                0f,
                10f
        );

        swipeRightAnim.setDuration(350);
        swipeRightAnim.setInterpolator(new AccelerateInterpolator());
        swipeRightAnim.addUpdateListener(this::onSwipeRightRotationUpdate);


        ObjectAnimator swipeLeftAnim = ObjectAnimator.ofFloat(
                this.cardView,
                "rotation",
                10f,
                -10f
        );

        swipeLeftAnim.setDuration(400);
        swipeLeftAnim.setStartDelay(150);

        swipeLeftAnim.setInterpolator(new AccelerateInterpolator());
        swipeLeftAnim.addUpdateListener(this::onSwipeLeftRotationUpdate);

        ObjectAnimator resetAnim = ObjectAnimator.ofFloat(
                this.cardView,
                "rotation",
                -10f,
                0
        );
        resetAnim.setDuration(350);
        resetAnim.setStartDelay(150);
        resetAnim.setInterpolator(new AccelerateInterpolator());
        resetAnim.addUpdateListener(this::onFirstRunResetRotation);

        AnimatorSet animSet = new AnimatorSet();
        animSet.setStartDelay(800);

        animSet.playSequentially(
                swipeRightAnim,
                swipeLeftAnim,
                resetAnim
        );
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {

                super.onAnimationCancel(animation);
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                cardView.setLayerType(View.LAYER_TYPE_NONE, null);

                callback.onFirstRunComplete();
            }

            @Override
            public void onAnimationStart(Animator animation) {

                cardView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        });

        animSet.start();

    }


    /**
     * Returns the tracked card position, which reads (0, 0) once a release has cleared it.
     */
    public PointF getPosition() {
        return new PointF(this.touchX, this.touchY);
    }

    public boolean isTouching() {
        return this.activePointerId != -1;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Always returns true so this view keeps receiving the rest of the gesture; while an
        // animation runs, events are consumed but ignored.
        if (!isAnimationRunning.get()) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {

                    // Pivot well below the card so that it swings while being dragged
                    cardView.setPivotX(cardWidth/2.f);
                    cardView.setPivotY(cardHeight*2.0f);


                    float xx = 0;
                    float yy = 0;
                    boolean success = false;
                    //save the ID
                    activePointerId = event.getPointerId(0);

                    try {
                        xx = event.getX(activePointerId);
                        yy = event.getY(activePointerId);
                        success = true;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // If reading the pointer threw, the position fields keep their previous
                    // values.
                    if (success) {
                        lastTouchX = xx;
                        lastTouchY = yy;
                        // Seeds the position only when unset, so a position left by an earlier
                        // touch is kept.
                        if (this.touchX == 0) {
                            this.touchX = cardView.getX();
                        }
                        if (this.touchY == 0) {
                            this.touchY = cardView.getY();
                        }
                        if (yy < cardHeight / 2.0f) {
                            touchSide = topSide;
                        } else {
                            touchSide = bottomSide;
                        }
                    }

                    // Stops the parent from taking over the gesture while the card is dragged.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;

                case MotionEvent.ACTION_POINTER_UP: {

                    // extract the index of the pointer that left the touch sensor
                    final int pointerIndex = (event.getAction() &
                            MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

                    final int pointerId = event.getPointerId(pointerIndex);

                    // For example, action 0x0106 is ACTION_POINTER_UP for pointer index 1; if that
                    // pointer was the tracked one, tracking moves to index 0.
                    if (pointerId == activePointerId) {
                        // this was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(newPointerIndex);
                    }

                }
                break;

                // ACTION_UP decides between fling and reset; ACTION_CANCEL only clears the
                // pointer, so the card keeps its current rotation.
                case MotionEvent.ACTION_UP:
                    activePointerId = -1;
                    onCardReleased();
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                case MotionEvent.ACTION_CANCEL: {
                    activePointerId = -1;
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;

                case MotionEvent.ACTION_MOVE:

                    // Find the index of the active pointer and fetch its position
                    final int pointerIndex = event.findPointerIndex(activePointerId);
                    // A move whose pointer index cannot be read is skipped, leaving the rotation
                    // unchanged.
                    try {
                        final float xMove = event.getX(pointerIndex);
                        final float yMove = event.getY(pointerIndex);

                        // Calculate the distance moved
                        final float dx = xMove - lastTouchX;
                        final float dy = yMove - lastTouchY;

                        // Accumulate the moved distance
                        this.touchX += dx;
                        this.touchY += dy;

                        float moveDistanceX = this.touchX - originX;
                        // E.g. maxRotation 15, parentWidth 1000, card moved 250 px right: 15 * 2 *
                        // 250 / 1000 = 7.5 degrees; a move to the left gives a negative angle.
                        final float newRotation = maxRotation * 2 * (moveDistanceX) / parentWidth;
                        cardView.setRotation(newRotation);
                        flingListener.onRotate(newRotation);

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }
        return true;
    }

    public float getLeftThreshold() {
        // With parentWidth 1080 this gives 400; getRightThreshold mirrors it at 680.
        return parentWidth / 2.7f;
    }

    /**
     * At most one fling runs at a time because of getAndSet. The listener is told first, then the
     * card rotates to -25 or 25 degrees and fades from alpha 1 to 0 over duration after a 100 ms
     * delay. At the end the pivot goes back to the card centre, onAnimationFinished and one exit
     * callback fire, and the flag is cleared even without a listener.
     */
    public void animateSelect(final boolean isLeft, final long duration, boolean notifyFlingListener) {

        Log.d("matchGameDebug     :", "onSelected() - isLeft = " + isLeft + " ; isAnimationRunning.get() = " + isAnimationRunning.get());
        if (!isAnimationRunning.getAndSet(true)) {

            if (flingListener != null) {
                flingListener.onCardSelected(isLeft, notifyFlingListener);
            }

            float newRotation = isLeft ? -25f : 25f;

            cardView.setPivotX(this.cardWidth / 2.0f);
            cardView.setPivotY(this.cardHeight * 2.0f);

            // Cancels any property animation already on the card so it does not fight this
            // animator over rotation or alpha.
            cardView.animate().cancel();


            PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofFloat("rotation", cardView.getRotation(), newRotation);
            PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);



            ObjectAnimator obj = ObjectAnimator.ofPropertyValuesHolder(cardView, pvhRotation, pvhAlpha);

            obj.setStartDelay(100);
            obj.setDuration(duration);
            obj.setInterpolator(new AccelerateInterpolator());
            obj.addUpdateListener(this::onCardRotationUpdate);
            obj.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    // The framework calls onAnimationEnd after a cancel, so the callbacks run and
                    // the flag is cleared there, once.
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (flingListener != null) {
                        cardView.setPivotX(cardWidth / 2.0f);
                        cardView.setPivotY(cardHeight / 2.0f);

                        flingListener.onAnimationFinished();

                        if (isLeft) {
                            flingListener.onLeftCardExit(dataObject);
                        } else {
                            flingListener.onRightCardExit(dataObject);
                        }
                    }

                    isAnimationRunning.set(false);
                }
            });
            obj.start();
        }
    }

    public float getRightThreshold() {
        return parentWidth - (parentWidth / 2.7f);
    }

}
