package animation;

import java.util.List;

import animation.keyframe.Keyframe;

/** An animatable float property (scale, skew, rotation, opacity share). */
public class AnimatableFloatValue extends AnimatableValue<Float, Float> {

    public AnimatableFloatValue(List<Keyframe<Float>> keyframes) {
        super(keyframes);
    }
}
