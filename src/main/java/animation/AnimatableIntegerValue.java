package animation;

import java.util.List;

import animation.keyframe.Keyframe;

/** An animatable integer property (opacity in percent). */
public class AnimatableIntegerValue extends AnimatableValue<Integer, Integer> {

    public AnimatableIntegerValue(List<Keyframe<Integer>> keyframes) {
        super(keyframes);
    }
}
