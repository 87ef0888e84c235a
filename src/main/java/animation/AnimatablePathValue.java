package animation;

import android.graphics.PointF;

import java.util.List;

import animation.keyframe.Keyframe;

/** An animatable point that moves along a path (the anchor of a transform). */
public class AnimatablePathValue extends AnimatableValue<PointF, PointF> {

    public AnimatablePathValue(List<Keyframe<PointF>> keyframes) {
        super(keyframes);
    }
}
