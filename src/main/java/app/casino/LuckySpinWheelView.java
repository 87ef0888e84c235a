/*
 * Draws a lucky-spin wheel as a ConstraintLayout that holds a background image and a container of
 * twelve icons set around a circle. Nothing is built in the constructor. The first onDraw, when
 * the view's size is known, runs initializeWheel once, which sizes and places every icon from the
 * view's height. Each slot has a value icon and a bonus overlay stacked at the same point, and
 * only the overlays are kept in iconViews. b and c turn a wheel angle in degrees into a slot
 * index, then show that slot's overlay or fade it out.
 */
package app.casino;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.myapp.MainActivity;

import dating.tindoo.app.R;

import app.util.Logger2;

public class LuckySpinWheelView extends ConstraintLayout {

    private float centerX;
    private float centerY;
    private float spinningWheelIconsPositionRadius;
    private float spinningWheelIconsWidth;

    private final ImageView circleBackgroundView;

    /**
     * Slot order, clockwise from 12 o'clock; slot i is drawn at startAngleOffset + i *
     * anglePerItem. The array's length sets the slot count for both the layout and the
     * degree-to-index maths in b and c.
     */
    private final int[] wheelIconResIds = {
            R.drawable.ic_lucky_spin_3,  // 3
            R.drawable.ic_lucky_spin_0,  // 0
            R.drawable.ic_lucky_spin_60,  // 60
            R.drawable.ic_lucky_spin_6,  // 6
            R.drawable.ic_lucky_spin_3,  // 3
            R.drawable.ic_lucky_spin_300,  // 300
            R.drawable.ic_lucky_spin_0,  // 0
            R.drawable.ic_lucky_spin_10,  // 10
            R.drawable.ic_lucky_spin_120,  // 120
            R.drawable.ic_lucky_spin_3,  // 3
            R.drawable.ic_lucky_spin_0,  // 0
            R.drawable.ic_lucky_spin_999,  // 999
    };

    private final FrameLayout iconContainer;

    /**
     * Holds only the bonus overlays. Its entries stay null until initializeWheel runs, so b and c
     * need the first draw to have happened.
     */
    private ImageView[] iconViews = new ImageView[wheelIconResIds.length];

    /**
     * 360 / length is integer division done before the radian conversion. With twelve entries it
     * is exactly 30 degrees, about 0.5236 rad.
     */
    private final float anglePerItem = (float) ((360 / wheelIconResIds.length) * Math.PI / 180); // Radians per item

    /**
     * Screen y grows downward, so 3π/2 gives cos 0 and sin -1, the point straight above the
     * centre. Growing angles then move clockwise, which puts slot 3 at 3 o'clock.
     */
    private final float startAngleOffset = (float) (3 * Math.PI / 2); // Start from 12 o'clock position
    private boolean enabled = true;
    boolean lastGameWasFreeGame = false;

    /**
     * Set at the end of initializeWheel, so onDraw builds the wheel only once.
     */
    private boolean initialized = false;

    public LuckySpinWheelView(Context context) {
        super(context);
        // A ViewGroup skips onDraw unless this flag is cleared, and onDraw is what triggers
        // initializeWheel.
        setWillNotDraw(false); // enable drawing
        setClipToPadding(false);
        setClipChildren(false);
        // 1. Circle Background
        circleBackgroundView = new ImageView(getContext());

        // 2. Icon Container (inside circle)
        iconContainer = new FrameLayout(getContext());
    }

