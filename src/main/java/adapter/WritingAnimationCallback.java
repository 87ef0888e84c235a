package adapter;

/**
 * Told by WritingAnimationViewHolder when the writing indicator's animation has run out
 * (outro played or no writing event seen for too long).
 */
public interface WritingAnimationCallback {
    void onWritingAnimationEnded();
}
