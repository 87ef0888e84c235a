/*
 * Holds the ShapeData keyframes of an outline animation next to the clamped 0 to 1 progress it
 * inherits from BaseAnimation; getKeyframes returns the list as it was passed in.
 */
package animations;

import java.util.List;

import animation.keyframe.Keyframe;
import animation.keyframe.ShapeData;

/** Animates a shape outline through its keyframes. */
public class PathAnimation extends BaseAnimation<ShapeData, ShapeData> {

    private final List<Keyframe<ShapeData>> keyframes;

    public PathAnimation(List<Keyframe<ShapeData>> keyframes) {
        this.keyframes = keyframes;
    }

    public List<Keyframe<ShapeData>> getKeyframes() {
        return keyframes;
    }
}