    private void initializeWheel() {
        Logger2.debug("LuckySpinWheel", "luckySpinDebugInitialize:    _initialize() - getWidth = " + getWidth() + " | getHeight = " + getHeight());
        Logger2.debug("LuckySpinWheel", "luckySpinDebugInitialize:    _initialize() - circleBackgroundView.getWidth = " + circleBackgroundView.getWidth() + " | circleBackgroundView.getHeight = " + circleBackgroundView.getHeight());

        // Runs from onDraw, after layout, so getWidth and getHeight hold real sizes here rather
        // than 0.
        centerX = getWidth() / 2f;
        centerY = getHeight() / 2f;

        // Both distances scale with height only. For a 1000 × 1000 view: centre (500, 500), radius
        // 380, icon side 200.
        spinningWheelIconsPositionRadius = getHeight() * 0.38f;
        spinningWheelIconsWidth = getHeight() * 0.2f;


        Logger2.debug("LuckySpinWheel", "luckySpinDebugInitialize:    _initialize() - centerX = " + centerX + " | centerY = " + centerY
                + " | spinningWheelIconsPositionRadius = " + spinningWheelIconsPositionRadius + " | spinningWheelIconsWidth = " + spinningWheelIconsWidth);

        // 1. Circle Layout
        circleBackgroundView.setImageResource(R.drawable.lucky_spin_wheel_background);

        // 0×0 with all four parent constraints means match-constraint, so both layers fill this
        // view. Each layer gets its own copy of the params, and params that already exist are left
        // as they are.
        if (circleBackgroundView.getLayoutParams() == null || iconContainer.getLayoutParams() == null) {
            ConstraintLayout.LayoutParams circleParams = new ConstraintLayout.LayoutParams(
                    0,
                    0
            );
            circleParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            circleParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            circleParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            circleParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            if (circleBackgroundView.getLayoutParams() == null)
                circleBackgroundView.setLayoutParams(circleParams);
            if (iconContainer.getLayoutParams() == null) {
                // The params copy constructor shares the solver widget, so the icon layer gets
                // params of its own.
                ConstraintLayout.LayoutParams iconParams = new ConstraintLayout.LayoutParams(0, 0);
                iconParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                iconParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                iconParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                iconParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                iconContainer.setLayoutParams(iconParams);
            }
        }

        // 2. Positioned Icons
        for (int i = 0; i < wheelIconResIds.length; i++) {
            if (getContext() != null) {
                ImageView iconView = new ImageView(MainActivity.getInstance());
                ImageView iconBonusView = new ImageView(MainActivity.getInstance());
                // Only the overlay is kept. Afterwards the value icon can only be reached as a
                // child of iconContainer.
                iconViews[i] = iconBonusView;
                if (iconView.getLayoutParams() == null)
                    iconView.setLayoutParams(new ConstraintLayout.LayoutParams(Math.round(spinningWheelIconsWidth), Math.round(spinningWheelIconsWidth)));
                if (iconBonusView.getLayoutParams() == null)
                    iconBonusView.setLayoutParams(new ConstraintLayout.LayoutParams(Math.round(spinningWheelIconsWidth), Math.round(spinningWheelIconsWidth)));
                iconView.setImageResource(this.wheelIconResIds[i]);
                iconBonusView.setImageResource(R.drawable.ic_lucky_spin_bonus);
                iconContainer.removeView(iconView);
                // The overlay is added after the value icon, so it draws on top once it is made
                // visible.
                iconContainer.addView(iconView);
                iconContainer.removeView(iconBonusView);
                iconContainer.addView(iconBonusView);

                // Calculate position along the circle
                float angle = startAngleOffset + (i * anglePerItem);
                float x = (float) (centerX + spinningWheelIconsPositionRadius * Math.cos(angle));
                float y = (float) (centerY + spinningWheelIconsPositionRadius * Math.sin(angle));

                // Turns each icon so its top faces away from the centre. Slot 0 gets 360°
                // (upright), and slot 3 gets 450°, which is 90° clockwise, facing right.
                float iconRotation = 90 + (float) (angle * (180 / Math.PI));

                iconView.setRotation(iconRotation);
                iconBonusView.setRotation(iconRotation);

                Logger2.debug("LuckySpinWheel", "luckySpinDebugInitialize:    _initialize() - position for item " + i + ": posX = " + x + " | posY = " + y);

                // setX and setY place the top-left corner, so half the icon side is subtracted. In
                // the 1000 × 1000 example, slot 0's point (500, 120) becomes corner (400, 20).
                iconView.setX(x - (spinningWheelIconsWidth / 2f));
                iconView.setY(y - (spinningWheelIconsWidth / 2f));
                iconBonusView.setX(x - (spinningWheelIconsWidth / 2f));
                iconBonusView.setY(y - (spinningWheelIconsWidth / 2f));
                iconBonusView.setVisibility(GONE);
            }
        }

        setVisibility(VISIBLE);

        // addView throws if the child already has a parent, so each layer is removed first. Adding
        // the background before the icon container puts the icons above it in drawing order.
        this.removeView(circleBackgroundView);
        this.addView(circleBackgroundView);

        this.removeView(iconContainer);
        this.addView(iconContainer);

        initialized = true;
        this.invalidate();
    }

    public void b(float degrees) {
        // Sets the flag read by getLastGameWasFreeGame; c does not reset it.
        lastGameWasFreeGame = true;
        float adjustedDegrees = degrees;
        // Picks the slot 360 - degrees clockwise from the top item. 0 is special-cased because 360
        // / 30 would give index 12, one past the end.
        if (adjustedDegrees != 0) adjustedDegrees = 360f - adjustedDegrees;
        else adjustedDegrees = 0;
        // With twelve slots, degrees 90 gives 270 / 30 = index 9, and degrees 0.5 gives 359.5 /
        // 30, truncated to 11. Degrees outside 0..360 can give an index outside the array.
        int index = (int) (adjustedDegrees / (360f / iconViews.length));
        iconViews[index].setVisibility(VISIBLE);
        iconViews[index].requestLayout();
        Logger2.debug("LuckySpinWheel", "luckySpinBonusDebug:    fadeInBonusIvForDegrees() + made visible index " + index);
    }

    public void c(float degrees, long duration) {
        float adjustedDegrees = degrees;
        if (adjustedDegrees != 0) adjustedDegrees = 360f - adjustedDegrees;
        else adjustedDegrees = 0;
        // Uses the same mapping as b, so calling c with the degrees given to b fades the overlay
        // that b showed.
        int index = (int) (adjustedDegrees / (360f / iconViews.length));
        iconViews[index].animate().alpha(0f).setDuration(duration).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                Logger2.debug("LuckySpinWheel", "luckySpinBonusDebug:    fadeOutBonusIvForDegrees() + made invisible index " + index);
                // Hiding the overlay and restoring full alpha at the end lets a later b show it
                // fully opaque again.
                iconViews[index].setVisibility(GONE);
                iconViews[index].setAlpha(1f);
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {

            }
        }).start();
    }

    public boolean getLastGameWasFreeGame() {
        return lastGameWasFreeGame;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (!initialized) initializeWheel();
    }
}
