package animations;

/**
 * A running animation from keyframe values of type K to values of type A.
 */
public abstract class BaseAnimation<K, A> {

    private float progress;

    public float getProgress() {
        return progress;
    }

    /** Progress from 0 to 1. */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
    }
}
