/*
 * Shows up to twelve concentric rings of nearby user profiles around a self circle anchored at the
 * bottom center, and lets the user rotate one ring or zoom across rings by dragging.
 * updateUserProfiles reads the cached profile list, groups it into rings by distance thresholds
 * and hands each RadarCircleView its label and profiles. dispatchDraw then sizes, rotates and
 * shows or hides every ring from zoomValue and rotations on each frame. Touch handling turns a
 * drag into a rotation or a zoom, and on release four reusable animators fling or snap those
 * values to whole steps. Zoom and rotations round-trip through DataCachingManager via saveState
 * and restoreState, and a one-time zoom hint defers profile updates and keeps touch off until it
 * ends.
 */
package app.radar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.SharedPreferencesManager;

import dating.tindoo.app.R;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.util.Logger2;
import app.util.Utils;

public class RadarView extends FrameLayout {
    /**
     * Ring sizes are divided by this factor before layout, and the scale applied in dispatchDraw
     * is multiplied by it again, so the on-screen size is the same either way. A ring laid out at
     * W/10 px and scaled by 10 × targetWidth/W shows targetWidth px, just as it does with factor
     * 1. On API 33 and above, rings are laid out at full size.
     */
    static final float dimensionScale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 1f : 10f;

    /**
     * Distance thresholds, in the units returned by Utils.convertDistanceIfImperial, that each
     * profile's distance is compared against. A ring is labelled with the threshold its profiles
     * fell under, and a profile beyond the last threshold ends the grouping. The count also fixes
     * how many rings are built.
     */
    private final static float[] CIRCLE_DISTANCES = new float[]{5, 10, 15, 20, 25, 40, 55, 70, 85, 100, 200, 300};
    /**
     * As a float this is the largest zoomValue: at 12 every ring from index 0 is eligible to show,
     * and each whole step below 12 hides one more inner ring.
     */
    public static final float circleCount = CIRCLE_DISTANCES.length;

    /**
     * Minimum arc or radial movement, measured from the touch-down point, before a drag is classed
     * as a rotation or a zoom.
     */
    private static final int touchSlop = Utils.dpToPx(8f);
    /**
     * These sizes are static, so every RadarView shares them and each constructor overwrites the
     * values the previous one set.
     */
    private static float screenWidth = 0f;
    private static float circleMaxWidth = 0f;
    /**
     * Replaced by 8dp in the constructor; it is the radial gap added to the self circle width to
     * form ringWidth.
     */
    private static float ringGap = 100f;
    public static float selfCircleWidth = 0f;
    public static float selfCircleBottomMargin = 0f;
    /**
     * Number of ring widths that fit between the self circle and the top of the view, worked out
     * once in dispatchDraw. Zero or below means not yet computed; the touch handlers use it to
     * limit how low zoomValue may go.
     */
    private static float maxRingCount = 0f;

    /**
     * floor(12 − zoomValue) inner rings are hidden, so 12 shows the innermost ring at its base
     * size. ringWidth is the radial step between rings in pixels, and downX/downY hold the
     * gesture's touch-down point.
     */
    private float zoomValue = circleCount, ringWidth = 0f, downX, downY;
    /**
     * selectedCircle is the ring being rotated, or -1 when none; maxCircleIndex is the highest
     * ring that received profiles in the last update.
     */
    private int selectedCircle = -1, activePointerId = 0, maxCircleIndex = 0;
    /**
     * Previous event position plus per-second velocities of zoom (in rings) and rotation (in
     * segments), which feed the release animations.
     */
    private float lastSampleX = 0f, lastSampleY = 0f, lastTouchX = 0f, lastTouchY = 0f, zoomVelocity = 0f, rotationVelocity = 0f;
    /**
     * Float.MAX_VALUE marks the radar center as unknown until dispatchDraw sees a non-zero size.
     */
    private float centerX = Float.MAX_VALUE, centerY = Float.MAX_VALUE;
    /**
     * Holds one rotation per ring, counted in segments of that ring, so rounding a value snaps the
     * ring to a whole segment.
     */
    private float[] rotations;
    private long touchDownTime, lastVelocitySampleTime, lastEventTime;
    /**
     * Each cancelled flag is set by its animator's cancel callback and consumed by the end
     * callback that follows it. A run cancelled by a new touch therefore leaves isRotating and
     * isZooming as they were, while a run that finishes clears them. touchRefused blocks the rest
     * of a gesture whose touch-down was rejected.
     */
    private boolean rotationFlingCancelled = false,
            rotationSnapCancelled = false,
            zoomFlingCancelled = false,
            zoomSnapCancelled = false, isAnimating = false,
            isRotating = false, isZooming = false, isMultiTouch = false,
            needsRecalculation = true, isInteractive = false, isFirstRunAnimating = false,
            hasPendingUpdate = false, pendingProfilesVisible, touchRefused = false;
    /**
     * Created once in the constructor and given new values, duration and interpolator before each
     * start.
     */
    private final ValueAnimator rotationFlingAnimator, rotationSnapInAnimator, zoomFlingAnimator, zoomSnapInAnimator;

    // there are two lists: one with only the userProfiles and one with all profiles, separated by distance circles (CircleView)
    private final ArrayList<UserProfile> userProfiles = new ArrayList<>();
    /**
     * circleLabels, circleProfiles and circleViews are index-aligned, one entry per distance
     * threshold; a null label marks a ring with no profiles assigned.
     */
    private final ArrayList<String> circleLabels;
    private final List<ArrayList<UserProfile>> circleProfiles;
    private final ArrayList<RadarCircleView> circleViews;

