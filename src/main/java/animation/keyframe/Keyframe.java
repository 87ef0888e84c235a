/*
 * Holds one segment of an animated property: a start and end value, the frames it covers, and
 * optional easing, either one shared interpolator or separate x and y ones. getStartProgress and
 * getEndProgress turn the frame range into fractions of the composition's length, and
 * isProgressInRange compares an overall 0–1 progress against those fractions. Progress and the
 * unboxed start and end numbers are computed on first request and then cached. A keyframe without
 * a composition always reports the full 0–1 range.
 */
package animation.keyframe;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import androidx.annotation.FloatRange;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieComposition;

/**
 * A data class wrapper around a single part of an animation.
 */
public class Keyframe<T> {
	/**
	 * When null, the progress getters skip any frame math and return 0 and 1.
	 */
	@Nullable private final LottieComposition composition;
	@Nullable public final T startValue;
	@Nullable
	public T endValue;
	@Nullable public final Interpolator interpolator;
	@Nullable public final Interpolator xInterpolator;
	@Nullable public final Interpolator yInterpolator;
	/**
	 * Animation start frame.
	 */
	public final float startFrame;
	/**
	 * Null makes the segment run to the end of the composition, giving an end progress of 1.
	 */
	@Nullable public Float endFrame;

	/**
	 * These four values are markers meaning the matching cache has not been filled yet; each
	 * getter compares its field against its marker before unboxing.
	 */
	private float startValueFloatCache = -3987645.8f;
	private float endValueFloatCache = -3987645.8f;
	private int startValueIntCache = 784923401;
	private int endValueIntCache = 784923401;


	/**
	 * Float.MIN_VALUE marks both progress caches as not yet computed.
	 */
	private float startProgressCache = Float.MIN_VALUE;
	private float endProgressCache = Float.MIN_VALUE;

	public PointF startPoint = null;
	public PointF endPoint = null;

	public Keyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
			@Nullable Interpolator interpolator, float startFrame, @Nullable Float endFrame) {
		this.composition = composition;
		this.startValue = startValue;
		this.endValue = endValue;
		this.interpolator = interpolator;
		xInterpolator = null;
		yInterpolator = null;
		this.startFrame = startFrame;
		this.endFrame = endFrame;
	}

	public Keyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
			@Nullable Interpolator xInterpolator, @Nullable Interpolator yInterpolator,
			float startFrame, @Nullable Float endFrame) {
		this.composition = composition;
		this.startValue = startValue;
		this.endValue = endValue;
		interpolator = null;
		this.xInterpolator = xInterpolator;
		this.yInterpolator = yInterpolator;
		this.startFrame = startFrame;
		this.endFrame = endFrame;
	}

	protected Keyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
			@Nullable Interpolator interpolator, @Nullable Interpolator xInterpolator,
			@Nullable Interpolator yInterpolator, float startFrame, @Nullable Float endFrame) {
		this.composition = composition;
		this.startValue = startValue;
		this.endValue = endValue;
		this.interpolator = interpolator;
		this.xInterpolator = xInterpolator;
		this.yInterpolator = yInterpolator;
		this.startFrame = startFrame;
		this.endFrame = endFrame;
	}

    /**
     * Builds a constant keyframe: start and end hold the same value and the frame range spans the
     * whole float range. With no composition, its progress range is 0 to 1.
     */
    public Keyframe(T value) {
        this.composition = null;
        this.startValue = value;
        this.endValue = value;
        interpolator = null;
        xInterpolator = null;
        yInterpolator = null;
        startFrame = Float.MIN_VALUE;
        endFrame = Float.MAX_VALUE;
    }

	/**
	 * Reached only through createKeyframe.
	 */
	private Keyframe(T startValue, T endValue) {
		this.composition = null;
		this.startValue = startValue;
		this.endValue = endValue;
		interpolator = null;
		xInterpolator = null;
		yInterpolator = null;
		startFrame = Float.MIN_VALUE;
		endFrame = Float.MAX_VALUE;
	}

	/**
	 * The range is half-open. With a start of 0.25 and an end of 0.5, a progress of 0.5 is outside
	 * this keyframe and belongs to the one that starts there.
	 */
	public boolean isProgressInRange(@FloatRange(from = 0f, to = 1f) float progress) {
		return progress >= getStartProgress() && progress < getEndProgress();
	}

	/**
	 * Uses none of this instance's fields; the result has no composition or interpolators and
	 * spans progress 0 to 1.
	 */
	public Keyframe<T> createKeyframe(T start, T end) {
		return new Keyframe<>(start, end);
	}

	/**
	 * Whether no interpolator is set.
	 */
	public boolean hasNoInterpolators() {
		return interpolator == null && xInterpolator == null && yInterpolator == null;
	}

	public float getStartProgress() {
		if (composition == null) {
			return 0f;
		}
		if (startProgressCache == Float.MIN_VALUE) {
			// Worked example: a composition starting at frame 0 and lasting 100 frames, with
			// startFrame 25, gives (25 - 0) / 100 = 0.25.
			startProgressCache = (startFrame - composition.getStartFrame())
					/ composition.getDurationFrames();
		}
		return startProgressCache;
	}

	public float getEndProgress() {
		if (composition == null) {
			return 1f;
		}
		if (endProgressCache == Float.MIN_VALUE) {
			if (endFrame == null) {
				endProgressCache = 1f;
			} else {
				// The end is built as start progress plus frame span. With startFrame 25, endFrame
				// 50 and 100 duration frames, this gives 0.25 + 25 / 100 = 0.5.
				float startProgress = getStartProgress();
				float frameRange = endFrame - startFrame;
				float progressRange = frameRange / composition.getDurationFrames();
				endProgressCache = startProgress + progressRange;
			}
		}
		return endProgressCache;
	}

	@Override public String toString() {
		return "Keyframe{" + "startValue=" + startValue +
				", endValue=" + endValue +
				", startFrame=" + startFrame +
				", endFrame=" + endFrame +
				", interpolator=" + interpolator +
				'}';
	}

	/**
	 * The cast and unboxing need T to be Float. Any other type throws ClassCastException, and a
	 * null startValue throws NullPointerException.
	 */
	public float getStartValueFloat() {
		if (startValueFloatCache == -3987645.8f) {
			startValueFloatCache = (Float) startValue;
		}
		return startValueFloatCache;
	}

	public float getEndValueFloat() {
		if (endValueFloatCache == -3987645.8f) {
			endValueFloatCache = (Float) endValue;
		}
		return endValueFloatCache;
	}

	/**
	 * Same pattern as the float getters, but T must be Integer here.
	 */
	public int getStartValueInt() {
		if (startValueIntCache == 784923401) {
			startValueIntCache = (Integer) startValue;
		}
		return startValueIntCache;
	}

	public int getEndValueInt() {
		if (endValueIntCache == 784923401) {
			endValueIntCache = (Integer) endValue;
		}
		return endValueIntCache;
	}
}
