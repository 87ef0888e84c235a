/*
 * A RelativeLayout that inflates the lov_vip_remain layout into itself when constructed, so
 * declaring it in XML brings in that layout's children.
 */
package com.example.myapp.UserInterface.Shared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import dating.tindoo.app.R;

public class RemainView extends RelativeLayout
{
	public RemainView(Context context, AttributeSet attrs)
	{
		super (context, attrs);
		inflateLayout(context);
	}
	
	private void inflateLayout(final Context context)
	{
		View.inflate(context, R.layout.lov_vip_remain, this);
	}
}
