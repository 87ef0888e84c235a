/*
 * Spaces the rows of a users list adapter and overwrites each view's padding every time offsets
 * are computed. Compact mode uses 10 dp of top padding between cells and 5 dp of outer spacing,
 * with no top margin or side margin. The default mode uses a 20 dp top margin, 7.5 dp side margins
 * and 10 dp added to the caller's bottom offset. setTopMargin changes the top margin after
 * construction.
 */
package app.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Logger2;
import app.util.Utils;

import app.ui.adapter.UsersListAdapter;

public class UsersListItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Not final, because setTopMargin can replace it. The new value applies the next time offsets
     * are computed.
     */
    private int topMargin;
    private final int halfGap;
    private final int bottomMargin;
    private final int width;
    private final Context context;
    private final int innerGap;
    private final int sideMargin;
    private final int lastSpacing;
    private final int bottomPad;
    private final boolean compact;

    public UsersListItemDecoration(Context context, int bottomOffset) {
        this(context, bottomOffset, false);
    }

    public UsersListItemDecoration(Context context, int bottomOffset, boolean compact) {
        Logger2.log("UsersListItemDecoration", "itemDecorationDebug:     UsersListItemDecoration - constructor()");
        this.context = context;
        this.compact = compact;
        if (compact) {
            topMargin = 0;
            bottomMargin = bottomOffset;
            // innerGap and halfGap are zero in both modes, so the subtractions in getItemOffsets
            // leave their values unchanged.
            innerGap = 0;
            sideMargin = 0;
            width = Utils.dpToPx(10);
            halfGap = 0;
            lastSpacing = Utils.dpToPx(5);
            bottomPad = 0;
        } else {
            topMargin = Utils.dpToPx(20);
            bottomMargin = bottomOffset + Utils.dpToPx(10);
            innerGap = 0;
            sideMargin = Utils.dpToPx(7.5f);
            width = 0;
            halfGap = 0;
            lastSpacing = 0;
            bottomPad = 0;
        }
    }

    public void setTopMargin(int top) {
        topMargin = top;
    }

    // Item offsets only set the top and bottom; the horizontal spacing is applied as view padding.
    @Override
    public void getItemOffsets(
            @NonNull Rect outRect,
            @NonNull View view,
            @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int top = 0;
        int left = 0;
        int right = 0;
        int bottom = 0;
        int paddingTop = 0;
        int paddingBottom = 0;
        boolean leftAligned = false;

        if (parent.getAdapter() != null && parent.getAdapter() instanceof UsersListAdapter) {
            int viewType = parent.getAdapter().getItemViewType(position);
            if (viewType == 2) {
                // Only a type-2 row at position 0 gets the top margin.
                top = position == 0 ? topMargin : 0;
                left = sideMargin;
                right = sideMargin;
                paddingBottom = bottomPad;
            } else if (viewType == 3) {
                left = sideMargin;
                right = sideMargin;
                bottom = bottomMargin;
            } else if (viewType == 4) {

            } else if (viewType == 6) {
                top = topMargin - innerGap;
                left = sideMargin;
                right = sideMargin;
            } else {
                // Other types form the grid. isFullWidthPosition decides which side gets
                // sideMargin and which gets lastSpacing. Example in default mode: a left-aligned
                // cell gets 7.5 dp in pixels on the left and 0 on the right.
                leftAligned = ((UsersListAdapter) parent.getAdapter()).isFullWidthPosition(position);
                boolean isFragmentHeaderShown = ((UsersListAdapter) parent.getAdapter()).isHeaderShown();
                boolean isFooterShown = ((UsersListAdapter) parent.getAdapter()).isFooterShown();

                int itemCount = parent.getAdapter().getItemCount();
                // Cells get the row spacing as top padding when a header is shown, or from
                // position 2 onwards. The first two cells without a header get topMargin as an
                // outer inset instead.
                if (isFragmentHeaderShown || position > 1) {
                    paddingTop = width - (2 * halfGap);
                } else {
                    top = topMargin - halfGap;
                }
                if (leftAligned) {
                    left = sideMargin - halfGap + innerGap;
                    right = lastSpacing - halfGap;
                } else {
                    right = sideMargin - halfGap + innerGap;
                    left = lastSpacing - halfGap;
                }
                // Without a footer, the last item gets bottomMargin, and so does the
                // second-to-last item when it is left-aligned. Example: with 10 items, position 9
                // always, and position 8 only if it is left-aligned.
                if (!isFooterShown && (position == itemCount - 1 || (position == itemCount - 2 && leftAligned))) {
                    bottom = bottomMargin - halfGap;
                }
            }
        }

        // Padding is set for every view, so views from other adapters and the non-grid types get
        // zero left and right padding here.
        view.setPadding(left, paddingTop, right, paddingBottom);

        outRect.top = top;
        outRect.left = 0;
        outRect.right = 0;
        outRect.bottom = bottom;
    }

}
