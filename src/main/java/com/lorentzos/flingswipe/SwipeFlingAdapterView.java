/*
 * Shows an adapter's first items as a stack of cards and turns the top card into a swipeable one.
 * A data change or a new adapter requests a layout, and onLayout rebuilds the children from the
 * adapter. It keeps the top card's view when that card is still on top and lays new cards under
 * it. setTopView attaches a FlingCardListener to the top card, and that listener's callbacks are
 * forwarded to the e and d_2 listeners. After each layout the e listener hears d when few items
 * remain.
 */
package com.lorentzos.flingswipe;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * Stack of cards from an adapter: the item at adapter position 0 is the top card, the next ones lie
 * under it. The top card gets a FlingCardListener, and the listeners here hear of its selection,
 * exit, rotation and click.
 */
public class SwipeFlingAdapterView extends AdapterView<Adapter> {

    /**
     * At most this many cards are built, even when the adapter holds more.
     */
    private static final int MAX_VISIBLE = 4;
    /**
     * Passed to each new FlingCardListener.
     */
    private static final float ROTATION_DEGREES = 15f;

    private Adapter adapter;
    /**
     * Both data events only request a layout; onLayout then reads the adapter afresh.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };
    private e flingListener;
    private d_2 onItemClickListener;
    private FlingCardListener flingCardListener;
    private View activeCard;
    /**
     * Child index of the top card. Each card is added at child index 0, so adapter position 0 ends
     * last and is drawn on top. Example: 5 items, none GONE: positions 0 to 3 are added, position
     * 0 sits at index 3, and this holds 3.
     */
    private int lastObjectInStack;
    /**
     * d is called after every layout while the adapter count is at or below this value, the
     * default being 6.
     */
    private int minAdapterStack = 6;
    /**
     * Read only when setTopView creates a listener, so a change affects the next top card, not the
     * current one.
     */
    private long cardTransitionTime = 200L;
    private boolean useAlternativeAnimation;
    private boolean alwaysUseMaxSpamDelay;
    /**
     * True while onLayout adds and removes children, so that requestLayout does not schedule
     * another layout pass meanwhile.
     */
    private boolean inLayout;

    /** Listener for the cards of the stack. */
    public interface e {
        /** A card was selected, to the left or right; showLottie asks for the like/dislike animation. */
        void a(boolean selectedLeft, boolean showLottie);

        /** The top card left to the right. */
        void b(Object dataObject);

        /** The top card is gone: the first object is to be removed from the adapter. */
        void c();

        /** The adapter holds no more than the minimum stack. */
        void d(int itemsInAdapter);

        /** The top card left to the left. */
        void e(Object dataObject);

        void onRotate(float rotationAmount);
    }

    /** Click on the top card. */
    public interface d_2 {
        void a(int itemPosition, Object dataObject);
    }

    /** Told when the first-run hint animation of the top card is over. */
    public interface FirstRunCallback {
        void onFirstRunComplete();
    }

    public SwipeFlingAdapterView(Context context) {
        super(context);
    }

    public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeFlingAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFlingListener(e flingListener) {
        this.flingListener = flingListener;
    }

