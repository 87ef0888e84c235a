package animations;

import animation.AnimatableTransform;

/** Animates the properties of a transform (position, scale, rotation, opacity ...). */
public class TransformAnimation {

    private final AnimatableTransform transform;

    public TransformAnimation(AnimatableTransform transform) {
        this.transform = transform;
    }

    public AnimatableTransform getTransform() {
        return transform;
    }
}
