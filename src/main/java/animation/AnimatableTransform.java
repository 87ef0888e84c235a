/*
 * Holds the animatable parts of a transform: a path value (contentModel), a position, path
 * keyframes, scale, opacity, skew with its angle, rotation and a start opacity, and any of them
 * may be null. The nine-argument constructor sets these parts once, and the no-argument
 * constructor leaves every one of them null. createModel hands the whole object to a new
 * TransformAnimation. createContent returns null, so no drawable content is built from this model.
 * Only the enabled flag can change after construction.
 */
package animation;

import android.graphics.PointF;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.layer.BaseLayer;

import animations.TransformAnimation;
import content.Content;
import model.ContentModel;

public class AnimatableTransform implements ContentModel {

    @Nullable private final AnimatablePathValue contentModel;

    @Nullable private final AnimatableValue<PointF, PointF> position;
    /**
     * Kept alongside position; either may be null, and the constructor does not require exactly
     * one of them.
     */
    @Nullable private final PathKeyframeAnimation pathKeyframes;

    @Nullable private final AnimatableFloatValue scale;

    @Nullable private final AnimatableIntegerValue opacity;

    @Nullable private final AnimatableFloatValue skew;
    @Nullable private final AnimatableFloatValue skewAngle;

    @Nullable private final AnimatableFloatValue rotation;
    @Nullable private final AnimatableFloatValue startOpacity;
    /**
     * Neither constructor sets this, so it starts false until setEnabled is called; it is the only
     * field that is not final.
     */
    private boolean enabled;

    public AnimatableTransform() {
        this(null, null, null, null, null, null, null, null, null);
    }

    public AnimatableTransform(@Nullable AnimatablePathValue contentModel, @Nullable AnimatableValue<PointF, PointF> position, @Nullable PathKeyframeAnimation pathKeyframes, @Nullable AnimatableFloatValue scale, @Nullable AnimatableIntegerValue opacity,
                               @Nullable AnimatableFloatValue skew, @Nullable AnimatableFloatValue skewAngle, @Nullable AnimatableFloatValue rotation, @Nullable AnimatableFloatValue startOpacity) {
        this.contentModel = contentModel;
        this.position = position;
        this.pathKeyframes = pathKeyframes;
        this.scale = scale;
        this.opacity = opacity;
        this.skew = skew;
        this.skewAngle = skewAngle;
        this.rotation = rotation;
        this.startOpacity = startOpacity;
    }

    @Nullable
    @Override
    public Content createContent(LottieDrawable drawable, LottieComposition composition, BaseLayer layer) {
        // Returning null means this model adds no Content to the layer, so callers must handle the
        // null that @Nullable signals.
        return null;
    }

    public TransformAnimation createModel() {
        // Each call builds a separate TransformAnimation around this same model object.
        return new TransformAnimation(this);
    }

    @Nullable
    public AnimatablePathValue getContentModel() {
        return contentModel;
    }

    @Nullable
    public AnimatableFloatValue getSkewAngle() {
        return skewAngle;
    }

    @Nullable
    public AnimatableIntegerValue getOpacity() {
        return opacity;
    }

    @Nullable
    public AnimatableValue<PointF, PointF> getPosition() {
        return position;
    }

    @Nullable
    public AnimatableFloatValue getScale() {
        return scale;
    }

    @Nullable
    public PathKeyframeAnimation getPathKeyframes() {
        return pathKeyframes;
    }

    @Nullable
    public AnimatableFloatValue getRotation() {
        return rotation;
    }

    @Nullable
    public AnimatableFloatValue getStartOpacity() {
        return startOpacity;
    }

    @Nullable
    public AnimatableFloatValue getSkew() {
        return skew;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
