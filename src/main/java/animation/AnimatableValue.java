package animation;

import java.util.Collections;
import java.util.List;

import animation.keyframe.Keyframe;

/**
 * An animatable property: its keyframes (K) from which values of type A are animated.
 */
public class AnimatableValue<K, A> {

    protected final List<Keyframe<K>> keyframes;

    public AnimatableValue(List<Keyframe<K>> keyframes) {
        this.keyframes = keyframes == null ? Collections.<Keyframe<K>>emptyList() : keyframes;
    }

    public List<Keyframe<K>> getKeyframes() {
        return keyframes;
    }

    /** A property with at most one keyframe never changes. */
    public boolean isStatic() {
        return keyframes.size() <= 1;
    }
}
