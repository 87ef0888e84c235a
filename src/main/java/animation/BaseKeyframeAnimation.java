package animation;

import java.util.List;

import animation.keyframe.Keyframe;
import animations.BaseAnimation;

/**
 * Keyframes of type K from which an animation producing values of type A is created.
 */
public abstract class BaseKeyframeAnimation<K, A> {

    protected final List<Keyframe<K>> keyframes;

    public BaseKeyframeAnimation(List<Keyframe<K>> keyframes) {
        this.keyframes = keyframes;
    }

    public abstract BaseAnimation<K, A> createAnimation();
}