    /**
     * Sizes must be computed before initializeRadar, which builds the rings from them, and
     * rotations must exist before restoreState compares its length.
     */
    public RadarView(Context context) {
        super(context);
        circleLabels = new ArrayList<>(CIRCLE_DISTANCES.length);
        circleProfiles = new ArrayList<>(CIRCLE_DISTANCES.length);
        circleViews = new ArrayList<>(CIRCLE_DISTANCES.length);
        Logger2.log("NewRadarView", "radarViewVisibilityDebug:    NewRadarView-constructor");

        // Rings are scaled beyond their layout bounds, so neither this view nor its children clip
        // them.
        setClipToPadding(false);
        setClipChildren(false);

        // Example: on a 1080 px wide screen the self circle is 360 px and circleMaxWidth is 288
        // px; if 8dp is 24 px, ringWidth is 384 px.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        selfCircleWidth = screenWidth / 3f;
        circleMaxWidth = selfCircleWidth * 0.8f;
        ringGap = Utils.dpToPx(8f);
        ringWidth = selfCircleWidth + ringGap;
        // The same bottom margin also places centerY in dispatchDraw, keeping touch geometry
        // aligned with the laid-out rings.
        selfCircleBottomMargin = getResources().getDimension(R.dimen.radar_circle_self_circle_bottom_margin) + Utils.dpToPx(14f);
        needsRecalculation = true;
        // Each ring gets onProfileTapped as its tap callback.
        initializeRadar(this::onProfileTapped);

        /** Rotational fling */
        rotationFlingAnimator = new ValueAnimator();
        // selectedCircle can be -1 or out of range after a reset, so the write is guarded.
        rotationFlingAnimator.addUpdateListener(rotationFlingAnimation -> {
            if(selectedCircle >= 0 && selectedCircle < circleViews.size()){
                rotations[selectedCircle] = (float) rotationFlingAnimation.getAnimatedValue();
                Logger2.log("NewRadarView", "radarViewVisibilityDebug:    _rotationFlingAnimator - invalidate()");
                invalidate();
            }
        });
        // onAnimationEnd also runs after a cancel; only an uncancelled end clears the gesture
        // mode, while both paths clear isAnimating. The other three animators follow the same
        // pattern.
        rotationFlingAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {}
            @Override
            public void onAnimationRepeat(Animator arg0) {}
            @Override
            public void onAnimationCancel(Animator arg0) {
                rotationFlingCancelled = true;
            }
            @Override
            public void onAnimationEnd(Animator arg0) {
                Logger2.log("NewRadarView", "radarAnimationDebug:    _rotationFlingAnimator - onAnimationEnd");
                if(rotationFlingCancelled) {rotationFlingCancelled = false;}
                else {
                    isRotating = false;
                    isZooming = false;
                }
                isAnimating = false;
            }
        });

        /** Rotational snap-in */
        rotationSnapInAnimator = new ValueAnimator();
        rotationSnapInAnimator.addUpdateListener(rotationSnapInAnimation -> {
            if(selectedCircle >= 0 && selectedCircle < circleViews.size()){
                rotations[selectedCircle] = (float) rotationSnapInAnimation.getAnimatedValue();
                Logger2.log("NewRadarView", "radarViewVisibilityDebug:    _rotationSnapInAnimator - invalidate()");
                invalidate();
            }
        });
        rotationSnapInAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {}
            @Override
            public void onAnimationRepeat(Animator arg0) {}
            @Override
            public void onAnimationCancel(Animator arg0) {
                rotationSnapCancelled = true;
            }
            @Override
            public void onAnimationEnd(Animator arg0) {
                Logger2.log("NewRadarView", "radarAnimationDebug:    _rotationSnapInAnimator - onAnimationEnd");
                if(rotationSnapCancelled) {rotationSnapCancelled = false;}
                else {
                    isRotating = false;
                    isZooming = false;
                }
                isAnimating = false;
            }
        });

        /** Zoom fling */
        zoomFlingAnimator = new ValueAnimator();
        // Zoom writes the shared zoomValue and needs no ring index, so there is no bounds check
        // here.
        zoomFlingAnimator.addUpdateListener(zoomFlingAnimation -> {
            zoomValue = (float) zoomFlingAnimation.getAnimatedValue();
            Logger2.log("NewRadarView", "radarViewVisibilityDebug:    _zoomFlingAnimator - invalidate()");
            invalidate();
        });
        zoomFlingAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {}
            @Override
            public void onAnimationRepeat(Animator arg0) {}
            @Override
            public void onAnimationCancel(Animator arg0) {
                zoomFlingCancelled = true;
            }
            @Override
            public void onAnimationEnd(Animator arg0) {
                Logger2.log("NewRadarView", "radarAnimationDebug:    _zoomFlingAnimator - onAnimationEnd");
                if(zoomFlingCancelled) {zoomFlingCancelled = false;}
                else {
                    isRotating = false;
                    isZooming = false;
                }
                isAnimating = false;
            }
        });

        /** Zoom snap-in */
        zoomSnapInAnimator = new ValueAnimator();
        zoomSnapInAnimator.addUpdateListener(zoomSnapInAnimation -> {
            zoomValue = (float) zoomSnapInAnimation.getAnimatedValue();
            Logger2.log("NewRadarView", "radarViewVisibilityDebug:    _zoomSnapInAnimator - invalidate()");
            invalidate();
        });
        zoomSnapInAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {}
            @Override
            public void onAnimationRepeat(Animator arg0) {}
            @Override
            public void onAnimationCancel(Animator arg0) {
                zoomSnapCancelled = true;
            }
            @Override
            public void onAnimationEnd(Animator arg0) {
                Logger2.log("NewRadarView", "radarAnimationDebug:    _zoomSnapInAnimator - onAnimationEnd");
                if(zoomSnapCancelled) {zoomSnapCancelled = false;}
                else {
                    isRotating = false;
                    isZooming = false;
                }
                isAnimating = false;
            }
        });

        // Starts as all zeros; restoreState only adopts a cached array of this same length.
        rotations = new float[CIRCLE_DISTANCES.length];
        restoreState();
    }

    /**
     * Plain Euclidean distance between two points.
     */
    private float distance(float x1, float y1, float x2, float y2) { return (float)Math.sqrt(Math.pow(Math.abs(x1-x2),2.d) + Math.pow(Math.abs(y1-y2),2.d)); }
    private float distanceFromCenter(float x, float y) { return distance(centerX, centerY, x, y); }
    /**
     * Returns the angle of the first point minus that of the second, in radians, around the radar
     * center. atan2 jumps between +π and −π on the left side, so when the raw difference exceeds
     * 180° and the two angles have opposite signs, it is shifted by 2π. For example, 170° and
     * −170° give 340°, corrected to −20°.
     */
    private float rotationAngleDelta(float x1, float y1, float x2, float y2) {
        float gamma1 = angleFromCenter(x1,y1), gamma2 = angleFromCenter(x2, y2);
        float gamma = gamma1 - gamma2;
        if(Math.abs(gamma * (180/Math.PI)) > 180) {
            if((gamma1 >= 0 && gamma2 < 0) || (gamma1 < 0 && gamma2 >= 0)) {
                gamma = gamma > 0 ? gamma - (float) (2 * Math.PI) : gamma + (float) (2 * Math.PI);
                Logger2.log("NewRadarView", "radarRotationCalculationDebug:    calc - recalculated new gamma = "+gamma*(180/Math.PI));
            }
        }
        return gamma;
    }
    /**
     * Maps a point to a ring index: the radial distance past the self circle edge, divided by
     * ringWidth, plus the number of hidden inner rings. Example: with a 360 px self circle and 384
     * px ringWidth, a point 756 px from center gives floor(576/384) = 1; at zoomValue 12 that is
     * ring 1, at 10.4 it is ring 2. The result is capped at circleViews.size() and can be negative
     * inside the self circle, so callers check the range before indexing.
     */
    private int touchedCircleIndex(float x, float y)
    {
        float distanceFromCenter = distanceFromCenter(x,y);

        int firstVisibleCircleIndex = (int) Math.floor(circleCount-zoomValue);
        int middleCircle = (int) Math.floor((distanceFromCenter - selfCircleWidth/2f) / (ringWidth));
        int selectedCircle = Math.min(circleViews.size(), firstVisibleCircleIndex + middleCircle);

        Logger2.log("NewRadarView", "radarAnimationDebug:    calculateTouchedCircleIndex = "+selectedCircle);
        return selectedCircle;
    }
    /**
     * A tap on a ring profile opens the profile only when no rotation, zoom or animation is in
     * progress and the radar has become interactive.
     */
    private void onProfileTapped(String slug, String distance) {
        if (!isRotating && !isZooming && !isAnimating && isInteractive) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            Utils.showUserProfile(slug, distance, true);
        }
    }
    /**
     * zoomValue drives ring sizes in dispatchDraw, so each hint frame only stores it and requests
     * a redraw.
     */
    private void onFirstRunZoomOut(ValueAnimator showAnimation) {
        zoomValue = (float) showAnimation.getAnimatedValue();
        Logger2.log("NewRadarView", "radarFirstRunDebug:    showFirstRunAnimation - onAnimationUpdate _currentZoomValue = " + zoomValue);
        Logger2.log("NewRadarView", "radarViewVisibilityDebug:    showFirstRunAnimation - updateUserProfiles - invalidate()");
        invalidate();
    }
    /**
     * Same as the zoom-out step, for the return leg of the hint.
     */
    private void onFirstRunZoomIn(ValueAnimator showAnimation) {
        zoomValue = (float) showAnimation.getAnimatedValue();
        Logger2.log("NewRadarView", "radarFirstRunDebug:    showFirstRunAnimation - onAnimationUpdate _currentZoomValue = " + zoomValue);
        Logger2.log("NewRadarView", "radarViewVisibilityDebug:    showFirstRunAnimation - updateUserProfiles - invalidate()");
        invalidate();
    }

    /**
     * Builds one RadarCircleView per distance threshold, each sized to the square area its full
     * ring would cover. Each is placed bottom-centered, added beneath the existing children, and
     * left invisible until dispatchDraw decides.
     */
    private void initializeRadar(OnProfileTapListener listener) {
        for (int i = 0; i < CIRCLE_DISTANCES.length; i++) {
            /** Self-circle width + (circle width) * (circle count) */
            float areaWidth = selfCircleWidth + (i+1) * 2 * ringWidth;
            // Example: ring 0 covers 360 + 2·384 = 1128 px and ring 11 covers 360 + 24·384 = 9576
            // px, before the dimensionScale division.
            areaWidth /= dimensionScale;
            float actualCircleWidth = selfCircleWidth;
            float maxCircleWidth = circleMaxWidth / dimensionScale;
            float actualRingWidth = ringWidth / dimensionScale;
            float actualRingGap = ringGap / dimensionScale;

            RadarCircleView circleView = new RadarCircleView(i, actualCircleWidth, maxCircleWidth, actualRingWidth, actualRingGap, areaWidth, listener);

            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(Math.round(areaWidth), Math.round(areaWidth));
            frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            frameLayoutParams.setMargins(0, 0, 0, Math.round(selfCircleBottomMargin));

            circleView.setLayoutParams(frameLayoutParams);

            // prevent outer circle from sliding away from botom view
            float nahDuno = (float) (areaWidth * 0.5);
            nahDuno -= (float) (selfCircleWidth * 0.5);
            // Moves the ring down by half its width minus half the self circle. With bottom
            // gravity and dimensionScale 1, this puts its center level with centerY from
            // dispatchDraw; for ring 0 the shift is (1128 − 360) / 2 = 384 px.
            circleView.setY(nahDuno);
            Logger2.log("NewRadarView", "newRadarDebug:    _initializeRadar() - _selfUserCircleWidth = "+selfCircleWidth);
            Logger2.log("NewRadarView", "newRadarDebug:    _initializeRadar() - maxCircleWidth = "+areaWidth);
            Logger2.log("NewRadarView", "newRadarDebug:    _initializeRadar() - width in pixels = "+circleView.getWidth());
            Logger2.log("NewRadarView", "newRadarDebug:    _initializeRadar() - height in pixels = "+circleView.getHeight());
            circleView.setVisibility(INVISIBLE);

            // The three lists grow together, so index i refers to the same ring in each.
            circleLabels.add(null);
            circleProfiles.add(new ArrayList<>());
            circleViews.add(circleView);
            /** Adds the circle as a subview of the main FrameLayout, below the existing ones */
            addView(circleView, 0);
        }
    }

    /**
     * Angle of a point around the radar center in radians, from −π to π, with y flipped so that
     * counterclockwise on screen is positive.
     */
    private float angleFromCenter(float x, float y) { return (float) Math.atan2(centerY - y, x - centerX); }
    /**
     * Returns the signed chord length between the two points on a circle through the first point,
     * using the law of cosines. Radius 400 px and a 60° delta give sqrt(2·400²·(1 − 0.5)) = 400
     * px. The sign follows the angle delta, and a delta of exactly π short-circuits to the
     * diameter.
     */
    private float arcLengthBetween(float x1, float y1, float x2, float y2) {
        float radius = distanceFromCenter(x1, y1), gamma = rotationAngleDelta(x1,y1,x2,y2);
        if(gamma == Math.PI) return radius * 2;
        else {
            if (gamma > Math.PI) gamma = -1f * (gamma - (float) Math.PI);
            float length = (float) Math.sqrt(2 * Math.pow(radius, 2.d) * (1 - Math.cos(Math.abs(gamma))));
            if (gamma < 0) length *= -1f;
            return length;
        }
    }

    public boolean hasNoProfiles() { return userProfiles.size() <= 0; }
    public boolean isInteractive() { return isInteractive; }

    /**
     * Restores zoom from the cached search radius. Rotations are taken from the cache only when
     * present with one entry per ring; otherwise the current values stay.
     */
    public void restoreState() {
        zoomValue = DataCachingManager.getInstance().getSearchRadius();
        if(DataCachingManager.getInstance().getSearchArea() != null && DataCachingManager.getInstance().getSearchArea().length == rotations.length)
            rotations = DataCachingManager.getInstance().getSearchArea();
    }

    /**
     * Plays the zoom hint animation unless the user has already seen it.
     */
    public void showFirstRunAnimation() {
        Logger2.log("NewRadarView", "radarFirstRunDebug:    showFirstRunAnimation");
        // Runs the hint only while the preference says it has not been seen and no hint is already
        // running. Otherwise it just applies any deferred profile update and enables touch.
        if (!SharedPreferencesManager.getInstance().hasSeenRadarFirstRunAnimation() && !isFirstRunAnimating) {
            isFirstRunAnimating = true;
            /**
             * Zoom out by one circle, then zoom in...
             */
            ValueAnimator zoomOutAnimator = new ValueAnimator();
            // Example: from zoomValue 12 it animates to 11 over 350 ms, then after 150 ms back to
            // 12; with the 1200 ms set delay, the hint ends about 2050 ms after start.
            zoomOutAnimator.setFloatValues(zoomValue, Math.round(zoomValue - 1));
            zoomOutAnimator.setDuration(350);
            zoomOutAnimator.setInterpolator(new AccelerateInterpolator());
            zoomOutAnimator.addUpdateListener(this::onFirstRunZoomOut);

            ValueAnimator zoomInAnimator = new ValueAnimator();
            zoomInAnimator.setFloatValues(Math.round(zoomValue - 1), zoomValue);
            zoomInAnimator.setDuration(350);
            zoomInAnimator.setStartDelay(150);
            zoomInAnimator.setInterpolator(new AccelerateInterpolator());
            zoomInAnimator.addUpdateListener(this::onFirstRunZoomIn);

            AnimatorSet firstRunAnimatorSet = new AnimatorSet();
            firstRunAnimatorSet.setStartDelay(1200);
            firstRunAnimatorSet.playSequentially(zoomOutAnimator, zoomInAnimator);
            firstRunAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // On legacy devices the view draws through a hardware layer only for the
                    // animation's duration.
                    if (Utils.isLegacyDevice()) setLayerType(LAYER_TYPE_HARDWARE, null);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Logger2.log("NewRadarView", "radarFirstRunDebug:    showFirstRunAnimation - onAnimationEnd");
                    if (Utils.isLegacyDevice()) setLayerType(LAYER_TYPE_NONE, null);
                    SharedPreferencesManager.getInstance().setHasSeenRadarFirstRunAnimation(true);

                    // Cleared before replaying the deferred update, since updateUserProfiles would
                    // otherwise defer it again.
                    isFirstRunAnimating = false;
                    if(hasPendingUpdate)
                        updateUserProfiles(pendingProfilesVisible);

                    isInteractive = true;
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    // A cancelled hint runs the same cleanup, so the seen flag is stored and touch
                    // is enabled either way.
                    onAnimationEnd(animation);
                }
            });
            firstRunAnimatorSet.start();
        } else {
            if(hasPendingUpdate) updateUserProfiles(pendingProfilesVisible);
            isInteractive = true;
        }
    }

    /**
     * Calculates the distance ([inner] ring) circle for each profile
     * and assigns it to it`s corresponding ring list in circleProfiles
     */
    public void updateUserProfiles(boolean radarProfilesShouldBeVisible) {
        Logger2.log("NewRadarView", "radarViewVisibilityDebug:    updateUserProfiles - visible = "+radarProfilesShouldBeVisible);
        // While the hint runs, only the latest visibility request is remembered, and it is
        // replayed when the hint ends.
        if(isFirstRunAnimating) {
            hasPendingUpdate = true;
            pendingProfilesVisible = radarProfilesShouldBeVisible;
            return;
        } else hasPendingUpdate = false;

        // nothing to do if the same profiles are already shown
        try {
            // Skips the rebuild when the shown list matches the cached one in order, by slug and
            // avatar URL; when profiles should be hidden, an already empty list counts as
            // unchanged. A null cached list throws on size, is reported, and falls through to the
            // rebuild.
            List<UserProfile> radarProfiles = DataCachingManager.getInstance().getRadarProfiles();
            if (userProfiles.size() == (radarProfilesShouldBeVisible ? radarProfiles.size() : 0)) {
                boolean unchanged = true;
                for (int i = 0; i < userProfiles.size(); i++) {
                    if (!StringUtils.areEqual(userProfiles.get(i).getSlug(), radarProfiles.get(i).getSlug())
                            || !StringUtils.areEqual(userProfiles.get(i).getAvatarImageUrl(), radarProfiles.get(i).getAvatarImageUrl())) {
                        unchanged = false;
                        break;
                    }
                }
                if (unchanged) return;
            }
        } catch (Throwable t) { ErrorReporter.report(t); }

        // The whole radar goes fully transparent, and every ring is reset before regrouping.
        setAlpha(0f);
        needsRecalculation = true;
        maxCircleIndex = 0;
        for (RadarCircleView circle : circleViews) { if(circle != null) circle.reset(); }
        Logger2.log("NewRadarView", "radarViewVisibilityDebug:    updateUserProfiles - circle.clear()");

        // With no cached list, the old groups are left in place and only the zoom is reset below.
        if (DataCachingManager.getInstance().getRadarProfiles() != null) {
            // Clear old data
            Logger2.log("NewRadarView", "radarViewVisibilityDebug:    _allUserProfiles.clear()");
            userProfiles.clear();
            for (int i = 0; i < circleProfiles.size(); i++) {
                circleProfiles.get(i).clear();
                circleLabels.set(i, null);
            }

            if(radarProfilesShouldBeVisible) {
                userProfiles.addAll(DataCachingManager.getInstance().getRadarProfiles());
                Logger2.log("NewRadarView", "radarViewVisibilityDebug:    updateUserProfiles - invalidate() - added "+userProfiles.size());
                invalidate();

                // previousRingIndex is the ring being filled and previousCircleIndex the current
                // threshold. Both only move forward, so a profile closer than one before it lands
                // in the current ring rather than an earlier one.
                int previousRingIndex = 0, ringIndex;
                int previousCircleIndex = 0, circleIndex;

                // Sort profiles into rings
                for (UserProfile tempUser : userProfiles) {
                    Logger2.log("NewRadarView", "radarViewDebug:    updateUserProfiles - iterating through users_list - tempUser = "+tempUser.getUsername()+" - distance = "+ Utils.convertDistanceIfImperial(tempUser.getDistance()));
                    // A ring under six profiles takes the next profile whatever its distance,
                    // advancing the threshold to the first one at or above it and relabelling the
                    // ring. Example with thresholds 5, 10 and 15: distances 3, 4 and 12 all go to
                    // ring 0, whose label ends at 15.
                    if (circleProfiles.get(previousRingIndex).size() < 6) {
                        for (; previousCircleIndex < CIRCLE_DISTANCES.length && CIRCLE_DISTANCES[previousCircleIndex] < Utils.convertDistanceIfImperial(tempUser.getDistance()); previousCircleIndex++);
                        ringIndex = previousRingIndex;
                        circleIndex = previousCircleIndex;
                        // Once a distance passes the last threshold, the loop stops, and this
                        // profile and every later one are left off the radar.
                        if (circleIndex >= CIRCLE_DISTANCES.length) break;
                        if (ringIndex >= circleProfiles.size()) break;
                        circleProfiles.get(ringIndex).add(tempUser);
                        circleLabels.set(ringIndex, Utils.getDistanceString((int) CIRCLE_DISTANCES[circleIndex]));
                    } else if (circleProfiles.get(previousRingIndex).size() >= 12) {
                        previousRingIndex++;
                        do {
                            previousCircleIndex++;
                        } while (previousCircleIndex < CIRCLE_DISTANCES.length && CIRCLE_DISTANCES[previousCircleIndex] < Utils.convertDistanceIfImperial(tempUser.getDistance()));
                        ringIndex = previousRingIndex;
                        circleIndex = previousCircleIndex;
                        if (circleIndex >= CIRCLE_DISTANCES.length) break;
                        if (ringIndex >= circleProfiles.size()) break;
                        circleProfiles.get(ringIndex).add(tempUser);
                        circleLabels.set(ringIndex, Utils.getDistanceString((int) CIRCLE_DISTANCES[circleIndex]));
                    } else {
                        // Between six and eleven profiles, a new ring starts only when the profile
                        // lies beyond the current threshold.
                        if (CIRCLE_DISTANCES[previousCircleIndex] < Utils.convertDistanceIfImperial(tempUser.getDistance())) {
                            previousRingIndex++;
                            do {
                                previousCircleIndex++;
                            } while (previousCircleIndex < CIRCLE_DISTANCES.length && CIRCLE_DISTANCES[previousCircleIndex] < Utils.convertDistanceIfImperial(tempUser.getDistance()));
                            ringIndex = previousRingIndex;
                            circleIndex = previousCircleIndex;
                            if (circleIndex >= CIRCLE_DISTANCES.length) break;
                            if (ringIndex >= circleProfiles.size()) break;
                        } else ringIndex = previousRingIndex;
                        circleProfiles.get(ringIndex).add(tempUser);
                        circleLabels.set(ringIndex, Utils.getDistanceString((int) CIRCLE_DISTANCES[previousCircleIndex]));
                    }
                    // ringIndex grows by at most one per profile, so stepping maxCircleIndex by
                    // one keeps it equal to the highest ring used.
                    if (maxCircleIndex < ringIndex)
                        maxCircleIndex = maxCircleIndex + 1;
                }
                // A last ring with fewer than six profiles is emptied, so dispatchDraw hides it;
                // with only four profiles in total, ring 0 ends up empty and no ring is shown.
                if (previousRingIndex < circleProfiles.size() && circleProfiles.get(previousRingIndex).size() < 6) circleProfiles.get(previousRingIndex).clear();
            }
            // Keeps zoomValue between 12 − (maxCircleIndex + 1) and 12; for example,
            // maxCircleIndex 2 allows values down to 9.
            zoomValue = Math.min(circleCount, Math.max(zoomValue, circleCount - (maxCircleIndex + 1)));

            // Every ring, including empty ones, receives its label and list, so stale content is
            // replaced.
            for (int i = 0; i < circleViews.size(); i++) {
                circleViews.get(i).setProfiles(circleLabels.get(i), circleProfiles.get(i));
                Logger2.log("NewRadarView", "radarViewVisibilityDebug:    updateUserProfiles - circle "+i+" was updated");
            }
            Logger2.log("NewRadarView", "radarViewVisibilityDebug:    updateUserProfiles - radarProfilesShouldBeVisible = "+radarProfilesShouldBeVisible + " | "+"_currentZoomValue = "+zoomValue);

            // After a visible rebuild, the first-run hint is scheduled one second later with touch
            // disabled, unless it was already seen.
            if(radarProfilesShouldBeVisible && zoomValue >= 1.0f) {
                if (SharedPreferencesManager.getInstance().hasSeenRadarFirstRunAnimation()) {
                    Logger2.log("NewRadarView", "radarViewDebug:    updateUserProfiles - should NOT show firstRunAnimation");
                    isInteractive = true;
                } else {
                    Logger2.log("NewRadarView", "radarViewDebug:    updateUserProfiles - should show firstRunAnimation");
                    isInteractive = false;
                    postDelayed(this::showFirstRunAnimation, 1000L);
                }
            } else isInteractive = true;
        }
        else {
            zoomValue = circleCount;
        }
    }

    /**
     * Recomputes every ring's scale, rotation and visibility from zoomValue before the children
     * draw. Changing zoomValue or rotations and calling invalidate is therefore enough to animate
     * the radar.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The center is fixed once the size is known; centerY is the middle of the self circle,
        // above the bottom margin.
        if (centerX == Float.MAX_VALUE && getWidth() > 0) centerX = getWidth() / 2f;
        if (centerY == Float.MAX_VALUE && getHeight() > 0) centerY = getHeight() - selfCircleBottomMargin - (selfCircleWidth * 0.5f);
        // Example: height 2000 px, margin 200 px, self circle 360 px and ringWidth 384 px give
        // floor(1440 / 384) = 3. A zero height gives a negative value, which is recomputed on a
        // later frame.
        if (maxRingCount <= 0) maxRingCount = (float) Math.floor(((float) getHeight() - selfCircleBottomMargin - selfCircleWidth) / ringWidth);
        // Rings below this index are hidden because they are zoomed past.
        int radarCircleMinIndex = (int) Math.floor(circleCount - zoomValue);

        for(int i = 0; i < circleViews.size(); i++) {
            RadarCircleView circle = circleViews.get(i);

            // Full-size width of ring i, shrunk by two ring widths per zoom step below 12. At
            // zoomValue 11, ring 1 gets 360 + 4·384 − 768 = 1128 px, the size ring 0 has at 12.
            float targetWidth = selfCircleWidth + ((i + 1f) * 2f * ringWidth);
            targetWidth -= (circleCount - zoomValue) * (2 * ringWidth);

            targetWidth /= dimensionScale;

            // fall back to the computed circle width while the view is not laid out yet
            float circleWidth = circle.getWidth();
            // The negated comparison also catches NaN. Before layout the ring's width is 0, so
            // circleMaxWidth, or 64dp if that is still unset, stands in.
            if(!(circleWidth > 0)) {
                // The statics are recomputed here if no constructor has set them.
                if (circleMaxWidth <= 0) {
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    screenWidth = displayMetrics.widthPixels;
                    selfCircleWidth = screenWidth / 3f;
                    circleMaxWidth = selfCircleWidth * 0.8f;
                }
                circleWidth = circleMaxWidth;
                if (!(circleWidth > 0)) circleWidth = Utils.dpToPx(64f);
            }

            // Ratio of target width to laid-out width, both already divided by dimensionScale.
            float scaleX = targetWidth / circleWidth;

            // A ring shows only when it lies between the first unhidden ring and maxCircleIndex
            // and holds profiles; all others are set GONE.
            if (i <= maxCircleIndex && i >= radarCircleMinIndex && circleProfiles.size() > i && !circleProfiles.get(i).isEmpty()) {
                if (Math.ceil(zoomValue) != Math.floor(zoomValue)) Math.floor(zoomValue);
                // Multiplying back by dimensionScale makes the displayed size equal targetWidth.
                // updateSubviews receives the unmultiplied ratio together with the ring's
                // rotation.
                float scaleY = dimensionScale * scaleX;
                float alphaValue = 1f;
                circle.updateSubviews(scaleX, alphaValue, scaleY, rotations[i]);
                circle.setScaleX(scaleY);
                circle.setScaleY(scaleY);
                circle.setVisibility(VISIBLE);
            } else circle.setVisibility(GONE);
        }

        if(needsRecalculation) {
            needsRecalculation = false;
        }
        // Children draw only after their scale and visibility are set for this frame.
        super.dispatchDraw(canvas);
    }

    /**
     * Takes over the gesture on release unless the touch was a tap, and on any action other than
     * down, move and up.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Logger2.log("NewRadarView", "touchEspressoTestDebug:    onInterceptTouchEvent");
        // Without profiles, or before the radar is interactive, events pass straight through to
        // the children.
        if(userProfiles.isEmpty() || !isInteractive) {
            Logger2.log("NewRadarView", "touchEspressoTestDebug:    onInterceptTouchEvent - _allUserProfiles.isEmpty()");
            return false;
        }

        boolean shouldIntercept = false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            // Example: on a 1080 px screen, a tap means moving at most 18 px on each axis within
            // 500 ms.
            case MotionEvent.ACTION_UP:
                // a quick release near the touch-down point is left to the children
                if(!(Math.abs(downX - event.getX()) <= (screenWidth / 60f) && Math.abs(downY - event.getY()) <= (screenWidth / 60f) && System.currentTimeMillis() - touchDownTime < 500))
                    shouldIntercept = true;
                break;
            default:
                shouldIntercept = true;
                break;
        }
        Logger2.log("NewRadarView", "touchEspressoTestDebug:    onInterceptTouchEvent - intercepting = "+shouldIntercept);
        // Every event seen here also runs through onTouchEvent, so gesture tracking stays current
        // even for touches a child ends up handling.
        onTouchEvent(event);
        return shouldIntercept;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger2.log("NewRadarView", "touchEspressoTestDebug:    onTouchEvent");
        if(userProfiles.isEmpty() || !isInteractive) {
            return false;
        }
        // After a refused touch-down, the rest of that gesture is ignored until the next down.
        if(touchRefused && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        boolean result = true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Logger2.log("NewRadarView", "touchEspressoTestDebug:    onTouchEvent() - action = ACTION_DOWN - coordinates = "+event.getX()+" | "+event.getY());
                touchRefused = false;
                // A new touch during an animation may only continue it. Touching the spinning
                // ring, or touching anywhere while zooming, cancels all four animators; their
                // cancel flags keep the current mode, so the drag picks up where the fling left
                // off. Any other touch is refused.
                if (isAnimating) {
                    if(isZooming || (isRotating && selectedCircle == touchedCircleIndex(event.getX(), event.getY()))) {
                        rotationFlingAnimator.cancel();
                        rotationSnapInAnimator.cancel();
                        zoomFlingAnimator.cancel();
                        zoomSnapInAnimator.cancel();
                    } else {
                        touchRefused = true;
                        return false;
                    }
                }

                lastVelocitySampleTime = System.currentTimeMillis();
                lastSampleX = event.getX();
                lastSampleY = event.getY();

                lastEventTime = System.currentTimeMillis();
                lastTouchX = event.getX();
                lastTouchY = event.getY();

                // Only moves from this pointer are applied.
                activePointerId = event.getPointerId(event.getActionIndex());
                isMultiTouch = false;
                break;
            // After a second finger lifts, the next move is skipped except for resyncing the last
            // touch position, so the remaining finger's position does not count as a jump.
            case MotionEvent.ACTION_POINTER_UP:
                isMultiTouch = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                isMultiTouch = false;
                break;
            case MotionEvent.ACTION_UP:
                Logger2.log("NewRadarView", "touchEspressoTestDebug:    onTouchEvent() - action = ACTION_UP - coordinates = "+event.getX()+" | "+event.getY());
                // Treats the release as motion under a constant deceleration of 15 zoom steps per
                // second squared: time to stop is t = |v|/15 and distance is |v|·t − 7.5·t².
                // Example: v = 9 gives t = 0.6 s and 2.7 steps.
                if (isZooming) {
                    float timeExponent = Math.abs(zoomVelocity / -15f), accelerationDelta = (-0.5f * 15f) * (float) Math.pow(timeExponent, 2.d);
                    accelerationDelta += Math.abs(zoomVelocity) * timeExponent;
                    if (zoomVelocity < 0) accelerationDelta *= -1f;

                    // lowestZoomValue raises the outward limit by up to the number of rings that
                    // fit on screen.
                    float lowestZoomValue = Math.min(maxRingCount, maxCircleIndex + 1);

                    // A fling that would round past 12, or below the outward limit, is shortened
                    // to end exactly there, with time 2·distance/|v| for a uniform stop. Example:
                    // maxCircleIndex 4 and maxRingCount 3 put the limit at 12 − 5 + 3 = 10.
                    if (Math.round(zoomValue + accelerationDelta) > circleCount) {
                        accelerationDelta = circleCount - zoomValue;
                        timeExponent = Math.abs(2 * accelerationDelta / zoomVelocity);
                    } else if (Math.round(zoomValue + accelerationDelta) < circleCount - (maxCircleIndex + 1) + lowestZoomValue) {
                        accelerationDelta = circleCount - (maxCircleIndex + 1) + lowestZoomValue - zoomValue;
                        timeExponent = Math.abs(2 * accelerationDelta / zoomVelocity);
                    }
                    // A distance rounding to more than one step flings to the rounded target over
                    // t seconds with overshoot, so 2.7 steps rounds to 3 and runs 600 ms. Anything
                    // smaller snaps to the nearest whole zoom in 250 ms.
                    if (Math.abs(Math.round(accelerationDelta)) > 1) {
                        float zoomValueOUTPUT = Math.round(zoomValue + accelerationDelta);

                        isAnimating = true;
                        zoomFlingAnimator.setInterpolator(new OvershootInterpolator());
                        zoomFlingAnimator.setFloatValues(zoomValue, zoomValueOUTPUT);
                        zoomFlingAnimator.setDuration(Math.round(timeExponent * 1000f));
                        zoomFlingAnimator.start();
                    } else {
                        isAnimating = true;
                        zoomSnapInAnimator.setInterpolator(new OvershootInterpolator());
                        zoomSnapInAnimator.setFloatValues(zoomValue, Math.round(zoomValue));
                        zoomSnapInAnimator.setDuration(250);
                        zoomSnapInAnimator.start();
                    }
                } else if(isRotating && selectedCircle >= 0 && selectedCircle < circleViews.size()){
                    float timeExponent = Math.abs(rotationVelocity / -30f), accelerationDelta = (-0.5f * 30f) * (float) Math.pow(timeExponent, 2);
                    accelerationDelta += Math.abs(rotationVelocity) * timeExponent;
                    if (rotationVelocity < 0) accelerationDelta *= -1f;
                    if (Math.abs(Math.round(accelerationDelta)) > 1) {
                        float accelerationValueOUTPUT = Math.round(accelerationDelta + rotations[selectedCircle]);
                        isAnimating = true;
                        rotationFlingAnimator.setInterpolator(new OvershootInterpolator());
                        rotationFlingAnimator.setFloatValues(rotations[selectedCircle], accelerationValueOUTPUT);
                        rotationFlingAnimator.setDuration(Math.round(timeExponent * 1000f));
                        rotationFlingAnimator.start();
                    } else {
                        isAnimating = true;
                        rotationSnapInAnimator.setInterpolator(new OvershootInterpolator());
                        rotationSnapInAnimator.setFloatValues(rotations[selectedCircle], Math.round(rotations[selectedCircle]));
                        rotationSnapInAnimator.setDuration(250);
                        rotationSnapInAnimator.start();
                    }
                }
                // When no animation started, the gesture state is cleared here. Otherwise
                // selectedCircle stays set so the running animator can write to it, and its end
                // callback clears the mode.
                if(!isAnimating) {
                    selectedCircle = -1;
                    isRotating = false;
                    isZooming = false;
                }

                isMultiTouch = false;
                break;
            case MotionEvent.ACTION_MOVE:
                Logger2.log("NewRadarView", "touchEspressoTestDebug:    onTouchEvent() - action = ACTION_MOVE - coordinates = "+event.getX()+" | "+event.getY());
                // Moves are applied only for a single pointer that matches the one last seen.
                if (!isMultiTouch && activePointerId == event.getPointerId(event.getActionIndex())) {
                    if (isRotating && selectedCircle >= 0 && selectedCircle < circleViews.size()) {
                        float gamma = rotationAngleDelta(lastTouchX, lastTouchY, event.getX(), event.getY());
                        // Converts the angle moved since the last event into segments of the
                        // selected ring; the sign is flipped because rotationAngleDelta measures
                        // previous minus current.
                        float calculatedSingleSegmentAngle = gamma / circleViews.get(selectedCircle).getSingleSegmentRotationRadians() * -1f;

                        // Velocity is segments per second, halved and clamped to ±16, and
                        // refreshed only when more than 40 ms have passed since the sample time.
                        // Example: 0.2 segments over 16 ms gives 1000/16·0.2·0.5 = 6.25.
                        if (System.currentTimeMillis() - lastVelocitySampleTime > 40) {
                            rotationVelocity = Math.min(Math.max(-16, 1000f / (float) (System.currentTimeMillis() - lastEventTime) * calculatedSingleSegmentAngle * 0.5f), +16);
                        }
                        float previousRotationInDegrees = rotations[selectedCircle];
                        rotations[selectedCircle] += calculatedSingleSegmentAngle;
                        // A haptic tick fires whenever the rotation crosses to a new nearest whole
                        // segment.
                        if (Math.round(previousRotationInDegrees) != Math.round(rotations[selectedCircle])) {
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    } else if (isZooming) {
                        // Moving away from the center raises zoomValue by the radial change
                        // measured in ring widths: 192 px outward with a 384 px ringWidth adds
                        // 0.5.
                        float _startDistanceFromCenter = distanceFromCenter(lastTouchX, lastTouchY);
                        float _endDistanceFromCenter = distanceFromCenter(event.getX(), event.getY());

                        float differenceBetweenStartDistanceAndEndDistance = _startDistanceFromCenter - _endDistanceFromCenter;
                        float previousZoomValue = zoomValue;

                        float accelerationValue = (differenceBetweenStartDistanceAndEndDistance / ringWidth) * -1f;
                        if (System.currentTimeMillis() - lastVelocitySampleTime > 40) {
                            zoomVelocity = Math.min(Math.max(-16, 1000f / (float) (System.currentTimeMillis() - lastEventTime) * accelerationValue * 0.5f), +16);
                        }

                        float lowestZoomValue = Math.min(maxRingCount, maxCircleIndex + 1);
                        // Allows 0.15 of overscroll past either limit; the snap on release rounds
                        // it back to a whole step.
                        zoomValue = Math.min(circleCount + 0.15f, Math.max(zoomValue + accelerationValue, (circleCount - (maxCircleIndex + 1)) - 0.15f + lowestZoomValue));
                        if (Math.round(previousZoomValue) != Math.round(zoomValue))
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                        Logger2.log("NewRadarView", "touchEspressoTestDebug:    onTouchEvent() - action = ACTION_MOVE - detected _currentTouchIsZoomAction - oldZoomValue = " + previousZoomValue + " - _currentZoomValue = " + zoomValue);
                    } else {
                        // Until a mode is chosen, the drag is compared with the touch-down point.
                        // An arc of at least touchSlop makes it a rotation of the ring under the
                        // down point; otherwise a radial change of at least touchSlop makes it a
                        // zoom. The arc test runs first, so it wins when both pass.
                        if (Math.abs(arcLengthBetween(downX, downY, event.getX(), event.getY())) >= touchSlop) {
                            Logger2.log("NewRadarView", "touchEspressoTestDebug:    onTouchEvent() - action = ACTION_MOVE - detected _currentTouchIsRotationAction");
                            isRotating = true;
                            isZooming = false;
                            selectedCircle = touchedCircleIndex(downX, downY);
                        } else if (Math.abs(distanceFromCenter(downX, downY) - distanceFromCenter(event.getX(), event.getY())) >= touchSlop) {
                            Logger2.log("NewRadarView", "touchEspressoTestDebug:    onTouchEvent() - action = ACTION_MOVE - detected _currentTouchIsZoomAction - _currentZoomValue = " + zoomValue);
                            isRotating = false;
                            isZooming = true;
                        }
                    }
                    Logger2.log("NewRadarView", "radarViewVisibilityDebug:    onTouchEvent() - invalidate");
                    invalidate();
                }
                // Velocity is recomputed on any move more than 40 ms after this sample time, which
                // itself advances only once 50 ms have passed.
                if (System.currentTimeMillis() - lastVelocitySampleTime > 50) {
                    lastVelocitySampleTime = System.currentTimeMillis();
                    lastSampleX = event.getX();
                    lastSampleY = event.getY();
                }
                // The previous position is updated on every move, skipped or not, so each delta
                // spans exactly one event.
                lastEventTime = System.currentTimeMillis();
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                isMultiTouch = false;
                activePointerId = event.getPointerId(event.getActionIndex());
                break;
        }
        return result;
    }

    /**
     * Stores the zoom and per-ring rotations in the cache for restoreState to read back.
     */
    public void saveState() {
        DataCachingManager.getInstance().setSearchArea(zoomValue, rotations);
    }
}
