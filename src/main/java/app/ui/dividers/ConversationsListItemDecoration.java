/*
 * Sets the spacing around each row of the conversations list and the padding inside it, based on
 * the row's view type as reported by a ConversationsListAdapter. The constructor converts fixed dp
 * sizes to pixels once, picking a smaller set when compact is true. getItemOffsets then gives type
 * 2 rows a top offset, type 3 rows a bottom space, and other rows side padding plus extra top or
 * bottom space at the list's start and end. The adapter's header, footer and limited flags decide
 * those start and end cases.
 */
package app.ui.dividers;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Logger2;
import app.util.Utils;

import app.ui.adapter.ConversationsListAdapter;

/**
 * A RecyclerView.ItemDecoration for the conversations list that sets the item offsets and paddings
 * depending on the item view type.
 */
@SuppressWarnings("FieldCanBeLocal")
public class ConversationsListItemDecoration extends RecyclerView.ItemDecoration
{
    /**
     * Chooses between the two spacing sets built in the constructor; it is not read after that.
     */
    private final boolean compact;
    private final int startPadding;
    private final int gap;
    private final int topOffset;
    private final int bottomOffset;
    private final int edgeSpacing;
    private final int baseSpacing;
    private final Context context;
    /**
     * Bottom space for the list's end; the non-compact constructor adds a pixel value to it, so
     * callers pass pixels.
     */
    private final int lastBottom;

    public ConversationsListItemDecoration(final Context context, int lastBottom)
    {
        this(context, lastBottom, false);
    }

    /**
     * All sizes are fixed here, so a change in screen density needs a new decoration.
     */
    public ConversationsListItemDecoration(final Context context, int lastBottom, final boolean compact)
    {
        Logger2.log("ConversationsListItemDecoration", "itemDecorationDebug:     ConversationsListItemDecoration - constructor()");

        this.context = context;
        this.compact = compact;

        if (compact)
        {
            this.startPadding = Utils.dpToPx(10); // convert 10dp to px
            this.gap = Utils.dpToPx(5); // convert 5dp to px
            this.topOffset = 0;
            this.bottomOffset = 0;
            this.edgeSpacing = Utils.dpToPx(10); // convert 10dp to px
            this.baseSpacing = 0;
            this.lastBottom = lastBottom;
        } else
        {
            // Non-compact: a 20dp top offset for the first row, and 20dp side padding instead of
            // 10dp.
            this.startPadding = Utils.dpToPx(20); // convert 20dp to px
            this.gap = Utils.dpToPx(5); // convert 5dp to px
            this.topOffset = Utils.dpToPx(20); // convert 20dp to px
            this.bottomOffset = 0;
            this.edgeSpacing = Utils.dpToPx(10); // convert 10dp to px
            this.baseSpacing = 0;
            // Non-compact lists reserve 10dp more at the end than the caller asked for.
            this.lastBottom = lastBottom + Utils.dpToPx(10);
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
    {
        int top = 0;
        int left = 0;
        int right = 0;
        int bottom = 0;
        int padBottom = 0;
        int padLeft = 0;
        int padRight = 0;

        // With any other adapter, or none, every offset and padding stays zero, so the row's
        // padding is also reset to zero.
        if (parent.getAdapter() != null && parent.getAdapter() instanceof ConversationsListAdapter)
        {
            int itemPosition = parent.getChildAdapterPosition(view);

            final int viewType = parent.getAdapter().getItemViewType(itemPosition);
            switch (viewType)
            {
                // Type 2 gets topOffset above it (20dp non-compact, 0 compact) and bottomOffset as
                // inner padding, which is 0 in both modes.
                case 2:
                {
                    // offset at the top and padding at the bottom
                    top = topOffset;
                    left = baseSpacing;
                    right = baseSpacing;
                    padBottom = bottomOffset;
                    break;
                }
                // Type 3 reserves lastBottom below itself; in non-compact mode that is the
                // caller's value plus 10dp.
                case 3:
                {
                    // spacing at the bottom
                    right = left = baseSpacing;
                    bottom = lastBottom;
                    break;
                }
                default:
                {
                    final boolean limited = ((ConversationsListAdapter) parent.getAdapter()).getLimited();
                    ((ConversationsListAdapter) parent.getAdapter()).getShowSkeleton();
                    final boolean hasHeader = ((ConversationsListAdapter)parent.getAdapter()).getHasHeader();
                    final boolean hasFooter = ((ConversationsListAdapter)parent.getAdapter()).getHasFooter();

                    int cnt = parent.getAdapter().getItemCount();
                    // Only the first row of a list with no header that is not limited gets the
                    // larger top space: non-compact 20dp - 5dp = 15dp, compact 0 - 5dp = -5dp.
                    if (!hasHeader && !limited && itemPosition == 0)
                    {
                        top = topOffset - gap;
                    } else
                    {
                        // With the current sizes this is 10dp - 2 × 5dp = 0 in both modes.
                        top = edgeSpacing - (gap * 2);
                    }
                    // Non-compact gives (0 - 5dp) + 20dp = 15dp per side; compact gives (0 - 5dp)
                    // + 10dp = 5dp.
                    padLeft = (baseSpacing - gap) + startPadding;
                    padRight = (baseSpacing - gap) + startPadding;
                    // Only the last adapter item gets this, and only when there is no footer row
                    // to hold the end space.
                    if (!hasFooter && itemPosition == cnt - 1)
                    {
                        // last item without a footer
                        bottom = lastBottom - gap ;
                    }
                    break;
                }
            }
        }

        // Padding is written straight onto the row view on every call, replacing whatever padding
        // its layout set.
        view.setPadding(padLeft, 0, padRight, padBottom);
        outRect.top = top;
        outRect.left = left;
        outRect.right = right;
        outRect.bottom = bottom;
    }
}
