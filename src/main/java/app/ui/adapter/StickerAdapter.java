/*
 * Shows one category of stickers from a StickerManager as square icons and reports clicks to a
 * listener. The sticker list is read again from the manager's groups on every count and bind, with
 * categoryIndex selecting the group. Binds apply highlighting from highlightedPosition and
 * selectedPosition, while a click enlarges the icon. release drops the manager and listener
 * references.
 */
package app.ui.adapter;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.GameConfig;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.StickerItem;
import com.example.myapp.StickerManager;

import dating.tindoo.app.R;

import app.util.ImageHelper;
import app.util.Utils;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder>
{
	private StickerManager source;
	private OnStickerSelectedListener listener;
	private int categoryIndex;
	/**
	 * Position drawn highlighted on bind; -1 matches none.
	 */
	private int highlightedPosition;
	/**
	 * Package-visible; -1 matches no position, and -2 removes the highlight from every item bound.
	 */
	int selectedPosition = -1;
	private int itemSize;

    public StickerAdapter(StickerManager src, OnStickerSelectedListener l, int categoryIndex)
    {
        source = src;
        listener = l;
        this.categoryIndex = categoryIndex;
        highlightedPosition = -1;


        // five icons fit across the screen width
        Point screenSize = Utils.getScreenSize(MainActivity.getInstance());
        // Integer division, so a 1080-pixel-wide screen gives 216-pixel icons.
        itemSize = (screenSize.x / 5);
    }
    
    /**
     * Scales around the view's centre over 400 ms and keeps the end scale; exceptions raised while
     * starting the animation are swallowed.
     */
    private static void animateScale(View v, float fromXY, float toXY)
    {
    	  try {
    		
    		  Animation anim = new ScaleAnimation(fromXY, toXY, fromXY, toXY,
    		            Animation.RELATIVE_TO_SELF, 0.5f,
    		            Animation.RELATIVE_TO_SELF, 0.5f);
    		   anim.setFillAfter(true);
    		   anim.setInterpolator(new LinearInterpolator());
    		   anim.setDuration(400);
    		   v.startAnimation(anim);
    	
    	  } catch (Exception e)
    	  {
    	
    	  }
        	
    }

    /**
     * Enabling grows the icon to 104% and, with the flag set, tints it translucent red using
     * SRC_ATOP. Disabling shrinks it back from 104% and removes the tint. The size animates
     * whatever the flag is.
     */
    public static void setHighlighted(final ImageView imageV, boolean enabled, boolean highlightWithColorNotSize)
    {  	
        if (enabled)
        {
        	if (highlightWithColorNotSize)
                imageV.setColorFilter(ContextCompat.getColor(MyApplication.getInstance(), R.color.blocked_btn_red_transparent), android.graphics.PorterDuff.Mode.SRC_ATOP );

        	animateScale(imageV, 1f, 1.04f);
        } else
        {
        	if (highlightWithColorNotSize)
        		imageV.setColorFilter(null);
        	
        	animateScale(imageV, 1.04f, 1f);	
        }
    }
    
    public void release(){

    	source = null;
    	listener = null;
    }
    
    @NonNull
    @Override
    public StickerAdapter.StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_item_layout, parent, false);
        return new StickerViewHolder(v);
    }

    /**
     * Loads the icon image through Picasso, then applies highlight changes for this position.
     */
    @Override
    public void onBindViewHolder(StickerViewHolder viewholder, final int position)
    {
    	// Looked up on each bind, so an out-of-range categoryIndex or position throws here.
    	final StickerItem si =source.getStickerGroups().get(categoryIndex).getItems().get(position);
        ImageHelper.getInstance().getPicasso().load(si.getImage()).into(viewholder.iconView);
        // A position equal to both highlightedPosition and selectedPosition is highlighted and
        // then un-highlighted, so it ends plain.
        if (highlightedPosition == position)
	        setHighlighted(viewholder.iconView, true, true);	
        if (position == selectedPosition)
        	setHighlighted(viewholder.iconView, false, true);
        // -2 resets the highlight of every item
        if (-2 == selectedPosition)
        	setHighlighted(viewholder.iconView, false, true);	
        
    }

    public int getItemCount()
    {
    	return source.getStickerGroups().get(categoryIndex).getItems().size();
    }

    public interface OnStickerSelectedListener
    {
        public void onStickerSelected(int category, int item);
    }


    public class StickerViewHolder extends RecyclerView.ViewHolder
    {
    	private final ImageView iconView;

        /**
         * Sets both sides of the icon to itemSize and asks the parent to lay out again.
         */
        public StickerViewHolder(final View parent)
        {
            super(parent);           
            iconView = (ImageView) parent.findViewById(R.id.sticker_icon_imageview);
            ViewGroup.LayoutParams params = iconView.getLayoutParams();
            params.width = itemSize;
            params.height = itemSize;
            iconView.setLayoutParams(params);
            iconView.invalidate();
            iconView.getParent().requestLayout();

            // The click handler is attached only if a listener exists when the holder is created.
            if(listener != null)
            {
                iconView.setOnClickListener(new View.OnClickListener(){			
					@Override
					public void onClick(View view) {

						onIconClicked(view);
					}
				});
            }
        }

        /**
         * Reports the category and the holder's current adapter position, then enlarges this icon
         * without tint; other items' highlights are left alone.
         */
        private void onIconClicked(View view)
        {
            listener.onStickerSelected(categoryIndex, getAdapterPosition());
            setHighlighted(iconView, true, false);
        }
    }
}
