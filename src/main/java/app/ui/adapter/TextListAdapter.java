/*
 * Lists text entries for one characteristic type and passes row clicks to a listener. Each load
 * method replaces items with a list from CharacteristicsRepository and stores the listener; binds
 * then read both to set row text and click handlers. The view type comes from one adapter-wide
 * field, so all rows share one layout.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.UserCharacteristicsIdentifier;

import dating.tindoo.app.R;

import java.util.ArrayList;

import app.data.characteristics.CharacteristicsRepository;

public class TextListAdapter extends RecyclerView.Adapter<TextListAdapter.TextListViewHolder>
{
	private ArrayList<String> items;
	private OnItemClickListener itemClickListener;
	/**
	 * Adapter-wide view type returned for every position; both load methods reset it to 0.
	 */
	private int viewType;

    public TextListAdapter()
    {
    	this.viewType = 0;
    }
    
    /**
     * The layout follows the adapter-wide viewType, not the argument: 1 selects the debug layout,
     * and any other value selects the plain one.
     */
    @Override
    public TextListViewHolder onCreateViewHolder(ViewGroup parent, int viewType1)
    {
    	View v;
    	if (this.getItemViewType(0) == 1) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_list_debug_item, parent, false);
		} else {
    		v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_list_item, parent, false);
		}
        return new TextListViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TextListViewHolder viewholder, final int position)
    {
    	// Rows past the end, or bound with no list, keep whatever text they had.
    	if(this.items == null || position >= this.items.size())
    		return;

		viewholder.textView.setText(this.items.get(position));

    	// A row bound while no listener is set keeps any earlier handler, which then does nothing
    	// because dispatchItemClick checks the listener again at click time.
    	if(this.itemClickListener != null)
    	{
    		viewholder.itemView.setOnClickListener(new View.OnClickListener()
    		{
        	
    			@Override
    			public void onClick(View v)
    			{
    				// The position is captured at bind time, so if items move without a rebind,
    				// the click reports the old position.
    				dispatchItemClick(position, v);
    			}
    		});
    	}
    }

    @Override
    public int getItemCount()
    {
       if(this.items != null)
    	   return this.items.size();
       
       return 0;
    }

    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }

    private void dispatchItemClick(final int position, View v)
    {
    	if(this.itemClickListener != null)
            this.itemClickListener.onItemClick(v, position);
    }
    
    public void clearListener()
    {
    	this.itemClickListener = null;
    }

	public static class TextListViewHolder extends RecyclerView.ViewHolder
	{
		public TextView textView;
		
		public TextListViewHolder(@NonNull View itemView) 
		{
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.tv_text_list_item);
		}
		
	}
	
	/**
	 * Empties the list in place, creating one if needed; the view is not notified.
	 */
	public void clearItems()
	{
		if(this.items == null)
			this.items = new ArrayList<>();
		
		this.items.clear();
	}

	/**
	 * Ignores the position and returns the single adapter-wide type.
	 */
	@Override
	public int getItemViewType(int position) {
		return this.viewType;
	}

	/**
	 * Maps each characteristic identifier to its repository list; any other identifier leaves
	 * items null, so the count becomes 0. The view is refreshed only when force is true.
	 */
	public void loadItemsForCharacteristic(UserCharacteristicsIdentifier identifier, OnItemClickListener listener, boolean force)
	{
		this.viewType = 0;
    	this.itemClickListener = listener;
		switch (identifier)
		{
			case Relationship:
				this.items = CharacteristicsRepository.getInstance().getRelationships(true);
				break;
			case Intention:
				this.items = CharacteristicsRepository.getInstance().getIntentions(true);
				break;
			case Figure:
				this.items = CharacteristicsRepository.getInstance().getFigures(true);
				break;
			case Size:
				this.items = CharacteristicsRepository.getInstance().getSizes(true);
				break;
			case ChildCount:
				this.items = CharacteristicsRepository.getInstance().getChildCounts(true);
				break;
			case LivingSituation:
				this.items = CharacteristicsRepository.getInstance().getLivingSituations(true);
				break;
			case Profession:
				this.items = CharacteristicsRepository.getInstance().getProfessions(true);
				break;
			case SportActivity:
				this.items = CharacteristicsRepository.getInstance().getSportActivities(true);
				break;
			case Gender:
				this.items = CharacteristicsRepository.getInstance().getGenders();
				break;
			case SearchGender:
				this.items = CharacteristicsRepository.getInstance().getSearchGenders();
				break;
			default:
				this.items = null;
				break;
		}
		if(force)
			this.notifyDataSetChanged();
	}

	/**
	 * Same mapping keyed by numeric list type, plus type 22 for debug entries. An unknown type
	 * keeps the previous items, and this method triggers no refresh.
	 */
	public void loadItemsForType(final int listType, OnItemClickListener listener, boolean force)
	{
		this.viewType = 0;
    	this.itemClickListener = listener;
		
		switch(listType)
		{
			case 1:
			this.items = CharacteristicsRepository.getInstance().getRelationships(true);
			break;
				
			case 7:
			this.items = CharacteristicsRepository.getInstance().getIntentions(true);
			break;
			
			case 3:
			this.items = CharacteristicsRepository.getInstance().getFigures(true);
			break;
			
			case 2:
			this.items = CharacteristicsRepository.getInstance().getSizes(true);
			break;

			case 11:
			this.items = CharacteristicsRepository.getInstance().getChildCounts(true);
			break;

			case 10:
			this.items = CharacteristicsRepository.getInstance().getLivingSituations(true);
			break;
			
			case 8:
			this.items = CharacteristicsRepository.getInstance().getProfessions(true);
			break;

			case 9:
			this.items = CharacteristicsRepository.getInstance().getSportActivities(true);
			break;

			case 4:
			this.items = CharacteristicsRepository.getInstance().getGenders();
			break;

			case 5:
				this.items = CharacteristicsRepository.getInstance().getSearchGenders();
				break;

			case 22:
				this.items = CharacteristicsRepository.getInstance().getDebugEntries();
				break;

			default:
			break;
		}
	}
}