    public void setOnItemClickListener(d_2 onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setMinStackInAdapter(int minAdapterStack) {
        this.minAdapterStack = minAdapterStack;
    }

    public void setCardTransitionTime(long cardTransitionTime) {
        this.cardTransitionTime = cardTransitionTime;
    }

    public void setUseAlternativeAnimation(boolean useAlternativeAnimation) {
        this.useAlternativeAnimation = useAlternativeAnimation;
    }

    public void setAlwaysUseMaxSpamDelay(boolean alwaysUseMaxSpamDelay) {
        this.alwaysUseMaxSpamDelay = alwaysUseMaxSpamDelay;
    }

    public FlingCardListener getTopCardListener() {
        return flingCardListener;
    }

    /** The card under the top card, or null when there is none. */
    public View getItemBehindSelectedView() {
        // Index lastObjectInStack - 1 is the card added just before the top one, which is adapter
        // position 1 when no view was GONE.
        return lastObjectInStack > 0 ? getChildAt(lastObjectInStack - 1) : null;
    }

    /**
     * Plays the first-run hint on the top card, then tells the callback. Without a top card the
     * callback is told at once.
     */
    public void s(FirstRunCallback callback) {
        // flingCardListener is null only before the first top card exists or after the adapter
        // became empty.
        if (flingCardListener != null) {
            flingCardListener.animateFirstRun(callback);
        } else {
            callback.onFirstRunComplete();
        }
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering the old adapter stops its changes from requesting layouts of this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return activeCard;
    }

    @Override
    public void setSelection(int position) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void requestLayout() {
        if (!inLayout) {
            super.requestLayout();
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Lets XML attributes fill in the gravity and margins that makeAndAddView reads.
        return new FrameLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        // Set before any child changes, so the addViewInLayout and removeViewsInLayout calls below
        // cannot loop back into a new layout.
        inLayout = true;
        final int adapterCount = adapter.getCount();
        if (adapterCount == 0) {
            // An empty adapter also drops the listener, so s() then calls its callback at once.
            removeAllViewsInLayout();
            activeCard = null;
            flingCardListener = null;
        } else {
            View topCard = getChildAt(lastObjectInStack);
            // A card still on top keeps its view and listener; only the cards under it are laid
            // anew.
            if (activeCard != null && topCard != null && topCard == activeCard) {
                // Removes every child below the top card, which leaves it at index 0.
                // layoutChildren(1, ...) then puts positions 1 to 3 under it.
                removeViewsInLayout(0, lastObjectInStack);
                layoutChildren(1, adapterCount);
            } else {
                // Runs on the first layout and after onAnimationFinished cleared activeCard. The
                // whole stack, top card included, is built new.
                removeAllViewsInLayout();
                layoutChildren(0, adapterCount);
                setTopView();
            }
        }
        inLayout = false;

        // Runs after inLayout is cleared, so a listener that changes the adapter here starts a
        // normal new layout. It fires on every pass, including at count 0, so it can repeat for
        // the same count.
        if (flingListener != null && adapterCount <= minAdapterStack) {
            flingListener.d(adapterCount);
        }
    }

    private void layoutChildren(int startingIndex, int adapterCount) {
        while (startingIndex < Math.min(adapterCount, MAX_VISIBLE)) {
            // No convertView is passed, so the adapter builds a new view for each card on each
            // rebuild.
            View newUnderChild = adapter.getView(startingIndex, null, this);
            if (newUnderChild.getVisibility() != GONE) {
                makeAndAddView(newUnderChild);
                // Records the adapter position of the last card added, not its child index. The
                // two match only while no view is GONE.
                lastObjectInStack = startingIndex;
            }
            startingIndex++;
        }
    }

    private void makeAndAddView(View child) {
        FrameLayout.LayoutParams lp = child.getLayoutParams() instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) child.getLayoutParams()
                : new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Each new card goes under the ones already added.
        addViewInLayout(child, 0, lp, true);

        // A child that needs no measuring keeps its last size. The specs come from the latest
        // onMeasure, so measuring relies on a measure pass having run first.
        final boolean needToMeasure = child.isLayoutRequested();
        if (needToMeasure) {
            int childWidthSpec = getChildMeasureSpec(getWidthMeasureSpec(),
                    getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
            int childHeightSpec = getChildMeasureSpec(getHeightMeasureSpec(),
                    getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);
            child.measure(childWidthSpec, childHeightSpec);
        } else {
            cleanupLayoutState(child);
        }

        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();
        // -1 means no gravity was given, which places the card at the top left, or the top right
        // in right-to-left layouts.
        int gravity = lp.gravity == -1 ? Gravity.TOP | Gravity.START : lp.gravity;
        int absoluteGravity = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());

        int childLeft;
        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                // Example: width 1080, no padding or margins, card width 1000: (1080 - 1000) / 2 =
                // 40.
                childLeft = (getWidth() + getPaddingLeft() - getPaddingRight() - w) / 2 + lp.leftMargin - lp.rightMargin;
                break;
            case Gravity.RIGHT:
                childLeft = getWidth() - getPaddingRight() - w - lp.rightMargin;
                break;
            default:
                childLeft = getPaddingLeft() + lp.leftMargin;
                break;
        }
        int childTop;
        // Vertical gravity needs no layout-direction resolving, so it is read from the raw value.
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                childTop = (getHeight() + getPaddingTop() - getPaddingBottom() - h) / 2 + lp.topMargin - lp.bottomMargin;
                break;
            case Gravity.BOTTOM:
                childTop = getHeight() - getPaddingBottom() - h - lp.bottomMargin;
                break;
            default:
                childTop = getPaddingTop() + lp.topMargin;
                break;
        }
        child.layout(childLeft, childTop, childLeft + w, childTop + h);
    }

    private int widthMeasureSpec;
    private int heightMeasureSpec;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.widthMeasureSpec = widthMeasureSpec;
        this.heightMeasureSpec = heightMeasureSpec;
    }

    private int getWidthMeasureSpec() {
        return widthMeasureSpec;
    }

    private int getHeightMeasureSpec() {
        return heightMeasureSpec;
    }

    /** Gives the top card its touch listener and opens it for votes. */
    private void setTopView() {
        if (getChildCount() > 0) {
            activeCard = getChildAt(lastObjectInStack);
            if (activeCard != null) {
                // The data object is always adapter item 0, because the top card shows position 0.
                flingCardListener = new FlingCardListener(activeCard, adapter.getItem(0), ROTATION_DEGREES,
                        cardTransitionTime, new FlingCardListener.FlingListener() {

                    @Override
                    public void onCardSelected(boolean isLeft, boolean notifyFlingListener) {
                        if (flingListener != null) {
                            flingListener.a(isLeft, notifyFlingListener);
                        }
                    }

                    @Override
                    public void onAnimationFinished() {
                        // A null activeCard sends the next onLayout through the full rebuild. c
                        // then asks for the first item to be removed, and the data change brings
                        // that layout.
                        activeCard = null;
                        if (flingListener != null) {
                            flingListener.c();
                        }
                    }

                    @Override
                    public void onLeftCardExit(Object dataObject) {
                        if (flingListener != null) {
                            flingListener.e(dataObject);
                        }
                    }

                    @Override
                    public void onRightCardExit(Object dataObject) {
                        if (flingListener != null) {
                            flingListener.b(dataObject);
                        }
                    }

                    @Override
                    public void onRotate(float rotation) {
                        if (flingListener != null) {
                            flingListener.onRotate(rotation);
                        }
                    }

                    @Override
                    public void onCardClicked(Object dataObject) {
                        if (onItemClickListener != null) {
                            // The top card is always adapter position 0.
                            onItemClickListener.a(0, dataObject);
                        }
                    }
                });
                activeCard.setOnTouchListener(flingCardListener);
                // Votes are unlocked only after the touch listener is attached.
                flingCardListener.isVotingLocked.set(false);
            }
        }
    }
}
