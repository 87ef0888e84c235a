/*
 * Keyframe animation over ShapeData values: the constructor passes the keyframe list to
 * BaseKeyframeAnimation, and createAnimation wraps that inherited keyframes list in a new
 * PathAnimation on each call.
 */
package animation;

import java.util.List;

import animation.keyframe.Keyframe;
import animation.keyframe.ShapeData;
import animations.BaseAnimation;
import animations.PathAnimation;

public class PathKeyframeAnimation extends BaseKeyframeAnimation<ShapeData, ShapeData> {

    public PathKeyframeAnimation(List<Keyframe<ShapeData>> keyframes) {
        super(keyframes);
    }

    @Override
    public BaseAnimation<ShapeData, ShapeData> createAnimation() {
        return new PathAnimation(keyframes);
    }
}
