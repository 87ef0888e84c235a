/*
 * Spaces and paints the items of several adapters' lists so that grouped items look like white
 * cards with rounded top and bottom edges. getItemOffsets picks insets from the adapter's class
 * and the item's view type. onDraw paints a white shape behind each visible child, using the same
 * dimension fields so that the painted shapes match the reserved gaps. In plain mode only the
 * offsets apply and nothing is painted.
 */
package app.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dating.tindoo.app.R;

import app.util.Logger2;
import app.ui.adapter.UserProfileAdapter;
import app.ui.adapter.UserProfileGalleryAdapter;
import app.ui.adapter.UserListAdapter;
import app.credits.ChatSessionHolder;

public class RoundCornersItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The dimensions are cast to int in the constructor, so each one is a whole number of pixels.
     * cornerRadius is a float but also receives a truncated value.
     */
    private final float cornerRadius;
    private final Paint paint;
    private final int mediumLargeOffset;
    private final int mediumOffset;
    private final int smallOffset;
    private final int smallestOffset;
    /**
     * When true, onDraw paints nothing and the constructor uses the gallery image offsets instead
     * of the general margins.
     */
    private final boolean plainMode;
    private final int bottomOffset;
    /**
     * Two density-independent pixels expressed in pixels, e.g. 4.0 on a density-2.0 screen. It
     * extends the square fill under a bottom tile's rounded corners.
     */
    private final float shadowOffset;

    /**
     * Delegates with no extra bottom offset.
     */
    public RoundCornersItemDecoration(Context context, boolean isPlainMode) {
        this(context, 0, isPlainMode);
    }

    public RoundCornersItemDecoration(Context context, int bottomOffset, boolean isPlainMode) {
        Logger2.log("RoundCornersItemDecoration", "itemDecorationDebug:     RoundCornersItemDecoration - constructor()");
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        plainMode = isPlainMode;
        // Plain mode sets the medium-large and small offsets to zero, so top tiles get no gap
        // above them and cards get no side inset. The caller's bottom offset is kept unchanged.
        if (plainMode) {
            cornerRadius = (int) context.getResources().getDimension(R.dimen.lov_dimens_general_content_tile_background_corner_radius);
            mediumLargeOffset = 0;
            mediumOffset = (int) context.getResources().getDimension(R.dimen.lov_dimens_gallery_item_userprofile_image_top_offset);
            smallOffset = 0;
            smallestOffset = (int) context.getResources().getDimension(R.dimen.lov_dimens_gallery_item_userprofile_image_inner_side_offset);
            this.bottomOffset = bottomOffset;
        } else {
            cornerRadius = (int) context.getResources().getDimension(R.dimen.lov_dimens_general_content_tile_background_corner_radius);
            mediumLargeOffset = (int) context.getResources().getDimension(R.dimen.universal_margin_padding_medium_large);
            mediumOffset = (int) context.getResources().getDimension(R.dimen.universal_margin_padding_medium);
            smallOffset = (int) context.getResources().getDimension(R.dimen.universal_margin_padding_small);
            smallestOffset = (int) context.getResources().getDimension(R.dimen.universal_margin_padding_smallest);
            // In card mode the bottom gap is the caller's value plus the small margin. With
            // bottomOffset 0 it is just the small margin.
            this.bottomOffset = bottomOffset + (int) context.getResources().getDimension(R.dimen.universal_margin_padding_small);
        }
        shadowOffset = context.getResources().getDisplayMetrics().density * 2.0F;
    }

    // View type 2 is the tile with rounded top corners, 3 the tile with rounded bottom corners.
    @Override
    public void getItemOffsets(
            @NonNull Rect outRect,
            @NonNull View view,
            @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int viewType = parent.getAdapter().getItemViewType(position);

        int top = 0;
        int left = 0;
        int right = 0;
        int bottom = 0;

        if (parent.getAdapter() == null) {

        } else if (parent.getAdapter() instanceof UserProfileAdapter) {

            // Type 4 gets no insets at all. Assigning zero to bottom leaves it at its initial
            // value.
            if (viewType == 2) {
                top = mediumLargeOffset;
                left = smallOffset;
                right = smallOffset;
            } else if (viewType == 3) {
                left = smallOffset;
                right = smallOffset;
                bottom = bottomOffset;
            } else if (viewType == 4) {
                bottom = 0;
            } else {
                // Other types alternate between two mirrored layouts chosen by isAlternateRow. The
                // outer side gets smallestOffset and the other side gets
                // 2*smallestOffset+smallOffset. Example: with smallest 2 and small 8, a
                // non-alternate row gets left 2 and right 12, and an alternate row gets left 12
                // and right 2.
                top = mediumOffset;
                if (!((UserProfileAdapter) parent.getAdapter()).isAlternateRow(position)) {
                    left = smallestOffset;
                    right = (2 * smallestOffset) + smallOffset;
                } else {
                    left = (2 * smallestOffset) + smallOffset;
                    right = smallestOffset;
                }
            }
        } else if (parent.getAdapter() instanceof UserListAdapter) {

            if (viewType == 2) {
                top = mediumLargeOffset;
                left = smallOffset;
                right = smallOffset;
            } else if (viewType == 3) {
                left = smallOffset;
                right = smallOffset;
                bottom = bottomOffset;
            } else if (viewType == 4) {
                bottom = 0;
            } else {
                top = mediumOffset;
                // Same layout rules as the branch above, with isOddSlot choosing the mirrored
                // layout.
                if (!((UserListAdapter) parent.getAdapter()).isOddSlot(position)) {
                    left = smallestOffset;
                    right = (2 * smallestOffset) + smallOffset;
                } else {
                    left = (2 * smallestOffset) + smallOffset;
                    right = smallestOffset;
                }
            }
        } else if (parent.getAdapter() instanceof ChatSessionHolder) {
            if (viewType == 2) {
                top = mediumLargeOffset;
                left = smallOffset;
                right = smallOffset;
            } else if (viewType == 3) {
                left = smallOffset;
                right = smallOffset;
                bottom = bottomOffset;
            } else {
                // Types other than 2 and 3 get equal side insets of 2*smallestOffset+smallOffset.
                // Only the last adapter position also gets bottomOffset, e.g. position 9 of 10
                // items.
                left = (2 * smallestOffset) + smallOffset;
                right = (2 * smallestOffset) + smallOffset;
                if (position == parent.getAdapter().getItemCount()-1) {
                    bottom = bottomOffset;
                }
            }
        } else if (parent.getAdapter() instanceof UserProfileGalleryAdapter) {
            if (viewType == 2) {
                top = mediumLargeOffset;
                left = smallOffset;
                right = smallOffset;
            } else if (viewType == 3) {
                left = smallOffset;
                right = smallOffset;
                bottom = bottomOffset;
            } else if (viewType == 4) {
                left = smallOffset;
                right = smallOffset;
            } else {
                // Gallery cells get smallestOffset on top, on the bottom and on one side only: the
                // right for striped positions and the left otherwise. Type 4 above only gets side
                // insets.
                if (((UserProfileGalleryAdapter) parent.getAdapter()).isStriped(position)) {
                    right = smallestOffset;
                    bottom = smallestOffset;
                } else {
                    left = smallestOffset;
                    bottom = smallestOffset;
                }
                top = smallestOffset;
            }
        }

        // Adapters of classes not handled above reach this point with all four insets still zero.
        outRect.top = top;
        outRect.left = left;
        outRect.right = right;
        outRect.bottom = bottom;
    }

    @Override
    public void onDraw(
            @NonNull Canvas c,
            @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {

        // Plain mode skips all painting and defers to the base class.
        if (plainMode) {
            super.onDraw(c, parent, state);
            return;
        }

        // One RectF and one Rect are reused for every child in this pass instead of being
        // allocated per child.
        RectF rect = new RectF();
        Rect bounds = new Rect();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            int viewType = parent.getAdapter().getItemViewType(position);
            // The bounds include the insets from getItemOffsets and the child's margins, so the
            // painted card also covers the gaps reserved there.
            parent.getDecoratedBoundsWithMargins(child, bounds);

            int left = bounds.left;
            int top = bounds.top;
            int right = bounds.right;
            int bottom = bounds.bottom;

            rect.left = left;
            rect.top = top;
            rect.right = right;
            rect.bottom = bottom;

            if (parent.getAdapter() == null) {

            } else if (parent.getAdapter() instanceof UserProfileAdapter) {

                // Types 0 and 1 are plain rectangles cut in on one side. Alternate rows get their
                // left edge set to the absolute x position smallOffset. Other rows have their
                // right edge pulled in by smallOffset.
                if (viewType == 0 || viewType == 1) {
                    if (((UserProfileAdapter) parent.getAdapter()).isAlternateRow(position)) {
                        rect.left = smallOffset;
                    } else {
                        rect.right -= smallOffset;
                    }
                    c.drawRect(rect, paint);
                } else if (viewType == 2) {
                    // The top tile skips the gap reserved above it. A square fill starting
                    // cornerRadius below its top then covers the lower corners, so only the top
                    // two corners stay round. Example: top 100 and radius 16 give a square fill
                    // from 116 down.
                    rect.top += mediumLargeOffset;
                    rect.left = smallOffset;
                    rect.right -= smallOffset;
                    c.drawRect(rect.left, rect.top + cornerRadius, rect.right, rect.bottom, paint);
                    c.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                } else if (viewType == 3) {
                    rect.left = smallOffset;
                    rect.right -= smallOffset;
                    // The bottom tile drops the reserved bottom gap. The square fill stops
                    // cornerRadius above the new bottom plus shadowOffset, so only the lower
                    // corners stay round. Example: bottom 500, radius 16 and shadow 4 give a fill
                    // down to 488.
                    rect.bottom -= bottomOffset;
                    c.drawRect(rect.left, rect.top, rect.right, rect.bottom - cornerRadius + shadowOffset, paint);
                    c.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                }
            } else if (parent.getAdapter() instanceof UserListAdapter) {
                if (viewType == 0 || viewType == 1) {
                    if (((UserListAdapter) parent.getAdapter()).isOddSlot(position)) {
                        rect.left = smallOffset;
                    } else {
                        rect.right -= smallOffset;
                    }
                    c.drawRect(rect, paint);
                } else if (viewType == 2) {
                    rect.top += mediumLargeOffset;
                    rect.left = smallOffset;
                    rect.right -= smallOffset;
                    c.drawRect(rect.left, rect.top + cornerRadius, rect.right, rect.bottom, paint);
                    c.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                } else if (viewType == 3) {
                    rect.left = smallOffset;
                    rect.right -= smallOffset;
                    rect.bottom -= bottomOffset;
                    c.drawRect(rect.left, rect.top, rect.right, rect.bottom - cornerRadius + shadowOffset, paint);
                    c.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                }
            } else if (parent.getAdapter() instanceof UserProfileGalleryAdapter) {
                if (viewType == 0 || viewType == 1) {
                    if (((UserProfileGalleryAdapter) parent.getAdapter()).isStriped(position)) {
                        rect.left = smallOffset;
                    } else {
                        rect.right -= smallOffset;
                    }
                    c.drawRect(rect, paint);
                } else if (viewType == 2) {
                    rect.top += mediumLargeOffset;
                    rect.left = smallOffset;
                    rect.right -= smallOffset;
                    c.drawRect(rect.left, rect.top + cornerRadius, rect.right, rect.bottom, paint);
                    c.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                } else if (viewType == 3) {
                    rect.left = smallOffset;
                    rect.right -= smallOffset;
                    rect.bottom -= bottomOffset;
                    c.drawRect(rect.left, rect.top, rect.right, rect.bottom - cornerRadius + shadowOffset, paint);
                    c.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                } else if (viewType == 4) {
                    rect.left = smallOffset;
                    rect.right -= smallOffset;
                    c.drawRect(rect, paint);
                } else if (viewType == 5) {
                    if (((UserProfileGalleryAdapter) parent.getAdapter()).isStriped(position)) {
                        rect.left = smallOffset;
                    } else {
                        rect.right -= smallOffset;
                    }
                    c.drawRect(rect, paint);
                }
            } else if (parent.getAdapter() instanceof ChatSessionHolder) {
                // For chat rows only type 0 gets a plain fill, inset on both sides. Types other
                // than 0, 2 and 3 paint nothing.
                if (viewType == 0) {
                    rect.left = smallOffset;
                    rect.right -= smallOffset;
                    c.drawRect(rect, paint);
                } else if (viewType == 2) {
                    rect.top += mediumLargeOffset;
                    rect.left = smallOffset;
                    rect.right -= smallOffset;
                    c.drawRect(rect.left, rect.top + cornerRadius, rect.right, rect.bottom, paint);
                    c.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                } else if (viewType == 3) {
                    rect.left = smallOffset;
                    rect.right -= smallOffset;
                    rect.bottom -= bottomOffset;
                    c.drawRect(rect.left, rect.top, rect.right, rect.bottom - cornerRadius + shadowOffset, paint);
                    c.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                }
            }

        }
    }
}
