/*
 * Serves a list of ready-made views as ViewPager pages. Each view is added to the container when
 * its page is instantiated and removed when it is destroyed. The view itself is the page key, so
 * isViewFromObject compares by identity and getItemPosition reports a removed view as
 * POSITION_NONE.
 */
package app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class ViewPagerViewAdapter extends PagerAdapter
{
	private final ArrayList<View> views = new ArrayList<>();
	
	public int addView(View v)
	{
		return this.insertView(v, this.views.size());
	}

	public int insertView(View v, int position)
	{
		this.views.add(position, v);
		return position;
	}
	
	public View getView(int position)
	{
		return views.get(position);
	}

	/**
	 * Detaching and reattaching the adapter around the removal makes the pager drop its pages and
	 * rebuild them from the shortened list; position must be in range.
	 */
	public int removeViewAt(ViewPager viewPager, int position)
	{
		viewPager.setAdapter(null);
		this.views.remove(position);
		viewPager.setAdapter(this);
		return position;
	}
	
	/**
	 * Looks the view up by position, so the list must still match the pager's positions when a
	 * page is destroyed.
	 */
	@Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object)
    {
        container.removeView(this.views.get(position));
    }

    @Override
    public int getCount()
    {
        return this.views.size();
    }
    
    /**
     * Returning the current index lets the pager keep pages that moved; views no longer in the
     * list are dropped.
     */
    @Override
    public int getItemPosition(@NonNull Object object)
    {
    	int index = this.views.indexOf (object);
        if (index == -1) {
            return POSITION_NONE;
        } else {
            return index;
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View view = this.views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
    {
        return view == object;
    }
}
