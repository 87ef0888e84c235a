/*
 * Shows one square icon per sticker group in a RecyclerView and keeps one position highlighted.
 * Icons are loaded with Picasso and resized to the row's layout height. A tap on a row reports its
 * adapter position to the ItemClickListener. The highlight changes only through
 * selectItemAfterAnimation, which rebinds just the old and new rows. refreshSelection rebinds
 * every row and restores the plain style on each unselected one.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.Shared.CustomBackgroundConstraintLayout;
import com.example.myapp.StickerManager;

import dating.tindoo.app.R;

import app.util.ImageHelper;
import app.util.Logger2;

/**
 * Adapter showing the sticker group icons and tracking the selected one.
 */
public class StickerGroupIconsAdapter
        extends RecyclerView.Adapter<StickerGroupIconsAdapter.IconViewHolder> {

    private StickerManager stickerGroups;
    private ItemClickListener listener;
    /**
     * Adapter position of the highlighted icon; it starts at 0, so the first group is highlighted
     * before any selection call.
     */
    private int selectedPosition;
    public static class IconViewHolder extends RecyclerView.ViewHolder{

        View rootView;
        ImageFilterView iconView;
        public IconViewHolder(View v, final ItemClickListener listener) {
            super(v);
            // A view just inflated with attachToRoot false has no parent yet, so getRootView
            // returns the item view itself; it receives both the click and the selection style.
            this.rootView = v.getRootView();
            iconView = (ImageFilterView) v.findViewById(R.id.sticker_group_icon_imageview);

            if(listener != null){
                this.rootView.setOnClickListener(view -> onItemClicked(listener, view));
            }
        }

        private void onItemClicked(ItemClickListener listener, View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter has
            // pending updates; the value is passed on unchanged.
            listener.onItemClick(getAdapterPosition());
        }
    }

    public interface ItemClickListener {
        void onItemClick(int itemID);
    }

    public StickerGroupIconsAdapter(StickerManager groups, ItemClickListener listener) {
        this.stickerGroups = groups;
        this.listener = listener;
        this.selectedPosition = 0;
    }

    private void selectItemAsync(int itemID) {
        this.selectItem(itemID);
    }

    /**
     * Position to draw plain on the next bind: the previous selection after selectItem, or -2
     * after refreshSelection.
     */
    int previousPosition = -1;
    private void selectItem(int itemID) {
        Logger2.log("StickerGroupIconsAdapter", "chatMessagesCachingDebug:     selectTaskListItem - pos = " + itemID);
        // Out-of-range positions, including -1, are ignored and the current selection stays.
        if(itemID >= 0 && itemID < getItemCount()) {
            previousPosition = selectedPosition;
            selectedPosition = itemID;
            // Selecting 3 while 1 is selected sets previousPosition 1 and selectedPosition 3, then
            // rebinds only rows 1 and 3.
            notifyItemChanged(previousPosition);
            notifyItemChanged(itemID);
        }
    }

    /**
     * Both states call applyShadow with the same arguments except one color resource:
     * lov_color_redesign_mix_1 when selected, chat_add_background when not. Root views of any
     * other type are left unchanged.
     */
    public static void setItemSelectionMode(IconViewHolder itemHolder, boolean selected, boolean isStaticImage){
        Logger2.log("StickerGroupIconsAdapter", "chatMessagesCachingDebug:     setItemSelectionMode - selected = " + selected);

        if(selected){
            if (itemHolder.rootView instanceof CustomBackgroundConstraintLayout) {
                Logger2.log("StickerGroupIconsAdapter", "chatMessagesCachingDebug:     setItemSelectionMode - selected = " + selected + " ; instanceof CustomBackgroundConstraintLayout");
                ((CustomBackgroundConstraintLayout) itemHolder.rootView).applyShadow(android.R.color.transparent, R.dimen.lov_dimens_send_message_btn_corner_radius, 0, R.integer.lov_integer_general_button_shadow_gravity, R.color.chat_add_background, R.color.lov_color_redesign_mix_1, R.dimen.lov_dimens_general_button_border_width);
            }
        }else{
            if (itemHolder.rootView instanceof CustomBackgroundConstraintLayout) {
                Logger2.log("StickerGroupIconsAdapter", "chatMessagesCachingDebug:     setItemSelectionMode - selected = " + selected + " ; instanceof CustomBackgroundConstraintLayout");
                ((CustomBackgroundConstraintLayout) itemHolder.rootView).applyShadow(android.R.color.transparent, R.dimen.lov_dimens_send_message_btn_corner_radius, 0, R.integer.lov_integer_general_button_shadow_gravity, R.color.chat_add_background, R.color.chat_add_background, R.dimen.lov_dimens_general_button_border_width);
            }


        }
    }
    /**
     * Clears the references held by the adapter.
     */
    public void release() {
        this.stickerGroups = null;
        this.listener = null;
    }

    @Override
    public void onBindViewHolder(IconViewHolder viewHolder, int position) {
        int height = viewHolder.rootView.getLayoutParams().height;
        Logger2.log("StickerGroupIconsAdapter", "chatMessagesCachingDebug:     onBindViewHolder - position = " + position + " ; selected_position = " + this.selectedPosition + " height: " + height);
        // Inactive groups load their icon from getSubtitle and active ones from getLabel; both
        // branches then apply the same selection rules.
        if(!stickerGroups.getStickerGroups().get((position)).isActive()){
            ImageHelper.getInstance().getPicasso().load(stickerGroups.getStickerGroups().get(position).getSubtitle()).resize(height, height).into(viewHolder.iconView);
            // Rows that are neither selected, nor the previous selection, nor bound after
            // refreshSelection keep the style the reused view already had.
            if(this.selectedPosition == position) {
                setItemSelectionMode(viewHolder, true, false);
            }else if(position == previousPosition){
                setItemSelectionMode(viewHolder, false, false);
            }else if(previousPosition == -2){
                setItemSelectionMode(viewHolder, false, false);
            }
        }else{
            ImageHelper.getInstance().getPicasso().load(stickerGroups.getStickerGroups().get(position).getLabel()).resize(height, height).into(viewHolder.iconView);
            if(this.selectedPosition == position) {
                setItemSelectionMode(viewHolder, true, true);
            }else if(position == previousPosition){
                setItemSelectionMode(viewHolder, false, true);
            }else if(previousPosition == -2){
                setItemSelectionMode(viewHolder, false, true);
            }
        }


    }
    // Inflate the view for each sticker group icon
    @Override
    public @NonNull IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stickergroup_item_layout, parent, false);

        IconViewHolder vh = new IconViewHolder(v, this.listener);
        return vh;
    }

    public void refreshSelection(){
        // -2 never matches a real position, so during the full rebind every row except the
        // selected one takes the plain style.
        previousPosition = -2;
        this.notifyDataSetChanged();
    }

    // Return the size of the sticker group list
    @Override
    public int getItemCount() {
        return stickerGroups.getStickerGroups().size();
    }

    /**
     * Selects an item once the running item animations have finished.
     * @param itemID position of the item to select
     */
    public void selectItemAfterAnimation(int itemID, RecyclerView.ItemAnimator animator){
        if(animator == null) {
            selectItem(itemID);
        }else{
            // ItemAnimator.isRunning with a listener calls it at once when no animation runs, or
            // after all running animations end.
            animator.isRunning(() -> StickerGroupIconsAdapter.this.selectItemAsync(itemID));
        }
    }

}
