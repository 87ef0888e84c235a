/*
 * Holds the five child views of one credit history row, looked up once in the constructor so
 * binding code can set them without repeated findViewById calls.
 */
package app.credits;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dating.tindoo.app.R;

public class CreditsHistoryViewHolder extends RecyclerView.ViewHolder
{
    public View background;
    public ImageView icon;
    public TextView title;
    public TextView date;
    public TextView value;

    public CreditsHistoryViewHolder(View view)
    {
        super(view);

        // Each field is null if the inflated row layout lacks that id.
        background = view.findViewById(R.id.history_background_tint);
        icon = view.findViewById(R.id.history_icon_imageview);
        title = view.findViewById(R.id.history_title_textview);
        date = view.findViewById(R.id.history_date_textview);
        value = view.findViewById(R.id.history_value_textview);
    }
}
